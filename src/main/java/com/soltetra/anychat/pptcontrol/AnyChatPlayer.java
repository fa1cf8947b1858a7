/*
 * Shows page images in a ViewPager and can keep them in step with an audio stream played through
 * the AnyChat core SDK. initAnyChatPlayer stores the page list, whose maps carry the ppt_address,
 * audio_start, audio_end and audio_address keys. It also builds the pager adapter and, in audio
 * mode, opens the stream that play, pause, stop and destroy then drive. While playing, a
 * Handler-posted runnable polls the stream each second and turns the page when the play time
 * enters the next page's window. Manual paging and seekTo move both the pager and the audio, and
 * the listener hears page changes and play states.
 */
package com.soltetra.anychat.pptcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltetra.anychat.AnyChatCoreSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnyChatPlayer {

    /**
     * These values serve both as SDK stream control codes and as statuses passed to onPlayStatus;
     * FINISH is also the code used for seeking.
     */
    private static final int PLAY = 1; //播放
    private static final int PAUSE = 2; //暂停
    private static final int STOP = 3; //停止
    private static final int FINISH = 4; //播放结束

    private AnyChatCoreSDK mAnyChatCoreSDK;
    private ViewPager mPlayView;
    private Context mContext;
    private AnyChatPlayerEvent mIAnyChatPlayer;
    /**
     * Index of the page the player counts as shown; pager moves made elsewhere do not update it.
     */
    private int currentPpt;
    /**
     * Fixed at init, so later list changes do not alter the page bounds used by polling and
     * nextFrame.
     */
    private int pptSize;
    private String pptTaskguid = "";
    /**
     * Only a type equal to PLAY (1) opens and drives audio; with any other type, paging still
     * works but the stream calls are skipped.
     */
    private int mType; //类型：1 为带音频播放
    private PptAdapter pptAdapter;
    private ArrayList<HashMap<String, String>> pptList;

    /**
     * Stream position in seconds, the same unit as audio_start and audio_end.
     */
    private double playTime;
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String playInfo = getPlayStatus();
                JSONObject jsonPlayObj = new JSONObject(playInfo);
                // playtime arrives in milliseconds: 12500 becomes 12.5 seconds.
                playTime = 1.0 * jsonPlayObj.optInt("playtime") / 1000;
                int playstatus = jsonPlayObj.optInt("playstatus");
                if (1 == playstatus) {//播放中
                    // Only the next page is checked, so there is at most one page turn per tick,
                    // and the last page triggers none.
                    if (pptSize - 1 > currentPpt) {//没有到最后一页
                        int startTime = Integer.valueOf(pptList.get(currentPpt + 1).get("audio_start"));
                        int endTime = Integer.valueOf(pptList.get(currentPpt + 1).get("audio_end"));

                        // The bounds are strict: if the next page spans 10 to 20, a play time of
                        // exactly 10.0 does not turn the page, but 10.5 does.
                        if ((playTime > startTime) && (playTime < endTime)) {
                            currentPpt++;
                            mPlayView.setCurrentItem(currentPpt);
                            if (mIAnyChatPlayer != null) {
                                mIAnyChatPlayer.onScrollToIndex(currentPpt, pptList.get(currentPpt).get("ppt_address"));
                            }
                        }

                    }
                    // Re-posting keeps the poll going only while the stream reports status 1.
                    mHandler.postDelayed(mRunnable, 1000);
                } else {//播放结束
                    if (mIAnyChatPlayer != null) {
                        mIAnyChatPlayer.onPlayStatus(FINISH);
                        // The listener is dropped after FINISH, so later calls on this object
                        // notify no one until initAnyChatPlayer sets a new one.
                        mIAnyChatPlayer = null;
                    }
                    mHandler.removeCallbacks(mRunnable);
                    playTime = 0;
                }
            } catch (JSONException e) {
                // A status reply that is not valid JSON ends polling with no listener call.
                playTime = 0;
                mHandler.removeCallbacks(mRunnable);
                e.printStackTrace();
            }
        }
    };


    /**
     * initAnyChatPlayer must run before the other methods, which use the list, pager and guid it
     * sets.
     */
    public AnyChatPlayer(Context cont) {
        mAnyChatCoreSDK = AnyChatCoreSDK.getInstance(cont);
        mContext = cont;
    }

    public int initAnyChatPlayer(ViewPager playView,
                                 ArrayList<HashMap<String, String>> listMaps,
                                 AnyChatPlayerEvent iAnyChatPlayer,
                                 int type) {
        mIAnyChatPlayer = iAnyChatPlayer;
        pptList = listMaps;
        mPlayView = playView;
        int result = 0;
        mType = type;
        pptSize = pptList.size();
        pptAdapter = new PptAdapter(listMaps);
        // The offscreen limit equals the page count, so the pager keeps pages around the current
        // one instead of destroying them.
        playView.setOffscreenPageLimit(pptList.size());
        mPlayView.setAdapter(pptAdapter);
        if (PLAY == mType) {
            if (pptList != null && pptList.size() > 0) {
                // The guid names this stream in every later Stream call and stays empty outside
                // audio mode.
                pptTaskguid = AnyChatCoreSDK.GetSDKOptionString(29);
                // One audio track, the first page's audio_address, serves the whole deck; the
                // result is 0 when nothing is opened.
                result = mAnyChatCoreSDK.StreamPlayInit(pptTaskguid, pptList.get(0).get("audio_address"), 1, "");
            }
        }
        return result;
    }

    /**
     * 播放
     */
    public int play() {
        int result = 0;
        if (PLAY == mType) {
            result = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, PLAY, 0, 0, "");
            // A running polling chain is removed first, so a second call keeps one chain.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
            if (mIAnyChatPlayer != null) {
                mIAnyChatPlayer.onPlayStatus(PLAY);
            }
        }
        return result;
    }

    /**
     * 暂停
     */
    public int pause() {
        int result = 0;
        if (PLAY == mType) {
            result = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, PAUSE, 0, 0, "");
            mHandler.removeCallbacks(mRunnable);
            if (mIAnyChatPlayer != null) {
                mIAnyChatPlayer.onPlayStatus(PAUSE);
            }
        }
        return result;
    }

    /**
     * 停止
     */
    public int stop() {
        int result = 0;
        if (PLAY == mType) {
            result = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, STOP, 0, 0, "");
            mHandler.removeCallbacks(mRunnable);
            playTime = 0;
            currentPpt = 0;
            mPlayView.setCurrentItem(currentPpt);
            if (mIAnyChatPlayer != null) {
                mIAnyChatPlayer.onPlayStatus(STOP);
            }
        }
        return result;
    }

    /**
     * 销毁
     */
    public int destroy() {
        // stop runs first, so polling ends and the view returns to page 0 before the stream is
        // destroyed; outside audio mode the guid passed here is empty.
        stop();
        return mAnyChatCoreSDK.StreamPlayDestroy(pptTaskguid, 0);
    }

    /**
     * 播放下一帧
     */
    public int nextFrame() {
        int resultcode = 0;
        // At the last page nothing moves and -1 is returned; with 5 pages and currentPpt 4, the
        // call returns -1.
        if (pptSize - 1 > currentPpt) {
            currentPpt++;
            if (PLAY == mType) {
                playTime = Double.valueOf(pptList.get(currentPpt).get("audio_start"));
                // Seeks the audio to the new page's audio_start with the control code FINISH.
                resultcode = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, FINISH, (int) playTime, 0, "");
            }
            mPlayView.setCurrentItem(currentPpt);
            if (mIAnyChatPlayer != null) {
                mIAnyChatPlayer.onScrollToIndex(currentPpt, pptList.get(currentPpt).get("ppt_address"));
            }
        } else {
            resultcode = -1;
        }
        return resultcode;
    }

    /**
     * 播放上一帧
     */
    public int previousFrame() {
        int resultcode = 0;
        // Works like nextFrame in reverse: it returns -1 on the first page, or else moves one page
        // back and sets the audio to that page's audio_start.
        if (currentPpt > 0) {
            currentPpt--;
            if (PLAY == mType) {
                playTime = Double.valueOf(pptList.get(currentPpt).get("audio_start"));
                resultcode = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, FINISH, (int) playTime, 0, "");
            }
            mPlayView.setCurrentItem(currentPpt);
            if (mIAnyChatPlayer != null) {
                mIAnyChatPlayer.onScrollToIndex(currentPpt, pptList.get(currentPpt).get("ppt_address"));
            }
        } else {
            resultcode = -1;
        }
        return resultcode;
    }

    /**
     * @param pageId 页码Index
     */
    public int pptScrollToIndex(int pageId, boolean isScrollMove) {
        int resultcode = 0;
        // Only this branch updates currentPpt and the audio; the other branch moves just the
        // pager, so polling still counts from the old index.
        if (isScrollMove) {//手动滑动
            int total = pptList.size();
            if (pageId < total) {
                if (PLAY == mType) {
                    int audiostart = Integer.valueOf(pptList.get(pageId).get("audio_start"));
                    resultcode = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, FINISH, audiostart, 0, "");
                }
                currentPpt = pageId;
                mPlayView.setCurrentItem(currentPpt);
            } else {
                resultcode = -1;
            }
        } else {//直接进入某一页
            mPlayView.setCurrentItem(pageId);
        }
        return resultcode;
    }

    /**
     * 跳转到相应的时间点
     *
     * @param time
     */
    public int seekTo(int time) {
        int resultcode = 0;
        if (PLAY == mType) {
            int total = pptList.size();
            // Scans pages in order and stops at the first window that strictly contains time; with
            // windows 0 to 10 and 10 to 20, a time of 10 leaves resultcode at -1.
            for (int i = 0; i < total; i++) {
                int audiostart = Integer.valueOf(pptList.get(i).get("audio_start"));
                int audioend = Integer.valueOf(pptList.get(i).get("audio_end"));
                if (audiostart < time && time < audioend) {
                    // Seeks the audio to the given time itself, not to the page start, then shows
                    // that page.
                    resultcode = mAnyChatCoreSDK.StreamPlayControl(pptTaskguid, FINISH, time, 0, "");
                    currentPpt = i;
                    mPlayView.setCurrentItem(currentPpt);
                    break;
                } else {
                    resultcode = -1;
                }
            }
        }
        return resultcode;
    }

    //获取流状态
    public String getPlayStatus() {
        // Null outside audio mode; the runnable is only posted in audio mode, so it never parses
        // that null.
        String playInfo = null;
        if (PLAY == mType) {
            playInfo = mAnyChatCoreSDK.StreamPlayGetInfo(pptTaskguid, PLAY);
        }
        return playInfo;
    }

    /**
     * 必须调用此方法进行更新
     */
    public void notifyDataSetChanged() {
        // The adapter shares the caller's list, so edits to it show after this call, while pptSize
        // and the offscreen limit keep their init values.
        pptAdapter.notifyDataSetChanged();
    }

    // 播放器监听
    public interface AnyChatPlayerEvent {
        /**
         * @param pageId   页码Index
         * @param pptPath ppt页路径
         */

        void onScrollToIndex(final int pageId, String pptPath);

        /**
         * @param status 播放控制码 1 开始播放  2暂停播放  3停止播放  4播放结束
         */
        void onPlayStatus(int status);
    }

    /**
     * ppt页适配器，从本地路径加载每页图片
     */
    private class PptAdapter extends PagerAdapter {

        private ArrayList<HashMap<String, String>> pptList;

        public PptAdapter(ArrayList<HashMap<String, String>> pptList) {
            this.pptList = pptList;
        }

        @Override
        public int getCount() {
            return pptList == null ? 0 : pptList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page is an ImageView returned as its own key, which isViewFromObject compares
            // by identity; a null bitmap leaves the page blank.
            ImageView iv = new ImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((ViewPager) container).addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // This later call overrides the CENTER_CROP set above, so images stretch to fill the
            // page.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap bitmap = getDiskBitmap(pptList.get(position).get("ppt_address"));
            iv.setImageBitmap(bitmap);

            return iv;
        }

        /**
         * Left empty, so the page view added in instantiateItem stays in the container.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {

        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        /**
         * Returns null when the path has no file or decoding fails; any exception is printed and
         * swallowed.
         */
        private Bitmap getDiskBitmap(String pathString) {
            Bitmap bitmap = null;
            try {
                File file = new File(pathString);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(pathString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

    }


}

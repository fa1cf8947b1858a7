/*
 * Plays the video whose path arrives in the "path" intent extra on a SurfaceView, with a
 * play/pause button, a seek bar and an elapsed/total time label. Creating the surface calls play,
 * which builds a new MediaPlayer and prepares it asynchronously. PrepareListener.onPrepared then
 * starts playback, sizes the surface, sets the seek bar range and starts a thread that copies the
 * playback position into the seek bar while seekBarAutoFlag is true. When the surface is
 * destroyed, the position is saved and the player stopped, so the next surface resumes there.
 * onDestroy clears the flag and releases the player.
 */
package com.jalvirix.shuanglu.activity;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 视频回看播放页面
 *
 */
public class PlayBackActivity extends BaseActivity implements
        View.OnClickListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Resolves layouts, view ids and drawables by resource name; every findViewById and icon
     * change in this class goes through it.
     */
    private LoadResId loadResId;
    private ImageView ivPlay;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    /**
     * Screen width in pixels, used in onPrepared to stretch the video to full width.
     */
    private int screenWidth;
    /**
     * Volatile because the main thread sets it and the refresh thread polls it; true from
     * onPrepared until onDestroy.
     */
    private volatile boolean seekBarAutoFlag = false;
    private String videoTimeString;
    /**
     * Duration in milliseconds from getDuration; it is the seek bar maximum and the progress
     * onCompletion jumps to.
     */
    private long videoTimeLong;
    private TextView videoTimeTextView;
    /** 底部面板 */
    private RelativeLayout rlBottom;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * Resume point in milliseconds. surfaceDestroyed saves it and surfaceCreated passes it to
     * play, then resets it to 0.
     */
    private int position;
    /**
     * When this is null, surfaceCreated never starts playback.
     */
    private String pathString;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadResId = new LoadResId(getApplicationContext());
        setContentView(loadResId.getLayoutId("activity_playback"));
        setContentView(loadResId.getLayoutId("activity_playback"));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        pathString = this.getIntent().getStringExtra("path");
        initView();
    }

    public void initView() {
        rlBottom = (RelativeLayout) findViewById(loadResId.getId("rl_bottom"));
        surfaceView = (SurfaceView) findViewById(loadResId.getId("surfaceView"));
        progressBar = (ProgressBar) findViewById(loadResId.getId("progressBar"));
        seekBar = (SeekBar) findViewById(loadResId.getId("seekbar"));
        ivPlay = (ImageView) findViewById(loadResId.getId("iv_play"));
        findViewById(loadResId.getId("iv_close")).setOnClickListener(this);
        videoTimeTextView = (TextView) findViewById(loadResId.getId("textView_showTime"));

        surfaceHolder = surfaceView.getHolder();
        // Push-buffer surfaces are needed for video on old Android releases; newer ones ignore
        // this deprecated setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Playback waits for this callback because the player needs a live surface holder as its
        // display.
        surfaceHolder.addCallback(new SurfaceCallback());
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // INVISIBLE hides the bottom panel but keeps its layout space, so the video does
                // not shift when the panel toggles.
                if (rlBottom.getVisibility() == View.VISIBLE) {
                    rlBottom.setVisibility(View.INVISIBLE);
                } else {
                    rlBottom.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 停止进度刷新线程
        seekBarAutoFlag = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private void play(int position) {
        // The player stopped in surfaceDestroyed is released before a new one takes its place.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // 设置播放完成监听器
        mediaPlayer.setOnCompletionListener(this);
        // 设置异步准备监听器
        mediaPlayer.setOnPreparedListener(new PrepareListener(position));
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        try {
            mediaPlayer.setDataSource(pathString);
            mediaPlayer.setDisplay(surfaceView.getHolder());
            // prepareAsync returns at once and playback begins in PrepareListener. An exception
            // from setDataSource or setDisplay shows an error toast and leaves the progress bar
            // showing.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showToast(PlayBackActivity.this, "加载视频错误！");
        }
    }

    @Override
    public void onClick(View v) {
        // iv_play gets this listener only in onPrepared, so before the video is prepared only the
        // close button can reach here.
        if (v.getId() == loadResId.getId("iv_play")) {
            onPlay();
        } else if (v.getId() == loadResId.getId("iv_close")) {
            onClose();
        }
    }

    private void onPlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                ivPlay.setImageResource(loadResId.getDrawableId("ic_play"));
            } else {
                // After completion the bar sits at its maximum, so pressing play rewinds to 0 and
                // restarts instead of starting at the end.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    mediaPlayer.seekTo(0);
                    seekBar.setProgress(0);
                }
                mediaPlayer.start();
                ivPlay.setImageResource(loadResId.getDrawableId("iv_pause"));
            }
        }
    }

    private void onClose() {
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Locked with the refresh thread's check and write, so a position it read before the end
        // can't land after this.
        synchronized (seekBar) {
            seekBar.setProgress(Integer.parseInt(String.valueOf(videoTimeLong)));
        }
        ivPlay.setImageResource(loadResId.getDrawableId("ic_play"));
    }

    @SuppressLint("SimpleDateFormat")
    public String getShowTime(long time) {
        SimpleDateFormat dateFormat = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // This counts whole minutes and is strictly greater than 60. For example, 3,700,000 ms is
        // 61 minutes and gets the hour field, while exactly 60 minutes still uses mm:ss. The
        // duration is formatted in UTC, so the device's time zone adds no hours.
        if (time / 1000 / 60 > 60) {
            dateFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            dateFormat = new SimpleDateFormat("mm:ss");
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(calendar.getTime());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call the completion listener as well, so an error
        // leaves the bar at the end and the play icon shown.
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    private final class PrepareListener implements MediaPlayer.OnPreparedListener {
        /**
         * Copy of the resume point taken when play was called; surfaceCreated resets the outer
         * field to 0 right after, so this copy keeps it.
         */
        private int position;
        public PrepareListener(int position) {
            this.position = position;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            videoTimeLong = mediaPlayer.getDuration();
            videoTimeString = getShowTime(videoTimeLong);
            videoTimeTextView.setText("00:00:00/" + videoTimeString);
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
            ivPlay.setOnClickListener(PlayBackActivity.this);
            mediaPlayer.start();
            mediaPlayer.setDisplay(surfaceHolder);
            progressBar.setVisibility(View.GONE);
            seekBarAutoFlag = true;
            // The maximum is in milliseconds so the refresh thread can pass getCurrentPosition
            // straight to setProgress.
            seekBar.setMax((int) videoTimeLong);
            new Thread(runnable).start();
            mediaPlayer.setScreenOnWhilePlaying(true);
            surfaceHolder.setKeepScreenOn(true);

            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            // Scale factor that maps video width to screen width. A 1280×720 video on a 1080-pixel
            // screen gives about 1.185, so the height becomes ceil(607.5) = 608.
            float max = videoWidth / (float) screenWidth;
            videoHeight = (int) Math.ceil((videoHeight / max));
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(screenWidth, videoHeight);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(rl);
            // A saved position above 0 means the surface was recreated mid-video; seeking happens
            // after start, so playback begins and then jumps.
            if (position > 0) { // 如果文件播放到一半
                mediaPlayer.seekTo(position);// 直接定位到已经播放到的位置
            }
        }
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @SuppressWarnings("unused")
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // position starts at 0, so the first surface plays from the start and later ones
            // resume from the saved point.
            if (position >= 0 && pathString != null) {
                play(position);
                position = 0;
            }
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                // The position is read before stop. A stopped player has to be prepared again, so
                // play builds a new one.
                position = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
            }
        }
    }

    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (progress >= 0) {
                // Only drags seek the player. Programmatic setProgress calls from the refresh
                // thread and onCompletion just update the label and icon, so they don't feed back
                // into seeks.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
                videoTimeTextView.setText(getShowTime(progress)
                        + "/" + videoTimeString);
                if (mediaPlayer.isPlaying()) {
                    ivPlay.setImageResource(loadResId.getDrawableId("iv_pause"));
                } else {
                    ivPlay.setImageResource(loadResId.getDrawableId("ic_play"));
                }
            }
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Polls without pausing until onDestroy clears the flag. Holding the seekBar lock
                // keeps each check-and-write atomic with onCompletion.
                while (seekBarAutoFlag) {
                    synchronized (seekBar) {
                        // onDestroy releases the player and nulls this field while the thread may
                        // still be looping, so the null check comes first.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}

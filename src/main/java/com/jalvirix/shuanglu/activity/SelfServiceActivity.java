/*
 * Runs one recorded self-service session. A slide presentation plays while the camera is recorded,
 * the user signs over the last slide, and the recording is uploaded and reported for the trade.
 * onCreate must call initPlayerMes, initData, initSdk and initView in that order, because initSdk
 * reads recordPath from initData and initView sizes the preview from the screen size read just
 * before. The first core SDK event with status 2 starts the player and the recording. The player's
 * end shows the stop flag, whose tap opens the signature pad, and a finished signature posts
 * COMPLETE_SIGN. Commit starts a file transfer that uploadRunnable polls on the shared handler,
 * and OnAnyChatTransFile then posts the video details and opens the completion screen.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.soltetra.anychat.AnyChatOutParam;
import com.soltetra.anychat.pptcontrol.AnyChatPlayer;
import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.Md5Util;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.wiget.NumberProgressBar;
import com.jalvirix.shuanglu.wiget.WarmTipsDialog;
import com.jalvirix.shuanglu.wiget.WritePadDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.talravan.android.lib.basic.tool.UtilString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button taps all go through onClick, which matches the view id against ids looked up by name
 * through loadResId.
 */
public class SelfServiceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code sent to the handler once a signature is drawn; CAMERA_OK is the request code of
     * the camera permission request.
     */
    private static final int COMPLETE_SIGN = 0;
    private static final int CAMERA_OK = 1;
    public static int AllscreenWidth = 0,AllscreenHeight = 0;
    public static int Allwidth=0,AllHeight=0;
    /**
     * Top of the visible window frame, refreshed in onWindowFocusChanged and subtracted from raw
     * touch Y so drag positions are in content coordinates.
     */
    private int titleTop;
    /**
     * Size of the floating camera preview, computed in initView from the screen height and read
     * again by the drag handler.
     */
    private static int SURFACEVIEW_W, SURFACEVIEW_H;

    private ImageView ivSign, ivStopFlag;
    private LinearLayout llHasSign;
    /**
     * Single layout params object for the preview; the touch listener mutates its margins and
     * reapplies it on every move.
     */
    private RelativeLayout.LayoutParams params;
    private SurfaceView svREC;
    private String signatureDir = null;
    private ImageView iv_sigPic;
    private Bitmap mSignBitmap;
    /**
     * Last raw touch position, updated on every touch event before the action is dispatched.
     */
    private float x, y;
    private String pptVoice, pptTaskguid, lpUserStr, uploadTaskguid;
    /**
     * isStopFinish gates the delayed finish after onStop, isFirst lets only the first status 2
     * core event start the player, and isUploading makes a successful room entry restart the
     * upload.
     */
    private boolean isPlay, isUploading, isStop = true, isStopFinish = true, isFirst = true;
    /**
     * flags is passed unchanged both to the record call in startRecord and to the one on
     * COMPLETE_SIGN; sWidth and sHeight are the display size read in onCreate.
     */
    private int currentPpt, pptSize, sWidth, sHeight, flags;
    private ViewPager vpPpt;
    private ArrayList<String> pptStartTime = new ArrayList<>(), pptEndTime = new ArrayList<>(), pptImgs = new ArrayList<>();
    private AnyChatPlayer anyChatPlayer;
    private SharedPreferences sp;
    /**
     * Margin in pixels between the signature and the bottom-right edge of the background, set to 5
     * dp in initData.
     */
    private int CutWidth = 0, CutHeight = 0;

    /**
     * Grows by one path per successful record event and is handed whole to the playback list
     * screen.
     */
    private ArrayList<String> playBackList = new ArrayList<>();
    /**
     * lpFileName holds the most recent recorded file; both the upload and the hash sent after it
     * read this field.
     */
    private String recordPath = "", pptPath = "", lpFileName = "", tradeno, productnumber, productName, createdtime, rootPath;
    private NumberProgressBar progressBar;
    private AlertDialog uploadDialog;
    /**
     * One map per slide with keys audio_start, audio_end, ppt_address and audio_address, filled by
     * initPlayerMes and read by the player, startRecord and onSignature.
     */
    private ArrayList<HashMap<String, String>> pptInfoList = new ArrayList<>();
    private String pptDetail = null;
    /**
     * Output holder for upload progress queries; it is reused across polls and cleared when the
     * upload finishes.
     */
    private AnyChatOutParam mParam;

    /**
     * Carries the sign message and every delayed runnable, so onDestroy can clear them all with
     * one call.
     */
    private final Handler handler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * A weak reference, so messages still queued do not keep a finished activity reachable.
         */
        private final WeakReference<SelfServiceActivity> mActivity;

        public MyHandler(SelfServiceActivity activity) {
            mActivity = new WeakReference<SelfServiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (mActivity.get() != null) {
                mActivity.get().handleMessage(msg);
            }
        }
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case COMPLETE_SIGN:// 签名完成
                // Same record control call as startRecord but with 0 as the second argument
                // instead of 1, and the same flags and layout string.
                anyChatSDK.StreamRecordCtrlEx(-1, 0, flags, 0, lpUserStr);
                ivSign.setVisibility(View.GONE);
                llHasSign.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while recording and playing, since the session can run with no
        // touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(loadResId.getLayoutId("activity_self_service"));
        // This preference file stores a single boolean that makes the drag tip over the preview
        // show only once per install.
        sp = getSharedPreferences("hasShow", MODE_PRIVATE);
        // Every recording, slide and signature path is built under this app-specific external
        // directory; getExternalFilesDir returns null when shared storage is unavailable.
        rootPath = getExternalFilesDir("").getAbsolutePath();
        WindowManager wm = this.getWindowManager();
        sWidth = wm.getDefaultDisplay().getWidth();// 手机屏幕宽度
        sHeight = wm.getDefaultDisplay().getHeight();// 手机屏幕高度
        initPlayerMes();
        initData();
        initSdk();
        initView();
    }

    /**
     * Expects JSON of the form {filepath, details:{audio_address, pptlist:[{audio_start,
     * audio_end, ppt_address}]}} and prefixes filepath to the audio and slide paths. For example,
     * filepath "/a/" and ppt_address "1.png" give "/a/1.png". An empty detail string leaves the
     * list empty, and a JSON error keeps the slides already added.
     */
    private void initPlayerMes() {
        MyApp myApp = (MyApp) getApplication();
        pptDetail = myApp.getPptDetail();
        if (!TextUtils.isEmpty(pptDetail)) {
            try {
                JSONObject json = new JSONObject(pptDetail);
                String filepath = json.getString("filepath");
                JSONObject detailJson = json.getJSONObject("details");
                String audio_address = filepath + detailJson.getString("audio_address");
                JSONArray pptlist = detailJson.getJSONArray("pptlist");
                int length = pptlist.length();
                for (int i = 0; i < length; i++) {
                    JSONObject pptItemJson = pptlist.getJSONObject(i);
                    HashMap<String, String> pptItem = new HashMap<>();
                    pptItem.put("audio_start", pptItemJson.getString("audio_start"));
                    pptItem.put("audio_end", pptItemJson.getString("audio_end"));
                    pptItem.put("ppt_address", filepath + pptItemJson.getString("ppt_address"));
                    // Every slide shares the one audio track of the presentation.
                    pptItem.put("audio_address", audio_address);
                    pptInfoList.add(pptItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        iv_sigPic = (ImageView) findViewById(R.id.iv_sigPic);
        ivSign = (ImageView) findViewById(loadResId.getId("iv_sign"));
        ivSign.setOnClickListener(this);
        llHasSign = (LinearLayout) findViewById(loadResId.getId("ll_has_sign"));
        findViewById(loadResId.getId("iv_play_back")).setOnClickListener(this);
        findViewById(loadResId.getId("iv_reset")).setOnClickListener(this);
        findViewById(loadResId.getId("iv_cancel")).setOnClickListener(this);
        findViewById(loadResId.getId("iv_commit")).setOnClickListener(this);
        svREC = (SurfaceView) findViewById(loadResId.getId("sv_REC"));
        // Preview height is 6/35 of the screen height with a 3:2 width. For a 1920-pixel-high
        // screen that gives 1920*6/35 = 329 high and 329*3/2 = 493 wide, with top margin 1920 -
        // 329 - 20 = 1571, which puts it in the bottom-left corner 20 px from the edges.
        SURFACEVIEW_H = sHeight * 6 / 35;
        SURFACEVIEW_W = SURFACEVIEW_H * 3 / 2;
        params = new RelativeLayout.LayoutParams(SURFACEVIEW_W, SURFACEVIEW_H);
        params.leftMargin = 20;
        params.topMargin = sHeight - SURFACEVIEW_H - 20;
        svREC.setLayoutParams(params);
        svREC.setOnTouchListener(surfaceTouchListener);
        svREC.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);// 获取视频数据，根据视频分辨率
        // Runs after svREC is assigned, because openCamera registers a callback on its holder.
        getPermission();
        ivStopFlag = (ImageView) findViewById(loadResId.getId("iv_stop_flag"));
        ivStopFlag.setOnClickListener(this);
        vpPpt = (ViewPager) findViewById(loadResId.getId("vp_ppt"));

    }

    private void initData() {
        // With a density of 2.75 this is (int)(5*2.75 + 0.5) = 14 px.
        CutWidth = dip2px(getApplicationContext(), 5);
        CutHeight = dip2px(getApplicationContext(), 5);
        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
        // Slide images live per product number; the recording folder nests product name, today's
        // date and trade number.
        pptPath = rootPath + "/ppt/" + productnumber + "/";
        recordPath = rootPath + "/record/" + productName + "/" + Tools.getAssignTime("yyyy-MM-dd", 0) + "/" + tradeno;
        String watermarkPath = getExternalFilesDir("logo").getAbsolutePath() + File.separator + "logo.png";
        // Watermark overlay drawn at (5,5), 50 by 50, from logo.png in the app's logo directory,
        // built as raw JSON by string concatenation.
        String watermark = "{\"posx\":5,\"posy\":5,\"overlayimgwidth\":50,\"overlayimgheight\":50,\"imagepath\":\"" + watermarkPath + "\"}";
        // Record layout string shared by both record control calls; its stream list uses record
        // index 1, while insertImage targets record index 0.
        lpUserStr = "{\"recordlayout\":2,\"watermark\":" + watermark + ",\"streamlist\":[{\"userid\":-1,\"streamindex\":0,\"recordindex\":1}]}";
        flags = 2867;
    }

    private void getPermission() {
        // Runtime permission checks apply only above API 22; older versions open the camera
        // directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(SelfServiceActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {// 没有权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, CAMERA_OK);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_OK:// 相机权限
                // An empty result array, as when the request is interrupted, counts as a denial,
                // and a denial closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 有权限
                    openCamera();
                } else {// 无相机权限
                    Toast.makeText(SelfServiceActivity.this, "请手动打开相机权限", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == loadResId.getId("iv_stop_flag")) {// 播放结束，开始签名
            onReadFinish();
        } else if (v.getId() == loadResId.getId("iv_sign")) { // 开始签名
            onSignature();
        } else if (v.getId() == loadResId.getId("iv_play_back")) { // 回放
            onPlayBack();
        } else if (v.getId() == loadResId.getId("iv_reset")) { // 重新录制
            // The shown signature is cleared before the question is asked, so it is gone even if
            // the user answers no.
            iv_sigPic.setImageBitmap(null);
            showReRecordDialog();

        } else if (v.getId() == loadResId.getId("iv_cancel")) { // 取消业务
            onCancel();

        } else if (v.getId() == loadResId.getId("iv_commit")) { // 提交
            onCommit();
        }
    }

    private void showReRecordDialog() {
        // A null listener on the cancel button just closes the dialog without resetting.
        new WarmTipsDialog
                (SelfServiceActivity.this)
                .setTitleText("是否要重新录制？")
                .setCancel("否", null)
                .setConfirm("是", new WarmTipsDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        onReset();
                    }
                })
                .show();
    }

    private void onReadFinish() {
        // Hides the stop flag before the signature pad opens; it shows again only when the player
        // reaches status 4.
        ivStopFlag.setVisibility(View.INVISIBLE);
        onSignature();
    }

    /**
     * Background for the signature: the last slide scaled to 720x540, which createSignFile draws
     * onto and saves.
     */
    private Bitmap bitmap = null;

    private void onSignature() {
        // Requires a non-empty slide list; the signature always goes over the last slide's image.
        String path = pptInfoList.get(pptInfoList.size() - 1).get("ppt_address");
        File file = new File(path);
        if (file.exists()) {
            // The decoded image is copied to a mutable ARGB_8888 bitmap, and the bundled nopic
            // drawable replaces a missing slide file.
            bitmap = BitmapFactory.decodeFile(path).copy(
                    Bitmap.Config.ARGB_8888, true);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), loadResId.getDrawableId("nopic")).copy(
                    Bitmap.Config.ARGB_8888, true);
        }
        // Scales and center-crops to exactly 720x540, so the corner offsets in createSignFile are
        // computed against this size.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 720, 540);
        final WritePadDialog mWritePadDialog = new WritePadDialog(this, path, true, new WritePadDialog.WriteDialogListener() {
            @Override
            public void onPaintDone(Object object) {
                mSignBitmap = (Bitmap) object;
                // Merges the drawn signature into the slide, writes and uploads the result, and
                // then shows the signature alone at twice its size.
                createSignFile(bitmap);
                iv_sigPic.setImageBitmap(big(mSignBitmap));
                // Recording is stopped through the handler rather than here, so the stop runs as a
                // separate message after this callback returns.
                handler.sendEmptyMessage(COMPLETE_SIGN);
            }
        });
        mWritePadDialog.setCanceledOnTouchOutside(false);
        mWritePadDialog.show();
        Window window = mWritePadDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // No dimming behind the pad. The width is the screen width minus 80 dp, for example 1080 -
        // 220 = 860 px at a density of 2.75, and it is set after show() so the dialog window
        // exists.
        params.dimAmount = 0f;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        params.width = wm.getDefaultDisplay().getWidth() - dip2px(getApplicationContext(), 80);
        window.setAttributes(params);
    }

    /**
     * Returns a new bitmap scaled by two in each direction with filtering, so 300x150 becomes
     * 600x300.
     */
    private static Bitmap big(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(2f, 2f);// 长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating.
        return (int) (dipValue * scale + 0.5f);
    }

    private void onPlayBack() {
        // Keeps the delayed finish from onStop from closing this session while the playback list
        // is on top; onResume sets the flag back.
        isStopFinish = false;
        Intent intent = new Intent();
        intent.setClass(this, PlayBackListActivity.class);
        intent.putExtra("PlayBackList", playBackList);
        this.startActivity(intent);
    }

    /**
     * Repeats the first-time start from OnAnyChatCoreSDKEvent with a new player. Recording starts
     * before play, so the first slide is inserted before audio begins, and status 4 from the
     * player shows the stop flag again.
     */
    private void onReset() {
        llHasSign.setVisibility(View.GONE);
        anyChatPlayer = new AnyChatPlayer(SelfServiceActivity.this);
        anyChatPlayer.initAnyChatPlayer(vpPpt, pptInfoList, new AnyChatPlayer.AnyChatPlayerEvent() {
            @Override
            public void onScrollToIndex(int index, String path) {
                insertImage(path);
            }

            @Override
            public void onPlayStatus(int playStatus) {
                if (playStatus == 4) {
                    anyChatPlayer = null;
                    ivStopFlag.setVisibility(View.VISIBLE);
                }
            }
        }, 1);
        startRecord();
        anyChatPlayer.play();
    }

    private void onCancel() {
        new WarmTipsDialog
                (SelfServiceActivity.this)
                .setTitleText("是否取消业务？")
                .setCancel("否", null)
                .setConfirm("是", new WarmTipsDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        requestCancelTrade(tradeno);
                    }
                })
                .show();
    }

    /**
     * Every outcome, whether success, an error code or a network failure, opens the business list
     * and finishes this screen; the failures only add a toast first.
     */
    private void requestCancelTrade(String tradeNo) {
        OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tradeNo", tradeNo);
        params.put("type", "0");
        okHttpUtils.post(StringManager.api_cancelTrades, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.get("errorcode").getAsInt() == 0) {
                    Intent intent = new Intent(SelfServiceActivity.this, BusinessListActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Tools.showToast(getApplicationContext(), "取消业务失败");
                    Intent intent = new Intent(SelfServiceActivity.this, BusinessListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Tools.showToast(getApplicationContext(), "取消业务失败");
                Intent intent = new Intent(SelfServiceActivity.this, BusinessListActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void onCommit() {
        new WarmTipsDialog
                (SelfServiceActivity.this)
                .setTitleText("是否提交业务？")
                .setCancel("否", null)
                .setConfirm("是", new WarmTipsDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        onUploadFile();
                    }
                })
                .show();
    }

    /**
     * The progress bar and dialog are created once and reused, and progress restarts at 0 each
     * time. A task id kept from an unfinished upload is reused, so a restart from
     * OnAnyChatEnterRoomMessage continues the same task.
     */
    private void onUploadFile() {
        if (progressBar == null) {
            progressBar = new NumberProgressBar(SelfServiceActivity.this);
        }
        progressBar.setMax(100);
        progressBar.setProgress(0);
        if (uploadDialog == null) {
            uploadDialog = new AlertDialog.Builder(SelfServiceActivity.this, R.style.CustomProgressDialog)
                    .setMessage("正在上传视频......").setView(progressBar).setCancelable(false).create();
        }
        uploadDialog.show();
        isUploading = true;
        if (uploadTaskguid == null) {
            uploadTaskguid = AnyChatCoreSDK.GetSDKOptionString(29);
        }
        if (mParam == null) {
            mParam = new AnyChatOutParam();
        }
        // Sends the file named by the latest record event; polling of its progress starts 500 ms
        // later.
        anyChatSDK.TransFileEx(uploadTaskguid, 0, lpFileName, 0, "");
        handler.postDelayed(uploadRunnable, UPLOAD_FILE_UPDATE_TIME);
    }

    /**
     * Reports the finished upload for this trade; neither the response nor a failure changes the
     * screen.
     */
    private void onSuccess() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tradeno", tradeno);
        OkHttpUtils
                .getInstance()
                .post(StringManager.api_Success, params, new OkHttpUtils.BaseCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject json) {
                        if (json.get("errorcode").getAsInt() == 0) {
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Sends the MD5 hash of a new recording before any upload, with only the trade number and the
     * hash.
     */
    private void requestAddVideoBeforeUpload(String tradeno,
                                             String filehashcode) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tradeno", tradeno);
        params.put("filehashcode", filehashcode);
        OkHttpUtils.getInstance().post(StringManager.api_addVideo, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.get("errorcode").getAsInt() == 0) {
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * Called from OnAnyChatTransFile with the server-side path, the length reported by the SDK and
     * validity 0. Numbers go out as decimal strings, and on error code 0 the completion screen
     * opens with the trade details while this activity stays in the back stack.
     */
    private void requestAddVideoAfterUpload(final String tradeno, String filehashcode,
                                            String videourl, int videolen, int validity) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tradeno", tradeno);
        params.put("filehashcode", filehashcode);
        params.put("videourl", videourl);
        params.put("videolen", videolen + "");
        params.put("validity", validity + "");
        OkHttpUtils.getInstance().post(StringManager.api_addVideo, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.get("errorcode").getAsInt() == 0) {
                    isStopFinish = false;
                    Intent intent = new Intent(SelfServiceActivity.this, ProcessCompleteActivity.class);
                    intent.putExtra("tradeno", tradeno);
                    intent.putExtra("productnumber", productnumber);
                    intent.putExtra("productName", productName);
                    intent.putExtra("createdtime", createdtime);
                    startActivity(intent);
                } else {
                    Tools.showToast(getApplicationContext(), "提交视频信息失败");
                }
            }

            @Override
            public void onFailure(Exception e) {
                Tools.showToast(getApplicationContext(), "提交视频信息失败");
            }
        });
    }

    /**
     * Reads the product page for a product number and fills the slide image list and the start and
     * end time lists from the last voice prompt that has attachments, then starts recording and
     * slide playback.
     */
    public void listProductPage(String productnumber) {
        String url = StringManager.api_listProductPage + "?productnumber=" + productnumber;
        OkHttpUtils.getInstance().get(url, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                if (json.get("errorcode").getAsInt() == 0) {
                    ArrayList<Map<String, String>> listMapByJson = UtilString.getListMapByJson(json.get("content").toString());
                    ArrayList<Map<String, String>> rowsData = UtilString.getListMapByJson(listMapByJson.get(0).get("rows"));
                    // An empty row list ends here with a toast; nothing is recorded or played.
                    if (rowsData.isEmpty()) {
                        Tools.showToast(getApplicationContext(), "查询产品信息失败");
                        return;
                    }
                    ArrayList<Map<String, String>> pptDesc = UtilString.getListMapByJson(rowsData.get(0).get("voiceprompts"));
                    ArrayList<Map<String, String>> pptData = new ArrayList<>();
                    int size = pptDesc.size();
                    // Later prompts overwrite earlier ones, so with attachment counts 0, 3, 0 and
                    // 2 the fourth prompt's two slides and its audio url are used.
                    for (int i = 0; i < size; i++) {
                        if (UtilString.getListMapByJson(pptDesc.get(i).get("attachmentlist")).size() == 0) {
                            continue;
                        } else {
                            pptData = UtilString.getListMapByJson(pptDesc.get(i).get("attachmentlist"));
                            pptVoice = pptDesc.get(i).get("url");
                        }
                    }
                    pptSize = pptData.size();
                    for (int i = 0; i < pptSize; i++) {
                        pptImgs.add(pptPath + pptData.get(i).get("url"));
                        pptEndTime.add(pptData.get(i).get("pptendtime"));
                        pptStartTime.add(pptData.get(i).get("pptstarttime"));
                    }
                    startRecord();
                    onPptStart();
                    if (!sp.getBoolean("hasShow", false)) {
                        showMask(svREC, loadResId.getDrawableId("iv_video_removable"), 0);
                        sp.edit().putBoolean("hasShow", true).commit();
                    }
                } else {
                    Tools.showToast(getApplicationContext(), "查询产品信息失败");
                }
            }

            @Override
            public void onFailure(Exception e) {
                Tools.showToast(getApplicationContext(), "查询产品信息失败");
            }
        });
    }

    /**
     * Reached only once camera access is granted or needs no runtime check; it enables video and
     * audio for user id -1.
     */
    private void openCamera() {
        svREC.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);// 获取视频数据，根据视频分辨率
        anyChatSDK.UserCameraControl(-1, 1);
        anyChatSDK.UserSpeakControl(-1, 1);
    }

    /**
     * Starts the presentation audio from pptPath plus pptVoice under a fresh task id and begins
     * polling its position after one second, starting from slide 0.
     */
    private void onPptStart() {
        pptTaskguid = AnyChatCoreSDK.GetSDKOptionString(29);
        anyChatSDK.StreamPlayInit(pptTaskguid, pptPath + pptVoice, 1, "");
        anyChatSDK.StreamPlayControl(pptTaskguid, 1, 0, 0, "");
        isPlay = true;
        isStop = false;
        currentPpt = 0;
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Requires a non-empty slide list; the first slide is put into the recording right as it
     * starts.
     */
    private void startRecord() {
        anyChatSDK.StreamRecordCtrlEx(-1, 1, flags, 0, lpUserStr);
        insertImage(pptInfoList.get(0).get("ppt_address"));
    }

    /**
     * 将Bitmap中的签名与背景融合
     *
     * @param rbitmap
     */
    private void createSignFile(Bitmap rbitmap) {
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        int left, top;
        String path = null;
        try {
            // The file name is the current time in milliseconds, so each signature gets its own
            // file.
            signatureDir = rootPath + "/signature/";
            path = signatureDir + System.currentTimeMillis() + ".jpg";
            File mdir = new File(signatureDir);
            if (!mdir.exists()) {
                try {
                    mdir.mkdir();
                } catch (Exception ee) {
                }
            }
            File file = new File(path);
            fos = new FileOutputStream(file);
            baos = new ByteArrayOutputStream();
            // Puts the signature in the bottom-right corner with a CutWidth by CutHeight margin.
            // For example, 720 - 300 - 14 = 406 and 540 - 150 - 14 = 376. A signature larger than
            // the background gives a negative offset and is drawn partly off the canvas.
            left = bitmap.getWidth() - mSignBitmap.getWidth() - CutWidth;
            top = bitmap.getHeight() - mSignBitmap.getHeight() - CutHeight;

            // rbitmap is the same bitmap whose size set left and top, so the signature is drawn
            // onto that slide image in place.
            Canvas rcanvas = new Canvas(rbitmap);
            rcanvas.drawBitmap(mSignBitmap, left, top, null);
            // Encodes once as JPEG at quality 80 in memory; the same bytes go to disk and to the
            // upload.
            rbitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] b = baos.toByteArray();
            if (b != null) {
                fos.write(b);
            }
            uploadSign(b);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    // Runs whenever the file stream was opened, even after a write error, so the
                    // signed image is still inserted into the recording.
                    insertImage(path);
                    fos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the signed image bytes as type 2 for this trade; only a failure is reported to the
     * user.
     */
    private void uploadSign(byte[] bitmapToByte) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tradeno", tradeno);
        params.put("type", "2");
        OkHttpUtils
                .getInstance()
                .uploadFile(StringManager.api_getUploadFile, bitmapToByte, params, new OkHttpUtils.BaseCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject json) {
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Tools.showToast(getApplicationContext(), "签名上传失败");
                    }
                });
    }

    private void insertImage(String filename) {
        // The path is placed into the JSON string as is; slide changes, the first slide and the
        // signed image all come through here.
        String plJsonStr = "{\"recordindex\":0,\"filename\":\"" + filename + "\"}";
        AnyChatCoreSDK.SetSDKOptionString(146, plJsonStr);
    }

    // 触摸事件处理
    private View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {

        // Touch offset inside the preview at ACTION_DOWN, kept so the view does not jump to the
        // finger while dragging.
        float mTouchStartX, mTouchStartY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            x = event.getRawX();
            // For example, a down at (40,30) inside the view and a raw position of (500, 800 +
            // titleTop) set the top margin to 770 and the left margin to 460.
            y = event.getRawY() - titleTop;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (y - mTouchStartY < 0) {
                        params.topMargin = 0;
                    } else if (svREC.getBottom() >= sHeight) {
                        params.topMargin = sHeight - SURFACEVIEW_H;
                    } else {
                        params.topMargin = (int) (y - mTouchStartY);
                    }
                    if (x - mTouchStartX < 0) {
                        params.leftMargin = 0;
                    } else if (svREC.getRight() >= sWidth) {
                        params.leftMargin = sWidth - SURFACEVIEW_W;
                    } else {
                        params.leftMargin = (int) (x - mTouchStartX);
                    }
                    svREC.setLayoutParams(params);
                    break;
                case MotionEvent.ACTION_UP:
                    if (y - mTouchStartY < 0) {
                        params.topMargin = 0;
                    } else if (svREC.getBottom() >= sHeight) {
                        // One pixel less than on move leaves the bottom just above sHeight, so the
                        // next drag is not caught by the pin branch.
                        params.topMargin = sHeight - SURFACEVIEW_H - 1;
                    } else {
                        params.topMargin = (int) (y - mTouchStartY);
                    }
                    if (x - mTouchStartX < 0) {
                        params.leftMargin = 0;
                    } else if (svREC.getRight() >= sWidth) {
                        params.leftMargin = sWidth - SURFACEVIEW_W - 1;
                    } else {
                        params.leftMargin = (int) (x - mTouchStartX);
                    }
                    svREC.setLayoutParams(params);
                    mTouchStartX = mTouchStartY = 0;
                    break;
            }
            // Consumes every event so the drag sequence keeps coming to this view.
            return true;
        }
    };

    /**
     * Passes the view's on-screen bounds as {left, top, right, bottom} together with the tip image
     * id and type to the tip screen; the calls here all pass type 0.
     */
    private void showMask(final View view, final int mTipId, final int mType) {
        // Posted, so the position is read once the view is laid out.
        view.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int left = location[0];// view的x坐标
                int right = left + view.getWidth();
                int top = location[1];// view的y坐标
                int bottom = top + view.getHeight();
                int[] loc = new int[]{left, top, right, bottom};
                Intent intent = new Intent(SelfServiceActivity.this, TipsActivity.class);
                intent.putExtra("loc", loc);
                intent.putExtra("mTipId", mTipId);
                intent.putExtra("mType", mType);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Read by the drag handler on every touch event.
        titleTop = rect.top; // 状态栏高度
    }

    @Override
    protected void onResume() {
        // Coming back within 15 s of onStop cancels the pending finish, and a paused player
        // resumes.
        handler.removeCallbacks(stopToFinishRunnable);
        isStopFinish = true;
        if (anyChatPlayer != null) {
            anyChatPlayer.play();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (anyChatPlayer != null) {
            anyChatPlayer.pause();
        }
        super.onPause();
    }

    /**
     * Delay in milliseconds between upload progress queries.
     */
    private static final int UPLOAD_FILE_UPDATE_TIME = 500;

    /**
     * Status 2 updates the progress bar and status 3 finishes the upload. Any other status, or a
     * non-zero query result, polls again after UPLOAD_FILE_UPDATE_TIME ms. An exception stops
     * polling and closes the dialog with a toast, so the user can commit again.
     */
    private Runnable uploadRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Result 0 means mParam holds a JSON status string; any other result just polls
                // again.
                int uploadVideoFlag = anyChatSDK.QueryTransTaskInfoEx(uploadTaskguid, 6, mParam);
                if (uploadVideoFlag == 0) {
                    String strValue = mParam.GetStrValue();
                    JSONObject json;
                    json = new JSONObject(strValue);
                    int status = json.getInt("status");
                    switch (status) {
                        case 2:// 正在传输
                            int progress = json.getInt("progress");
                            progressBar.setProgress(progress);
                            break;
                        case 3:// 已经完成
                            onSuccess();
                            if (uploadDialog != null) {
                                uploadDialog.dismiss();
                            }
                            handler.removeCallbacks(uploadRunnable);
                            isUploading = false;
                            // Cleared so the next commit creates a new holder and a new task id.
                            mParam = null;
                            uploadTaskguid = null;
                            return;
                    }
                }
                handler.postDelayed(uploadRunnable, UPLOAD_FILE_UPDATE_TIME);
            } catch (Exception e) {
                e.printStackTrace();
                // The dialog is always set here, because onUploadFile creates it before the first
                // poll is posted.
                uploadDialog.dismiss();
                Tools.showToast(getApplicationContext(), "上传视频失败");
            }
        }

    };

    @Override
    protected void onStop() {
        // The screen closes 15 s after it stops being visible unless it resumes first or a
        // navigation cleared isStopFinish.
        handler.postDelayed(stopToFinishRunnable, 15000);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (anyChatPlayer != null) {
            anyChatPlayer.destroy();
        }
        // Removes every pending poll and message, so no runnable touches views after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Runnable runnable = new Runnable() {

        double playTime;

        @Override
        public void run() {
            if (!isPlay) {
                return;
            }
            try {
                String strPlayInfo = anyChatSDK.StreamPlayGetInfo(pptTaskguid, 1);
                JSONObject json = new JSONObject(strPlayInfo);
                // Position in seconds, so a playtime of 12500 ms gives 12.5.
                playTime = json.optInt("playtime") * 1.0 / 1000; // 当前播放的时间戳
                int playstatus = json.optInt("playstatus"); // 播放状态
                if (1 == playstatus) {// 1:播放中
                    // Looks only at the next slide's window, with both bounds excluded. With
                    // starts "0","10","25" and ends "10","25","40", at slide 0 a time of 12.5
                    // advances to slide 1, but exactly 10.0 does not. Polling is every 500 ms
                    // while slides remain and every 1000 ms after the last.
                    if (pptSize - 1 > currentPpt) {
                        int startTime = Integer.valueOf(pptStartTime.get(currentPpt + 1));
                        int endTime = Integer.valueOf(pptEndTime.get(currentPpt + 1));
                        if (playTime > startTime && playTime < endTime) {
                            currentPpt++;
                            insertImage(pptImgs.get(currentPpt));
                            vpPpt.setCurrentItem(currentPpt);
                        }
                        handler.postDelayed(runnable, 500);
                    } else {
                        handler.postDelayed(runnable, 1000);
                    }
                } else {
                    // Any status other than playing ends the presentation: the stream is stopped
                    // and destroyed, the slide index resets and the stop flag appears.
                    anyChatSDK.StreamPlayControl(pptTaskguid, 3, 0, 0, "");// 停止播放
                    isPlay = false;
                    isStop = true;
                    currentPpt = 0;
                    ivStopFlag.setVisibility(View.VISIBLE);
                    anyChatSDK.StreamPlayDestroy(pptTaskguid, 0);
                    handler.removeCallbacks(runnable);
                    return;
                }
            } catch (Exception e) {
                // A time that is not a number or bad JSON lands here, and since nothing reposts
                // the runnable, polling ends.
                e.printStackTrace();
            }
        }
    };

    private Runnable stopToFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isStopFinish) {
                finish();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the session is left only through cancel, commit or the
        // delayed finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The SDK instance is created and initialised only when the field is still null, but this
     * activity registers for every event type on each call. The record directory option takes
     * recordPath, so initData must already have run.
     */
    private void initSdk() {
        if (anyChatSDK == null) {
            anyChatSDK = AnyChatCoreSDK.getInstance(getApplicationContext());
            anyChatSDK.InitSDK(Build.VERSION.SDK_INT, 0);
        }
        anyChatSDK.SetRecordSnapShotEvent(this);
        anyChatSDK.SetVideoCallEvent(this);
        anyChatSDK.SetBaseEvent(this);
        anyChatSDK.SetTransDataEvent(this);
        anyChatSDK.SetCoreSDKEvent(this);
        anyChatSDK.mSensorHelper.InitSensor(this); // 初始化重力感应
        AnyChatCoreSDK.mCameraHelper.SetContext(this); // 初始化摄像头
        AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1); // 选择视频采集模式
        AnyChatCoreSDK.SetSDKOptionString(12, recordPath);// 设置录像文件存储目录
        AnyChatCoreSDK.SetSDKOptionInt(140, 0);
        AnyChatCoreSDK.SetSDKOptionInt(144, 2);
        AnyChatCoreSDK.SetSDKOptionInt(105, 1);
        AnyChatCoreSDK.SetSDKOptionInt(38, 320); // 设置采集分辨率（宽）
        AnyChatCoreSDK.SetSDKOptionInt(39, 240); // 设置采集分辨率（高）
        AnyChatCoreSDK.SetSDKOptionInt(35, 1);
        AnyChatCoreSDK.SetSDKOptionInt(4, 0);
        AnyChatCoreSDK.SetSDKOptionInt(1, 1);
        AnyChatCoreSDK.SetSDKOptionInt(2, 1);
        AnyChatCoreSDK.SetSDKOptionInt(3, 1);
    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        // On a successful entry the app is marked logged in, any progress dialog closes, and an
        // upload that was in progress starts again with the kept task id.
        super.OnAnyChatEnterRoomMessage(dwRoomId, dwErrorCode);
        if (dwErrorCode == 0) {
            MyApp.isLogin = true;
            if (loadManager != null) {
                loadManager.dismissProgress();
            }
            if (isUploading) {
                onUploadFile();
            }
        }
    }

    @Override
    public void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse, int dwFlags, int dwParam, String lpUserStr) {
        super.OnAnyChatRecordEvent(dwUserId, dwErrorCode, lpFileName, dwElapse, dwFlags, dwParam, lpUserStr);
        // A successful recording becomes the current upload file, joins the playback list, and has
        // its MD5 reported right away.
        if (dwErrorCode == 0) {
            this.lpFileName = lpFileName;
            playBackList.add(lpFileName);
            File file = new File(lpFileName);
            String filehashcode = Md5Util.getMd5ByFile(file);
            requestAddVideoBeforeUpload(tradeno, filehashcode);
        }
    }

    @Override
    public void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId) {
        super.OnAnyChatTransFile(dwUserid, FileName, TempFilePath, dwFileLength, wParam, lParam, dwTaskId);
        File file = new File(lpFileName);
        String filehashcode = Md5Util.getMd5ByFile(file);
        requestAddVideoAfterUpload(tradeno, filehashcode, TempFilePath, dwFileLength, 0);
    }

    @Override
    public void OnAnyChatCoreSDKEvent(int dwEventType, String szJsonStr) {
        super.OnAnyChatCoreSDKEvent(dwEventType, szJsonStr);
        try {
            JSONObject json = new JSONObject(szJsonStr);
            if (json.has("status")) {
                int status = json.getInt("status");
                if (2 == status && isFirst) {
                    anyChatPlayer = new AnyChatPlayer(SelfServiceActivity.this);
                    anyChatPlayer.initAnyChatPlayer(vpPpt, pptInfoList, new AnyChatPlayer.AnyChatPlayerEvent() {
                        @Override
                        public void onScrollToIndex(int index, String path) {
                            insertImage(path);
                        }

                        @Override
                        public void onPlayStatus(int playStatus) {
                            if (playStatus == 4) {
                                anyChatPlayer = null;
                                ivStopFlag.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 1);
                    startRecord();
                    anyChatPlayer.play();
                    if (!sp.getBoolean("hasShow", false)) {
                        showMask(svREC, R.drawable.iv_video_removable, 0);
                        sp.edit().putBoolean("hasShow", true).commit();
                    }
                    isFirst = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns off speaking and the camera and leaves the room before the base class handles the
     * closed link.
     */
    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        anyChatSDK.UserSpeakControl(-1, 0);
        anyChatSDK.UserCameraControl(-1, 0);
        anyChatSDK.LeaveRoom(-1);
        super.OnAnyChatLinkCloseMessage(dwErrorCode);
    }
}

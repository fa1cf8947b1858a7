/*
 * Runs the user side of a two-way assisted video session: it enters an AnyChat room with an agent,
 * shows the local and agent video, plays a slide set, and reacts to commands the agent sends over
 * the SDK's transparent data channel. onCreate reads the slide list from the application object
 * and the business fields from the Intent, enters the room, then builds the views; the room-entry
 * callback later binds the agent's video. A "do_signature" command opens a signing pad over the
 * last slide; the signed image is saved, uploaded by multipart POST, and the returned file name is
 * sent back to the agent. A "business_operation" command ends the session on a completion or list
 * screen, and page commands arriving through the core SDK event turn the slide pager.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import cn.talvador.playercommunity.legacy.lib.async.Async;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.soltetra.anychat.pptcontrol.AnyChatPlayer;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.wiget.WritePadDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistedService1Activity extends BaseActivity {

    private SharedPreferences sp;

    /**
     * Command names matched against the "command" field of incoming JSON: CONTROL_PPT_PAGE by
     * substring in OnAnyChatCoreSDKEvent, the other two by exact match in OnAnyChatTransBuffer.
     */
    private static final String DO_SIGNATURE = "do_signature"; // 签名
    private static final String CONTROL_PPT_PAGE = "control_ppt_page"; // 带页数
    private static final String BUSINESS_OPERATION = "business_operation"; // 业务办理结果
    /**
     * Set to rootPath + "/signature/" each time createSignFile runs.
     */
    private String signatureDir = null;
    private String rootPath;
    private LinearLayout llSurfaceview;
    /**
     * Pixel gaps between the signature and the page's right and bottom edges, filled in initData
     * as 5dp converted with dip2px.
     */
    private int CutWidth = 0;
    private int CutHeight = 0;
    private ViewPager vpPpt;

    // 业务信息
    private String tradeno;
    private String productnumber;
    private String productName;
    private String createdtime;
    /**
     * AnyChat user id of the agent: its video is bound to svWeb, its leaving the room ends the
     * session, and every outgoing command is sent to it.
     */
    private int webUserId;
    private int roomNumber;
    /**
     * Video-helper slot returned by bindVideo; onStop and the room-entry callback unbind this slot
     * before it is replaced.
     */
    private int webIndex;
    /**
     * isCancel and isSuccess are set in onBusinessOperation so the agent leaving after an outcome
     * no longer triggers the "agent left" redirect.
     */
    private boolean isCancel;
    private boolean isSuccess;

    /**
     * Used both to forward messages and to schedule stopToFinishRunnable after onStop.
     */
    private final Handler handler = new MyHandler(this);

    // 控制的图片信息
    private ArrayList<HashMap<String, String>> pptInfoList = new ArrayList<HashMap<String, String>>();
    /**
     * Raw JSON taken from MyApp; initPlayerMes turns it into pptInfoList.
     */
    private String pptDetail = null;
    private AnyChatPlayer anyChatPlayer;

    private void handleMessage(Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initPlayerMes fills pptInfoList before initView hands it to the player,
        // and sWidth/sHeight are read before initView sizes the video box from them.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(loadResId.getLayoutId("activity_assisted_service1"));
        // These preferences only remember whether the movable-video tip has been shown.
        sp = this.getSharedPreferences("hasShow", MODE_PRIVATE);
        rootPath = getExternalFilesDir("").getAbsolutePath();
        WindowManager wm = this.getWindowManager();
        sWidth = wm.getDefaultDisplay().getWidth();
        sHeight = wm.getDefaultDisplay().getHeight();
        initPlayerMes();
        initData();
        initSdk();
        initView();
    }

    /**
     * 获取ppt播放需要的数据
     */
    private void initPlayerMes() {
        // Each slide becomes a map with audio_start, audio_end, its ppt_address prefixed with
        // filepath, and the one audio_address (filepath plus details.audio_address) repeated in
        // every map. With filepath "/d/" and ppt_address "p1.png" the entry holds "/d/p1.png". A
        // JSONException stops parsing and keeps only the slides added before the bad item.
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
                    HashMap<String, String> pptItem = new HashMap<String, String>();
                    pptItem.put("audio_start", pptItemJson.getString("audio_start"));
                    pptItem.put("audio_end", pptItemJson.getString("audio_end"));

                    pptItem.put("ppt_address", filepath + pptItemJson.getString("ppt_address"));

                    pptItem.put("audio_address", audio_address);
                    pptInfoList.add(pptItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 屏幕的宽高
     */
    private int sWidth, sHeight, titleTop;

    /**
     * 初始化获取tradeno、productnumber、productName、createdtime、webUserId、roomNumber，并进入房间
     */
    private void initData() {
        // The room is entered only when the Intent has extras; without them tradeno and webUserId
        // keep their defaults and no room is joined. The entry result arrives in
        // OnAnyChatEnterRoomMessage.
        CutWidth = dip2px(getApplicationContext(), 5);
        CutHeight = dip2px(getApplicationContext(), 5);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tradeno = bundle.getString("tradeno");
            productnumber = bundle.getString("productnumber");
            productName = bundle.getString("productName");
            createdtime = bundle.getString("createdtime");
            webUserId = bundle.getInt("webUserId");
            roomNumber = bundle.getInt("roomNumber");

            anyChatSDK.EnterRoom(roomNumber, "");
        }
    }

    private SurfaceView svLocation;
    private SurfaceView svWeb;

    private RelativeLayout.LayoutParams params;
    /**
     * Starting sizes only; initView overwrites both from the screen height.
     */
    static private int SURFACEVIEW_W = 630;
    static private int SURFACEVIEW_H = 220;

    private void initView() {

        llSurfaceview = (LinearLayout) findViewById(loadResId.getId("ll_surfaceview"));

        // -----这一部分只是为了好看而已-----
        SURFACEVIEW_H = sHeight * 6 / 35;
        // Height is 6/35 of the screen height and width three times that; on a 1750px-high screen
        // that gives 300 and 900, and the box starts at leftMargin 20 and topMargin 1750-300-20 =
        // 1430.
        SURFACEVIEW_W = SURFACEVIEW_H * 3;
        params = new RelativeLayout.LayoutParams(SURFACEVIEW_W, SURFACEVIEW_H);
        params.leftMargin = 20;
        params.topMargin = sHeight - SURFACEVIEW_H - 20;
        llSurfaceview.setLayoutParams(params);
        // --------------

        // 监听触摸事件
        llSurfaceview.setOnTouchListener(surfaceTouchListener);

        iv_sigPic = (ImageView) findViewById(R.id.iv_sigPic);

        // 初始化本地显示
        svLocation = (SurfaceView) findViewById(loadResId.getId("sv_Location"));
        // The local camera preview is drawn by the SDK's camera helper through this surface's
        // holder callbacks.
        svLocation.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper); //将本地视频显示到mSurfaceView控件

        // 初始化网络显示
        svWeb = (SurfaceView) findViewById(loadResId.getId("sv_Web"));

        // 初始化ppt
        vpPpt = (ViewPager) findViewById(loadResId.getId("vp_ppt"));
        anyChatPlayer = new AnyChatPlayer(AssistedService1Activity.this);
        // The player gets the pager and the slide maps built by initPlayerMes; the agent later
        // moves it with pptScrollToIndex.
        anyChatPlayer.initAnyChatPlayer(vpPpt, pptInfoList, null, 2);

        // 首次进入时显示视频窗口可移动的提示
        if (!sp.getBoolean("hasShow", false)) {
            // The flag is written with commit, so it is stored synchronously and the tip appears
            // on the first visit only.
            showMask(svLocation, R.drawable.iv_video_removable, 0);
            sp.edit().putBoolean("hasShow", true).commit();
        }
    }

    /**
     * 展示屏幕新手遍及
     *
     * @param view
     * @param mTipId
     * @param mType
     */
    private void showMask(final View view, final int mTipId, final int mType) {
        // Posted, so the position is read once the view is laid out.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so width and height are real; TipsActivity receives the view's
                // screen rectangle as {left, top, right, bottom} plus the tip drawable and type.
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int viewX = location[0];
                int viewR = viewX + view.getWidth();
                int viewY = location[1];
                int viewB = viewY + view.getHeight();

                int[] loc = new int[]{viewX, viewY, viewR, viewB};
                Intent intent = new Intent(AssistedService1Activity.this, TipsActivity.class);
                intent.putExtra("loc", loc);
                intent.putExtra("mTipId", mTipId);
                intent.putExtra("mType", mType);
                startActivity(intent);
            }
        });
    }


    /**
     * 移动摇框
     */
    private View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {
        // Finger offsets inside the box at ACTION_DOWN; subtracting them from the raw screen
        // position gives the box's new top-left corner, so the grab point stays under the finger.
        // Both are reset to 0 on ACTION_UP.
        float mTouchStartX;
        float mTouchStartY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates are screen-relative; titleTop is subtracted from y as a vertical
            // offset.
            x = event.getRawX();
            y = event.getRawY() - titleTop;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each axis is clamped: a negative position pins it to 0, and once the box's
                    // current far edge has reached the screen edge it is pinned at screen size
                    // minus box size. Touching 40px into the box and moving to raw x 500 gives
                    // leftMargin 460.
                    if (y - mTouchStartY < 0) {
                        params.topMargin = 0;
                    } else if (llSurfaceview.getBottom() >= sHeight) {
                        params.topMargin = sHeight - SURFACEVIEW_H;
                    } else {
                        params.topMargin = (int) (y - mTouchStartY);
                    }

                    if (x - mTouchStartX < 0) {
                        params.leftMargin = 0;
                    } else if (llSurfaceview.getRight() >= sWidth) {
                        params.leftMargin = sWidth - SURFACEVIEW_W;
                    } else {
                        params.leftMargin = (int) (x - mTouchStartX);
                    }
                    llSurfaceview.setLayoutParams(params);
                    break;
                case MotionEvent.ACTION_UP:
                    // Same clamping as while moving, except the far-edge position sits one pixel
                    // further in.
                    if (y - mTouchStartY < 0) {
                        params.topMargin = 0;
                    } else if (llSurfaceview.getBottom() >= sHeight) {
                        params.topMargin = sHeight - SURFACEVIEW_H - 1;
                    } else {
                        params.topMargin = (int) (y - mTouchStartY);
                    }

                    if (x - mTouchStartX < 0) {
                        params.leftMargin = 0;
                    } else if (llSurfaceview.getRight() >= sWidth) {
                        params.leftMargin = sWidth - SURFACEVIEW_W - 1;
                    } else {
                        params.leftMargin = (int) (x - mTouchStartX);
                    }
                    llSurfaceview.setLayoutParams(params);
                    mTouchStartX = mTouchStartY = 0;
                    break;
            }
            // Returning true consumes the gesture so MOVE and UP events keep arriving.
            return true;
        }
    };

    /**
     * 双路-3:重要桥梁（坐席的handle）
     */
    private static class MyHandler extends Handler {

        /**
         * A weak reference, so a pending message or delayed runnable does not keep a finished
         * activity alive; messages are dropped once it is collected.
         */
        private final WeakReference<AssistedService1Activity> mActivity;

        public MyHandler(AssistedService1Activity activity) {
            mActivity = new WeakReference<AssistedService1Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                mActivity.get().handleMessage(msg);
            }
        }
    }


    // 原型坐标 移动
    private float x;
    private float y;

    /**
     * When onStop posts stopToFinishRunnable, the activity finishes 15 s later unless onResume or
     * onDestroy removes it first.
     */
    private boolean isStopFinish = true;
    private Runnable stopToFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isStopFinish) {
                finish();
            }
        }

    };
    /**
     * bitmap holds the mutable page copy made in onSignature and is the image createSignFile draws
     * on; mSignBitmap holds the pad's result.
     */
    private Bitmap bitmap = null;
    private Bitmap mSignBitmap;
    private ImageView iv_sigPic;

    @Override
    protected void onResume() {
        // Cancels a finish scheduled by onStop, so returning within 15 s keeps the session.
        handler.removeCallbacks(stopToFinishRunnable);

        // Each resume binds the agent's video to svWeb and opens camera and audio for webUserId
        // and for id -1.
        webIndex = anyChatSDK.mVideoHelper.bindVideo(svWeb.getHolder());
        anyChatSDK.mVideoHelper.SetVideoUser(webIndex, webUserId);
        anyChatSDK.UserCameraControl(webUserId, 1);
        anyChatSDK.UserSpeakControl(webUserId, 1);
        anyChatSDK.UserCameraControl(-1, 1);
        anyChatSDK.UserSpeakControl(-1, 1);

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Releases the binding and closes camera and audio for both ids, then schedules finish
        // after 15000 ms.
        anyChatSDK.mVideoHelper.UnBindVideo(webIndex);
        anyChatSDK.UserCameraControl(webUserId, 0);
        anyChatSDK.UserSpeakControl(webUserId, 0);
        anyChatSDK.UserCameraControl(-1, 0);
        anyChatSDK.UserSpeakControl(-1, 0);

        handler.postDelayed(stopToFinishRunnable, 15000);

        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and ignored, so the user cannot leave with the back key; the session
        // ends through agent commands, the agent leaving, or the delayed finish.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Closes media for both ids and leaves the room before unregistering this activity from
        // SDK events.
        anyChatSDK.UserCameraControl(-1, 0);
        anyChatSDK.UserSpeakControl(-1, 0);
        anyChatSDK.UserCameraControl(webUserId, 0);
        anyChatSDK.UserSpeakControl(webUserId, 0);
        anyChatSDK.LeaveRoom(-1);//退出房间

        // Drops any pending stopToFinishRunnable so it cannot fire after destroy.
        handler.removeCallbacksAndMessages(null);
        anyChatSDK.removeEvent(this);

        super.onDestroy();
    }

    /**
     * 初始化SDK
     */
    private void initSdk() {
        // Creates the SDK instance only if none is held yet, then registers this activity for
        // video-call, base, transparent-data and core events.
        if (anyChatSDK == null) {
            anyChatSDK = AnyChatCoreSDK.getInstance(getApplicationContext());
        }
        anyChatSDK.SetVideoCallEvent(this);
        anyChatSDK.SetBaseEvent(this);
        anyChatSDK.SetTransDataEvent(this);
        anyChatSDK.SetCoreSDKEvent(this);

        anyChatSDK.mSensorHelper.InitSensor(getApplicationContext());

        AnyChatCoreSDK.mCameraHelper.SetContext(getApplicationContext());
        AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);

        AnyChatCoreSDK.SetSDKOptionInt(144, 2);

    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        super.OnAnyChatEnterRoomMessage(dwRoomId, dwErrorCode);

        // Error code 0 takes the success path; any other code only clears MyApp.isLogin and leaves
        // the progress dialog as it is.
        if (dwErrorCode == 0) {
            anyChatSDK.UserCameraControl(-1, 1);
            anyChatSDK.UserSpeakControl(-1, 1);

            // The binding onResume made is released before the agent's video is bound again.
            anyChatSDK.mVideoHelper.UnBindVideo(webIndex);
            webIndex = anyChatSDK.mVideoHelper.bindVideo(svWeb.getHolder());
            anyChatSDK.mVideoHelper.SetVideoUser(webIndex, webUserId);
            anyChatSDK.UserCameraControl(webUserId, 1);
            anyChatSDK.UserSpeakControl(webUserId, 1);
            MyApp.isLogin = true;

            if (loadManager != null) {
                loadManager.dismissProgress();
            }
        } else {
            MyApp.isLogin = false;
        }
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        super.OnAnyChatUserAtRoomMessage(dwUserId, bEnter);
        // Only the agent's departure counts, and only before an outcome was received; then the
        // user is sent back to the business list.
        if (!bEnter && dwUserId == webUserId && !isCancel && !isSuccess) {
            Tools.showToast(this, "坐席已离开");
            Intent intent = new Intent(this, BusinessListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 双路-4:坐席接收和传输数据事件
     */
    @Override
    public void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen) {
        super.OnAnyChatTransBuffer(dwUserid, lpBuf, dwLen);

        // The buffer is decoded as UTF-8 JSON with "command" and "data"; optString gives "" for a
        // missing command, so unknown or missing commands fall through the switch. Any exception,
        // such as a parse error or a null data object reaching onBusinessOperation, is printed and
        // ignored.
        try {
            JSONObject json = null;
            String returnData = new String(lpBuf, "UTF-8");
            json = new JSONObject(returnData);
            JSONObject dataJson = json.optJSONObject("data");
            String cmd = json.optString("command");// 双路4:坐席里面的命令解析 json数据解析
            switch (cmd) {
                // 签名
                case DO_SIGNATURE:
                    onDoSignature(dataJson);
                    break;
                // 业务办理结果
                case BUSINESS_OPERATION:
                    onBusinessOperation(dataJson);
                    break;
                // 翻页
                case CONTROL_PPT_PAGE:
                    // Page turns are handled in OnAnyChatCoreSDKEvent, so this case does nothing.
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 进行签名 - 坐席点击签名OnLine
     */
    private void onDoSignature(JSONObject dataJson) {
        // The data object is not read; the pad opens the same way for every request.
        onSignature();
    }

    /**
     * 把签名展示到页面上 ：iv_sigPic
     */
    private void onSignature() {
        // The last PPT page is the one that gets signed. With an empty pptInfoList there is no
        // page, so the pad opens on the "nopic" image.
        String path = pptInfoList.isEmpty() ? "" : pptInfoList.get(pptInfoList.size() - 1).get("ppt_address");
        // bitmap is made a mutable ARGB_8888 copy so createSignFile can draw the signature onto
        // it.
        File file = new File(path);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), loadResId.getDrawableId("nopic")).copy(Bitmap.Config.ARGB_8888, true);
        }
        WritePadDialog mWritePadDialog = new WritePadDialog(
                AssistedService1Activity.this, path, false,
                new WritePadDialog.WriteDialogListener() {

                    @Override
                    public void onPaintDone(Object object) {
                        // The signature is merged and uploaded first, then a doubled copy is shown
                        // in iv_sigPic.
                        mSignBitmap = (Bitmap) object;
                        createSignFile(bitmap);//把签名合成到原图上并上传
                        iv_sigPic.setImageBitmap(big(mSignBitmap));
                    }
                });

        // Outside touches do not dismiss the pad; its window is undimmed and made 80dp narrower
        // than the screen.
        mWritePadDialog.setCanceledOnTouchOutside(false);
        mWritePadDialog.show();
        Window window = mWritePadDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        lp.width = wm.getDefaultDisplay().getWidth() - dip2px(getApplicationContext(), 80);
        window.setAttributes(lp);
    }

    /**
     * 把绘制的签名放大两倍
     *
     * @return
     */
    private static Bitmap big(Bitmap bit) {
        // Scales both axes by 2 with filtering, so a 300x100 signature becomes 600x200.
        Matrix matrix = new Matrix();
        matrix.postScale(2f, 2f);
        return Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
    }

    /**
     * dp转化为px
     *
     * @param context
     * @param dipValue
     * @return
     */
    private int dip2px(Context context, float dipValue) {
        // Rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5 = 8.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * @param rbitmap 原始图片
     */
    private void createSignFile(Bitmap rbitmap) {
        // Writes the merged page as JPEG at quality 80 to signature/<millis>.jpg under the app's
        // external files dir, then sends the same bytes to uploadSign. mkdir creates only the last
        // folder level. An IOException skips the upload; both streams are closed in finally.
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        try {
            signatureDir = rootPath + "/signature/";
            String name = signatureDir + System.currentTimeMillis() + ".jpg";

            // 创建存放签名的根文件夹
            File mdir = new File(signatureDir);
            if (!mdir.exists()) {
                try {
                    mdir.mkdir();
                } catch (Exception ignored) {
                }
            }
            File f = new File(name);

            // 写文件
            fos = new FileOutputStream(f);
            baos = new ByteArrayOutputStream();

            // Puts the signature in the bottom-right corner, CutWidth/CutHeight in from the edges.
            // A 1000x600 page, a 300x100 signature and a 5dp cut at density 2 (10px) give an
            // offset of (690, 490).
            int left = bitmap.getWidth()
                    - mSignBitmap.getWidth() - CutWidth;
            int top = bitmap.getHeight()
                    - mSignBitmap.getHeight() - CutHeight;
            Canvas rcanvas = new Canvas(rbitmap);
            rcanvas.drawBitmap(mSignBitmap, left, top, null);

            // 把处理好的图片转化成二进制写到本地文件
            rbitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

            byte[] b = baos.toByteArray();
            if (b != null) {
                fos.write(b);
            }

            // The upload runs only after the local file was written, with the same JPEG bytes.
            uploadSign(b);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (baos != null)
                    baos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传签名
     *
     * @param bitmapToByte
     */
    private void uploadSign(byte[] bitmapToByte) {
        // The POST carries the JPEG as file part "test.jpg", the tradeno and type "2", sent to the
        // upload URL built by StringManager.
        RequestBody fileBody = null;
        if (bitmapToByte != null) {
            try {
                fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), bitmapToByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "test.jpg", fileBody)
                .addFormDataPart("tradeno", tradeno)
                .addFormDataPart("type", "2")
                .build();

        Request request = new Request.Builder()
                .url(StringManager.replaceUrl(StringManager.api_getUploadFile))
                .post(requestBody)
                .build();

        // A new client is built for each upload, with 50 s connect, write and read timeouts.
        OkHttpClient.Builder httpBuilder = new OkHttpClient().newBuilder()
                .connectTimeout(50, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(50, TimeUnit.SECONDS)//设置写入超时时间
                .readTimeout(50, TimeUnit.SECONDS);//设置读取数据超时时间

        OkHttpClient okHttpClient = httpBuilder.build();

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls this on a background thread, so the toast is posted to the UI
                // thread.
                e.printStackTrace();
                loadManager.dismissProgress();
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tools.showToast(AssistedService1Activity.this, "请求数据异常");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread; parsing and UI work then run on the UI
                // thread. An errorcode of "0" in the first result map leads to its content value
                // being sent to the agent as the file name; otherwise the server msg or a parse
                // error is shown.
                final String returnObj = response.body().string();
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<Map<String, String>> resultList = StringManager.getListMapByJson(returnObj);
                            if (resultList.size() > 0) {
                                Map<String, String> result = resultList.get(0);
                                if (result.get("errorcode").equals("0")) {
                                    String fileName = result.get("content");
                                    cmdUploadSignature(fileName);
                                } else {
                                    loadManager.dismissProgress();
                                    Tools.showToast(AssistedService1Activity.this, result.get("msg"));
                                }
                            } else {
                                loadManager.dismissProgress();
                                Tools.showToast(AssistedService1Activity.this, "解析错误，请重试或反馈给我们");
                            }
                        } catch (Exception e) {
                            loadManager.dismissProgress();
                            Tools.showToast(AssistedService1Activity.this, "解析错误");
                        }

                    }
                });

            }
        });
    }

    /**
     * 传送签名数据
     *
     * @param fileName
     */
    private void cmdUploadSignature(String fileName) {
        try {
            // Sends {"command":"callback_signature","data":{"img_url":...,"userId":...}} to the
            // agent through the transparent buffer; the bytes use the platform default charset.
            JSONObject cmdObj = new JSONObject();
            cmdObj.put("command", "callback_signature");
            JSONObject dataObj = new JSONObject();
            dataObj.put("img_url", fileName);
            dataObj.put("userId", webUserId);
            cmdObj.put("data", dataObj);
            byte[] bytes = cmdObj.toString().getBytes();
            anyChatSDK.TransBuffer(webUserId, bytes, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 传送提交成功
     */
    private void cmdCommit() {
        try {
            // Sends "business_callback" with an empty data object to the agent after an outcome
            // was handled.
            JSONObject cmdObj = new JSONObject();
            cmdObj.put("command", "business_callback");
            JSONObject dataObj = new JSONObject();
            cmdObj.put("data", dataObj);
            byte[] bytes = cmdObj.toString().getBytes();
            anyChatSDK.TransBuffer(webUserId, bytes, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击提交
     *
     * @param dataJson
     */
    private void onBusinessOperation(JSONObject dataJson) {
        // "success" opens the completion screen with the business fields; anything else, including
        // a missing result, shows a cancel toast and returns to the list. The flag is set before
        // startActivity so a later agent-leave event is ignored. finish only schedules teardown,
        // so cmdCommit still runs before onDestroy leaves the room.
        String result = dataJson.optString("result");
        if ("success".equals(result)) {
            Intent intent = new Intent(this, ProcessCompleteActivity.class);
            intent.putExtra("tradeno", tradeno);
            intent.putExtra("productnumber", productnumber);
            intent.putExtra("productName", productName);
            intent.putExtra("createdtime", createdtime);
            isSuccess = true;
            startActivity(intent);
        } else {
            Tools.showToast(this, "抱歉,您办理的业务已被取消");
            isCancel = true;
            Intent intent = new Intent(this, BusinessListActivity.class);
            startActivity(intent);
        }
        finish();
        cmdCommit();
    }

    /**
     * 双路 - 坐席控制翻页
     *
     * @param dwEventType
     * @param szJsonStr
     */
    @Override
    public void OnAnyChatCoreSDKEvent(int dwEventType, String szJsonStr) {
        // Only event type 32 is inspected. The command is tested with CONTROL_PPT_PAGE.contains, a
        // substring test, so "ppt_page" also matches. page_num is 1-based: page_num 3 scrolls to
        // index 2.
        if (dwEventType == 32) {
            try {
                JSONObject json = new JSONObject(szJsonStr);
                if (json.has("command")) {
                    if (CONTROL_PPT_PAGE.contains(json.getString("command"))) {
                        JSONObject dataJson = json.getJSONObject("data");
                        anyChatPlayer.pptScrollToIndex((dataJson.getInt("page_num") - 1), false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs the assisted-service video session: it enters the AnyChat room named by the intent extras,
 * opens the local camera and microphone, and plays audio and video from the remote user webUserId
 * (the seat agent, 坐席). It then waits for a data command from that user that ends the session.
 * Flags record which of the four streams are open, so each open or close method is idempotent.
 * Opening the local streams needs isEnterRoom and opening the remote ones needs isWebAtRoom, so
 * early calls from onResume return at once and the room callbacks open the streams later. onStop
 * releases all four streams and schedules finish after 15 seconds unless onResume cancels it.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.utils.Tools;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 协助办理
 * 1.进入房间，打开麦克风，开启坐席的音视频
 * 2。等待办理结束
 */

public class AssistedService2Activity extends BaseActivity {

    /**
     * Only a command equal to this value is acted on in OnAnyChatTransBuffer; any other command is
     * ignored.
     */
    private static final String BUSINESS_OPERATION = "business_operation";
    /**
     * Used here only to post and remove stopToFinishRunnable.
     */
    private final Handler handler = new MyHandler(this);
    private String tradeno;//业务流水号
    private String productnumber;//产品编号
    private String productName;//业务类型
    private String createdtime;//业务时间
    /**
     * Both ids default to 0 when the extra is absent; webUserId is the user whose streams are
     * requested and to whom the result reply is sent.
     */
    private int webUserId;
    private int roomNumber;
    private LinearLayout llLocation;  //存放本地的surfaceView
    private LinearLayout llWeb;
    /**
     * isCancel and isSuccess are set by onBusinessOperation. The user-left callback checks them so
     * it does not toast and open the list a second time after a result was handled.
     */
    private boolean isCancel;//业务是否被取消
    private boolean isSuccess;

    /**
     * While a flag is set its open method returns -2 without calling the SDK; while it is clear
     * its close method returns -2. Repeated onResume or onStop calls therefore make no duplicate
     * SDK requests.
     */
    private boolean hasOpenCamera;
    private boolean hasOpenMicrophone;
    private boolean hasGetRemoteAudio;
    private boolean hasGetRemoteVideo;

    /**
     * isEnterRoom gates the camera and microphone; isWebAtRoom gates the remote audio and video
     * requests.
     */
    private boolean isEnterRoom;
    private boolean isWebAtRoom;

    /**
     * Index returned by bindVideo; cancelRemoteVideoStream needs it for UnBindVideo.
     */
    private int webIndex;

    private boolean isStopFinish = true;
    /**
     * Posted by onStop with a 15000 ms delay and removed in onResume, so a user who comes back
     * within 15 seconds keeps the session; otherwise the activity finishes.
     */
    private Runnable stopToFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if(isStopFinish){
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(loadResId.getLayoutId("activity_assisted_service2"));
        // initData must run before initSdk because EnterRoom uses roomNumber; initView must run
        // before the entry callback because openCamera adds the preview to llLocation.
        initData();
        initView();
        initSdk();

    }

    private void initData() {
        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
        webUserId = intent.getIntExtra("webUserId",0);
        roomNumber = intent.getIntExtra("roomNumber",0);
    }

    private void initView() {
        llLocation = (LinearLayout) findViewById(loadResId.getId("ll_location"));
        llWeb = (LinearLayout) findViewById(loadResId.getId("ll_web"));
    }

    private void initSdk() {
        anyChatSDK = AnyChatCoreSDK.getInstance(null);
        anyChatSDK.SetVideoCallEvent(this);
        anyChatSDK.SetBaseEvent(this);
        anyChatSDK.SetTransDataEvent(this);
        anyChatSDK.SetCoreSDKEvent(this);
        anyChatSDK.mSensorHelper.InitSensor(getApplicationContext());
        AnyChatCoreSDK.mCameraHelper.SetContext(getApplicationContext());
        //自己定义视频源
        AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
        AnyChatCoreSDK.SetSDKOptionInt(144, 2);
        // The entry result arrives in OnAnyChatEnterRoomMessage, which is where the local streams
        // are actually opened.
        anyChatSDK.EnterRoom(roomNumber,"");
    }

    /**
     * On the first resume the room is not yet entered, so the open calls return 3 or 309 and do
     * nothing. After a stop, this reopens the streams that onStop closed and cancels the pending
     * finish.
     */
    @Override
    protected void onResume() {
        //申请摄像头
        openCamera();
        //申请麦克风
        openMicrophone();
        //要坐席的音频流
        getRemoteAudioStream();
        //要坐席的视频流
        getRemoteVideoStream();
        handler.removeCallbacks(stopToFinishRunnable);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Clearing the flags here lets the next onResume open everything again.
        closeCamera();
        closeMicrophone();
        cancelRemoteAudioStream();
        cancelRemoteVideoStream();
        handler.postDelayed(stopToFinishRunnable,15 * 1000);
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed; the screen ends through a room callback, a business result or
        // the stop timeout.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Leaving the room and detaching events before clearing the handler means no SDK callback
        // or delayed finish reaches a destroyed activity.
        anyChatSDK.LeaveRoom(-1);
        anyChatSDK.removeEvent(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**************************SDK 监听回调***************************/
    //进入房间
    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        super.OnAnyChatEnterRoomMessage(dwRoomId, dwErrorCode);
        // Any nonzero error code is passed only to the base class here, and nothing is opened.
        if (dwErrorCode == 0) {
            isEnterRoom = true;
            openCamera();
            openMicrophone();
            // Covers a remote user who was already in the room on entry; later arrivals come
            // through OnAnyChatUserAtRoomMessage.
            int [] roomUsers = anyChatSDK.GetOnlineUser();
            for (int i = 0 ; i < roomUsers.length ; i++){
                if(roomUsers[i] == webUserId){
                    isWebAtRoom = true;
                    break;
                }
            }
            if(isWebAtRoom){
                //坐席在房间，请求坐席的音视频流
                getRemoteAudioStream();
                getRemoteVideoStream();
            }
        }
    }

    //坐席进入或者离开房间
    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        super.OnAnyChatUserAtRoomMessage(dwUserId, bEnter);
        // Arrivals and departures of any other user are ignored.
        if(dwUserId == webUserId){
            if(bEnter){
                isWebAtRoom = true;
                //坐席在房间，请求坐席的音视频流
                getRemoteAudioStream();
                getRemoteVideoStream();
            }else {
                isWebAtRoom = false;
                // When a result was already handled, onBusinessOperation has already navigated
                // away, so this does not navigate again.
                if(!isCancel && !isSuccess){
                    Tools.showToast(this,"坐席已离开");
                    Intent intent = new Intent(this, BusinessListActivity.class);
                    startActivity(intent);
                    AssistedService2Activity.this.finish();
                }
            }
        }
    }

    //获取透传数据
    @Override
    public void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen) {
        super.OnAnyChatTransBuffer(dwUserid, lpBuf, dwLen);
        try {
            // The payload is read as UTF-8 JSON shaped like {"command":...,"data":{...}}. A parse
            // error, or a missing data object that onBusinessOperation then dereferences, ends in
            // the catch below.
            String returnData = new String(lpBuf, "UTF-8");
            JSONObject json = new JSONObject(returnData);
            JSONObject dataJson = json.optJSONObject("data");
            String cmd = json.optString("command");
            // optString gives "" when the command is absent, which matches no case.
            switch (cmd) {
                case BUSINESS_OPERATION:// 业务办理
                    onBusinessOperation(dataJson);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回传业务操作结果
     */
    private void cmdCommit() {
        try {
            // The reply is {"command":"business_callback","data":{}}, sent only to webUserId as an
            // acknowledgement.
            JSONObject cmdObj = new JSONObject();
            cmdObj.put("command", "business_callback");//命令名称
            JSONObject dataObj = new JSONObject();
            cmdObj.put("data", dataObj);
            byte[] bytes = cmdObj.toString().getBytes();
            anyChatSDK.TransBuffer(webUserId, bytes, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only result "success" leads to ProcessCompleteActivity with the four trade extras; any other
     * value, including a missing one, is treated as a cancel. The flags are set before navigating
     * so a later departure of the remote user takes no action.
     */
    private void onBusinessOperation(JSONObject dataJson) {
        String result = dataJson.optString("result");
        if ("success".equals(result)) {
            Intent intent = new Intent(AssistedService2Activity.this, ProcessCompleteActivity.class);
            intent.putExtra("tradeno", tradeno);
            intent.putExtra("productnumber", productnumber);
            intent.putExtra("productName", productName);
            intent.putExtra("createdtime", createdtime);
            isSuccess = true;
            startActivity(intent);
        } else {// cancel
            Tools.showToast(this, "抱歉,您办理的业务已被取消");
            isCancel = true;
            Intent intent = new Intent(this, BusinessListActivity.class);
            startActivity(intent);
        }
        // finish only schedules destruction, so the room connection is still up when cmdCommit
        // sends the reply; LeaveRoom runs afterwards in onDestroy.
        AssistedService2Activity.this.finish();
        cmdCommit();
    }

    /**************************************** 音视频控制************************************/
    private int openCamera(){
        // Returns -2 when the camera is already open, 3 before room entry, and otherwise the SDK
        // result code.
        int openCameraCode;
        if(hasOpenCamera){
            openCameraCode = -2;
        }else {
            if(!isEnterRoom){
                openCameraCode = 3;
                return openCameraCode;
            }
            // Clearing the container first means a reopen after onStop replaces the old preview
            // instead of stacking a second one.
            llLocation.removeAllViews();
            SurfaceView svLocation = new SurfaceView(this);
            // The preview is a fixed 100 dp by 130 dp view drawn above the full-screen remote
            // video.
            int height = (int) getResources().getDimension(R.dimen.dp_130);
            int width = (int) getResources().getDimension(R.dimen.dp_100);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            svLocation.setLayoutParams(layoutParams);
            //设置SurfaceView的位置是在顶层
            svLocation.setZOrderOnTop(true);
            //设置SurfaceView位于其他媒体层之上
            svLocation.setZOrderMediaOverlay(true);
            llLocation.addView(svLocation);
            // The camera helper receives the surface lifecycle events of this preview.
            svLocation.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
            openCameraCode = anyChatSDK.UserCameraControl(-1, 1);
            // The flag is set only on 0; any other code leaves it clear, so the next onResume or
            // entry callback tries again.
            if (openCameraCode == 0) {
                hasOpenCamera = true;
            }
        }
        return openCameraCode;
    }

    private int closeCamera(){
        int closeCameraCode;
        if(!hasOpenCamera){
            closeCameraCode = -2;
        }else {
            AnyChatCoreSDK.mCameraHelper.CloseCamera();
            closeCameraCode = anyChatSDK.UserCameraControl(-1, 0);
            // Both 0 and 3 clear the flag; any other code keeps it set, so a later closeCamera
            // tries again.
            if(closeCameraCode == 0 || 3 == closeCameraCode){
                hasOpenCamera = false;
            }
        }
        return closeCameraCode;
    }


    private int openMicrophone(){
        int openMicrophoneCode;
        if(hasOpenMicrophone){
            openMicrophoneCode = -2;
        }else {
            if(!isEnterRoom){
                openMicrophoneCode = 3;
                return openMicrophoneCode;
            }
            // As with the camera, only a 0 result marks the microphone open.
            openMicrophoneCode = anyChatSDK.UserSpeakControl(-1, 1);
            if (openMicrophoneCode == 0) {
                hasOpenMicrophone = true;
            }
        }
        return openMicrophoneCode;
    }

    private int closeMicrophone(){
        int closeMicrophoneCode;
        if(!hasOpenMicrophone){
            closeMicrophoneCode = -2;
        }else {
            closeMicrophoneCode = anyChatSDK.UserSpeakControl(-1, 0);
            // Both 0 and 3 count as closed.
            if(closeMicrophoneCode == 0 || 3 == closeMicrophoneCode){
                hasOpenMicrophone = false;
            }
        }
        return closeMicrophoneCode;
    }

    /**
     * Returns -2 when the video is already requested, 309 while the remote user is absent, and
     * otherwise the SDK code.
     */
    private int getRemoteVideoStream(){
        int getRemoteVideoCode;
        if(hasGetRemoteVideo){
            getRemoteVideoCode = -2;
        }else {
            if(!isWebAtRoom){
                getRemoteVideoCode = 309;
                return getRemoteVideoCode;
            }
            llWeb.removeAllViews();
            SurfaceView svWeb = new SurfaceView(this);
            // A full-screen surface kept below the local preview's layer.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            svWeb.setLayoutParams(layoutParams);
            //不把SurfaceView置于顶层
            svWeb.setZOrderOnTop(false);
            //不把SurfaceView置于其他媒体层之上
            svWeb.setZOrderMediaOverlay(false);
            llWeb.addView(svWeb);
            // The helper draws webUserId's frames into this surface; the index is kept for
            // unbinding.
            webIndex = anyChatSDK.mVideoHelper.bindVideo(svWeb.getHolder());
            anyChatSDK.mVideoHelper.SetVideoUser(webIndex, webUserId);
            getRemoteVideoCode = anyChatSDK.UserCameraControl(webUserId, 1);

            if (getRemoteVideoCode == 0) {
                hasGetRemoteVideo = true;
            }
        }
        return getRemoteVideoCode;
    }

    private int cancelRemoteVideoStream(){
        int cancelRemoteVideoCode;
        if(!hasGetRemoteVideo){
            cancelRemoteVideoCode = -2;
        }else {
            anyChatSDK.mVideoHelper.UnBindVideo(webIndex);
            cancelRemoteVideoCode = anyChatSDK.UserCameraControl(webUserId, 0);
            // Both 0 and 309 count as cancelled; the view is unbound even when the SDK call fails.
            if(cancelRemoteVideoCode == 0 || 309 == cancelRemoteVideoCode){
                hasGetRemoteVideo = false;
            }
        }
        return cancelRemoteVideoCode;
    }

    private int getRemoteAudioStream(){
        int getRemoteAudioCode;
        if(hasGetRemoteAudio){
            getRemoteAudioCode = -2;
        }else {
            // Same 309 return as the video request while the remote user is absent.
            if(!isWebAtRoom){
                getRemoteAudioCode = 309;
                return getRemoteAudioCode;
            }
            getRemoteAudioCode = anyChatSDK.UserSpeakControl(webUserId, 1);
            if (getRemoteAudioCode == 0) {
                hasGetRemoteAudio = true;
            }
        }
        return getRemoteAudioCode;
    }

    private int cancelRemoteAudioStream(){
        int cancelRemoteAudioCode;
        if(!hasGetRemoteAudio){
            cancelRemoteAudioCode = -2;
        }else {
            cancelRemoteAudioCode = anyChatSDK.UserSpeakControl(webUserId, 0);
            // Both 0 and 309 clear the flag.
            if(cancelRemoteAudioCode == 0 || 309 == cancelRemoteAudioCode){
                hasGetRemoteAudio = false;
            }
        }
        return cancelRemoteAudioCode;
    }

    /**
     * Forwards messages to the activity only while the weak reference still resolves.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AssistedService2Activity> mActivity;

        public MyHandler(AssistedService2Activity activity) {
            mActivity = new WeakReference<AssistedService2Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {

                mActivity.get().handleMessage(msg);
            }
        }
    }

    private void handleMessage(Message msg) {

    }
}

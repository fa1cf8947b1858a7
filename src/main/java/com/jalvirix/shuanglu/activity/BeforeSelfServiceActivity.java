/*
 * Prepares the self-service video screen. It asks once for camera and microphone permission,
 * enters a freshly named room on each resume, and on the start button opens SelfServiceActivity
 * with the four trade extras once room entry has succeeded. If the button is tapped before then, a
 * runnable checks isEnterRoom every 100 ms and moves on as soon as it turns true. A failed entry
 * shows the error text and closes the screen.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.soltetra.anychat.AnyChatBaseEvent;
import com.jalvirix.shuanglu.utils.ErrorMsg;
import com.jalvirix.shuanglu.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 办理前
 */

public class BeforeSelfServiceActivity extends BaseActivity implements AnyChatBaseEvent {
    private String tradeno;//业务流水号
    private String productnumber;//产品编号
    private String productName;//业务类型
    private String createdtime;//业务时间

    /**
     * Carries only the polling runnable; MyHandler's handleMessage does nothing.
     */
    private final Handler handler = new MyHandler(this);
    /**
     * Request code for the single permission request, matched again in onRequestPermissionsResult.
     */
    private static final int AUDIO_OK = 1;
    private ProgressBar progressBar;
    private int serviceType;

    /**
     * Set only by a successful entry callback; read by the start button and by the poll.
     */
    private boolean isEnterRoom;
    // 每100毫秒检查一次是否已进入房间，进入后跳转下一步
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The runnable keeps re-posting itself until entry is confirmed and then calls
            // enterNext once; onDestroy clears the handler, which ends the chain.
            if (!isEnterRoom) {
                handler.postDelayed(runnable, 100);
            } else {
                enterNext();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are requested and the base event registered before the layout is built.
        requestPermission();
        initSdk();
        initData();
        initActivity("视频见证", 2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_before_self_service"));
        initView();
    }

    private void initView() {
        progressBar = (ProgressBar) findViewById(loadResId.getId("progressBar"));
        findViewById(loadResId.getId("btn_start")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnterRoom) {
                    Tools.showToast(BeforeSelfServiceActivity.this, "正在加载，请稍候...");
                    progressBar.setVisibility(View.VISIBLE);
                    // Dropping earlier posts means repeated taps still leave only one poll chain
                    // running.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(runnable, 100);
                } else {
                    enterNext();
                }
            }
        });

    }

    /**
     * This activity is not finished, so returning from SelfServiceActivity resumes it, and
     * onResume enters a new room.
     */
    private void enterNext() {
        Intent intent = new Intent(BeforeSelfServiceActivity.this, SelfServiceActivity.class);
        intent.putExtra("tradeno", tradeno);
        intent.putExtra("productnumber", productnumber);
        intent.putExtra("productName", productName);
        intent.putExtra("createdtime", createdtime);
        startActivity(intent);
    }

    private void initData() {
        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
    }

    @Override
    protected void onResume() {
        // serviceType stays at its default 0 in this class, so every resume enters a room.
        if (serviceType == 0) {
            // The room name is the current time in milliseconds as a string, giving a different
            // name on each resume.
            anyChatSDK.EnterRoomEx("" + System.currentTimeMillis(), "123456");
        }
        super.onResume();
    }

    private void requestPermission() {
        // Runtime permissions apply only above API 22; earlier versions grant them at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Camera and microphone go in one request: a second request made while the first is
            // open is answered at once with empty results.
            List<String> missing = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            if (!missing.isEmpty()) {
                // MODIFY_AUDIO_SETTINGS is added only when camera or audio is missing, so it rides
                // along in the same request.
                missing.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), AUDIO_OK);
            }
        }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The request uses AUDIO_OK. Only grantResults[0] is checked, which
            // is CAMERA, or RECORD_AUDIO when the camera was already granted. An empty result, as
            // on a cancelled dialog, also finishes the activity.
            case AUDIO_OK:
                if (grantResults.length <= 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Tools.showToast(this, "请手动打开权限");
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any pending poll so enterNext cannot fire after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //sdk 配置
    private void initSdk() {
        // Registering for base events is what routes the room-entry result to this activity.
        anyChatSDK.SetBaseEvent(this);
    }

    //sdk 回调
    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        super.OnAnyChatEnterRoomMessage(dwRoomId, dwErrorCode);
        // A failed entry ends the screen, so the poll loop stops and the user is back at the choice.
        if (dwErrorCode == 0) {
            isEnterRoom = true;
        } else {
            Tools.showToast(this, ErrorMsg.getErrorMsg(dwErrorCode));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    static private class MyHandler extends Handler {
        private final WeakReference<BeforeSelfServiceActivity> mActivity;

        public MyHandler(BeforeSelfServiceActivity activity) {
            mActivity = new WeakReference<BeforeSelfServiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
            }
        }
    }

}

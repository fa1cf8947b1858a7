/*
 * Startup screen. It closes at once when it is not the task root. Otherwise it loads the saved
 * server settings into StringManager, copies logo.png out of the assets on a background thread,
 * and opens UserLoginActivity with a fade about 1.5 s after start.
 */
package com.jalvirix.shuanglu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.jalvirix.shuanglu.utils.ImageUtils;
import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.SPUtil;
import com.jalvirix.shuanglu.utils.StringManager;

import java.io.File;

/**
 * 启动界面
 */

public class SplashActivity extends Activity {
    private LoadResId loadResId;
    private long currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not at the root of its task, it finishes and none of the setup
        // below runs.
        if (!this.isTaskRoot()) {// 判断当前activity是不是所在任务栈的根
            finish();
        } else {
            initData();
            if (loadResId == null) {
                loadResId = new LoadResId(getApplicationContext());
            }
            setContentView(loadResId.getLayoutId("activity_splash"));
            currentTime = System.currentTimeMillis();
            // The copy runs off the main thread, and its callbacks are empty, so the splash never
            // waits for it.
            new Thread() {
                @Override
                public void run() {
                    ImageUtils.CopyAssets(SplashActivity.this, "logo.png", new ImageUtils.CopyEvent() {

                        @Override
                        public void onSuccess(File file) {
                        }

                        @Override
                        public void onFailed(Exception e) {
                        }
                    });
                }
            }.start();
            splashConfirm();
        }
    }

    /**
     * 延时跳转到登录界面
     */
    private void splashConfirm() {
        // Delay = 1500 - elapsed, clamped to 0: for example, 40 ms elapsed gives a delay of 1460
        // ms.
        long spaceTime = System.currentTimeMillis() - currentTime;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, UserLoginActivity.class);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
                SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, (1500 - spaceTime) > 0 ? (1500 - spaceTime) : 0);
    }

    // 初始化基础数据
    private void initData() {
        // Each setting keeps its StringManager default when nothing is saved; ports are stored as
        // strings, and Integer.valueOf throws on non-numeric text.
        StringManager.appGuID = SPUtil.get(this, "app_guid", StringManager.appGuID);
        StringManager.ANYCHAT_IP = SPUtil.get(this, "anychat_ip_key", StringManager.ANYCHAT_IP);
        StringManager.ANYCHAT_PORT = Integer.valueOf(SPUtil.get(this, "anychat_port_key", StringManager.ANYCHAT_PORT + ""));

        StringManager.JAVA_IP = SPUtil.get(this, "java_ip_key", StringManager.JAVA_IP);
        StringManager.JAVA_PORT = Integer.valueOf(SPUtil.get(this, "java_ip_prot", StringManager.JAVA_PORT + ""));
    }

    /**
     * Returns true for every key, so back and other keys do nothing while the splash shows.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}

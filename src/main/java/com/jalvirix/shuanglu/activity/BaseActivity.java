/*
 * Base screen that builds a RelativeLayout root with an optional title bar above inflated content,
 * keeps a loading helper and the video SDK instance, and receives every SDK callback with empty
 * defaults for subclasses to override. onCreate must run before initActivity, since initActivity
 * adds views to rl and resolves ids through loadResId. onResume registers the screen for base
 * events each time it comes to the front. Only the login callback does work here: on error code
 * zero it records the user id and a logged-in flag.
 */
package com.jalvirix.shuanglu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetra.anychat.AnyChatBaseEvent;
import com.soltetra.anychat.AnyChatCoreSDK;
import com.soltetra.anychat.AnyChatCoreSDKEvent;
import com.soltetra.anychat.AnyChatObjectEvent;
import com.soltetra.anychat.AnyChatRecordEvent;
import com.soltetra.anychat.AnyChatTransDataEvent;
import com.soltetra.anychat.AnyChatVideoCallEvent;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.utils.LoadManager;
import com.jalvirix.shuanglu.utils.LoadResId;

/**
 * 页面基类：标题栏、加载框、SDK实例；实现SDK的各回调，子类按需重写
 */
public class BaseActivity extends Activity implements AnyChatBaseEvent, AnyChatVideoCallEvent,
        AnyChatObjectEvent, AnyChatTransDataEvent, AnyChatRecordEvent, AnyChatCoreSDKEvent {

    public LoadResId loadResId;
    public LoadManager loadManager;
    /**
     * Root container for the whole page; it is shared with loadManager, so loading views live in
     * the same layout as the content.
     */
    public RelativeLayout rl;
    public AnyChatCoreSDK anyChatSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadResId = new LoadResId(this);
        anyChatSDK = AnyChatCoreSDK.getInstance(this);
        rl = new RelativeLayout(this);
        // Needs rl already created, so it stays after the layout line.
        loadManager = new LoadManager(this, rl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 前台页面接收连接、登录、房间等基本事件
        anyChatSDK.SetBaseEvent(this);
    }

    /**
     * 标题栏在上、内容在下搭建页面；titleLayoutId 为 0 时没有标题栏
     */
    public void initActivity(String title, int noNetId, int titleType, int titleLayoutId, int layoutId) {
        // Inflating with rl as parent but without attaching yields RelativeLayout.LayoutParams,
        // which the BELOW rule casts to; content is added after the bar.
        View content = getLayoutInflater().inflate(layoutId, rl, false);
        if (titleLayoutId != 0) {
            View bar = getLayoutInflater().inflate(titleLayoutId, rl, false);
            // The BELOW rule needs a real id, so a bar layout without an android:id gets a
            // generated one.
            if (bar.getId() == View.NO_ID) {
                bar.setId(View.generateViewId());
            }
            rl.addView(bar);
            ((RelativeLayout.LayoutParams) content.getLayoutParams()).addRule(RelativeLayout.BELOW, bar.getId());
            ((TextView) bar.findViewById(loadResId.getId("title"))).setText(title);
            // The bar layout must contain views named title and ll_back, otherwise findViewById
            // returns null and these calls throw.
            bar.findViewById(loadResId.getId("ll_back")).setOnClickListener(getBackBtnAction());
        }
        rl.addView(content);
        setContentView(rl);
        setCommonStyle();
    }

    /**
     * 页面公共样式，子类可重写（LoginActivity）
     */
    public void setCommonStyle() {
    }

    /**
     * 标题栏返回键的动作，默认返回
     */
    protected View.OnClickListener getBackBtnAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
    }

    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {
    }

    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        // 登录成功：记下排队用的用户id
        if (dwErrorCode == 0) {
            // Written to static fields, so the values outlive this screen.
            QueueActivity.dwUserId = dwUserId;
            MyApp.isLogin = true;
        }
    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
    }

    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String userStr) {
    }

    @Override
    public void OnAnyChatObjectEvent(int dwObjectType, int dwObjectId, int dwEventType, int dwParam1, int dwParam2, int dwParam3, int dwParam4, String strParam) {
    }

    @Override
    public void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen) {
    }

    @Override
    public void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId) {
    }

    @Override
    public void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse, int dwFlags, int dwParam, String lpUserStr) {
    }

    @Override
    public void OnAnyChatCoreSDKEvent(int dwEventType, String szJsonStr) {
    }
}

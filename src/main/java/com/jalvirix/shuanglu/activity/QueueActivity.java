/*
 * Waiting-queue screen driven by AnyChatCoreSDK callbacks. It registers itself for video-call,
 * object and transparent-data events and issues its opening object controls. A small state machine
 * then advances on object events. In STATE_BUSINESS, event 1 collects object ids. Event 2 moves to
 * STATE_LIST and sends control 401 to areaId if that id was collected. Event 402 moves to
 * STATE_QUEUE and starts the position and time display, and event 501 refreshes the position. A
 * data message whose command ends with starting_of_video is answered with a call_agent request,
 * and a successful video-call event 3 opens an assisted-service screen. Closing, stopping, a lost
 * link or a failed call sends the queue and area exit controls.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.wiget.WarmTipsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 排队界面
 */
public class QueueActivity extends BaseActivity {
    /**
     * The what value the timer sends so the handler refreshes the waiting time.
     */
    private final int TIME_UPDATE = 291;
    private TextView load_ing, position;
    private TextView showTotal, timeshow;
    private Button quitButton;
    /**
     * queueId and areaId are the object ids passed to every queue and area ObjectControl call in
     * this screen.
     */
    private int queueId = 2002; //排队id
    private int areaId = 2; //区域id
    /**
     * Ids reported by event 1 while in STATE_BUSINESS; checked for areaId when event 2 arrives.
     */
    private List<Integer> mobject = new ArrayList<Integer>();
    private String tradeno;
    private String productnumber;
    private String productName;
    private String createdtime;
    /**
     * Static, so it must be set before this screen starts; getBusiness does nothing while it is 0.
     */
    public static int dwUserId; // 用户id
    /**
     * Sender of the most recent transparent-data message, and the target of the VideoCallControl
     * call in quitQueue; it stays 0 if no message arrived.
     */
    private int mmid;
    private Timer timer;

    /**
     * Starts at 0 and only moves forward: BUSINESS, then LIST on event 2, then QUEUE on event 402.
     */
    private int STATE = 0;
    private final int STATE_BUSINESS = 1;
    private final int STATE_LIST = 2;
    private final int STATE_QUEUE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActivity(getResources().getString(loadResId.getStringId("queue_title2")),
                2,
                0,
                loadResId.getLayoutId("c_view_bar_title"),
                loadResId.getLayoutId("activity_queue"));
        // STATE is set only after getBusiness has issued its requests; any event handled while
        // STATE is still 0 matches no state branch.
        initData();
        initView();
        setCallbacksState(STATE_BUSINESS);
    }

    @Override
    protected View.OnClickListener getBackBtnAction() {
        // The title-bar back button asks for confirmation instead of closing at once.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFinishDialog();
            }
        };
    }

    /**
     * 切换回调处理状态
     */
    private void setCallbacksState(int state) {
        STATE = state;
    }

    private void initData() {
        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
    }

    private void initView() {
        getBusiness();
        timeshow = (TextView) findViewById(loadResId.getId("queue_time"));
        quitButton = (Button) findViewById(loadResId.getId("queue_btn"));
        quitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFinishDialog();
            }
        });
    }

    private void getBusiness() {
        // With no user id, no listeners are registered and no requests are sent, so the state
        // machine never advances.
        if (dwUserId != 0) {
            // This activity becomes the receiver of all three AnyChat event kinds.
            anyChatSDK.SetVideoCallEvent(this);
            anyChatSDK.SetObjectEvent(this);
            anyChatSDK.SetTransDataEvent(this);
            AnyChatCoreSDK.SetSDKOptionInt(200, 0);
            AnyChatCoreSDK.ObjectSetIntValue(8, dwUserId, 10, -1);
            AnyChatCoreSDK.ObjectControl(4, -1, 3, dwUserId, 0, 0, 0, "");
        }
    }

    /**
     * Runs when event 402 arrives in STATE_LIST. Shows morder + 1 as dataChange does: 0 shows 1,
     * and a negative value shows "0".
     */
    private void initQueue() {
        AnyChatCoreSDK.ObjectControl(5, queueId, 501, 0, 0, 0, 0, "");
        int morder = AnyChatCoreSDK.ObjectGetIntValue(5, queueId, 502);
        // The queue views are looked up only here, when the queue starts.
        load_ing = (TextView) findViewById(loadResId.getId("queue_show2"));
        load_ing.setText(getResources().getString(loadResId.getStringId("queue_point1")));
        position = (TextView) findViewById(loadResId.getId("queue_show3"));
        position.setText(getResources().getString(loadResId.getStringId("queue_point2")));
        showTotal = (TextView) findViewById(loadResId.getId("queue_show_number2"));
        if (morder >= 0) {
            showTotal.setText("" + (morder + 1));
        } else {
            showTotal.setText("0");
        }
        // The timer thread only sends a message; the TextView is changed inside handleMessage on
        // the handler's own thread.
        Handler timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TIME_UPDATE) {
                    // The value read from the queue object is formatted as seconds by
                    // getTimeShowStringTwo.
                    int seconds = AnyChatCoreSDK.ObjectGetIntValue(5, queueId, 508);
                    timeshow.setText(Tools.getTimeShowStringTwo(seconds));
                }
            }
        };

        // 每秒刷新一次排队时长，直到界面销毁
        timer = new Timer();
        // A delay of 0 gives the first refresh at once, then one every 1000 ms.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timeHandler.sendEmptyMessage(TIME_UPDATE);
            }
        }, 0L, 1000L);
    }

    /**
     * 排队退出
     */
    private void showFinishDialog() {
        new WarmTipsDialog(this)
                .setTitleText("您确定要退出当前排队吗?")
                .setCancel("取消", null)
                .setConfirm("是的", new WarmTipsDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        // finish leads to onStop, where quitQueue sends the exit controls.
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Registers this activity again as the event receiver when it comes back to the
        // foreground.
        if (anyChatSDK != null) {
            anyChatSDK.SetVideoCallEvent(this);
            anyChatSDK.SetObjectEvent(this);
            anyChatSDK.SetTransDataEvent(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the press (ACTION_DOWN) of the back key is intercepted; other keys and the release
        // go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                showFinishDialog();
                // Consumed, so the dialog alone decides whether the screen closes.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        super.OnAnyChatLinkCloseMessage(dwErrorCode);
        Tools.showToast(getApplicationContext(), getString(loadResId.getStringId("queue_serverlink_close")));
        // Sends the queue exit control before leaving, as quitQueue does.
        AnyChatCoreSDK.ObjectControl(5, queueId, 502, 0, 0, 0, 0, "");
        onBackPressed();
    }

    /**
     * 刷新数据显示
     *
     * @param dwObjectId 对象id
     */
    private void dataChange(int dwObjectId) {
        if (dwObjectId == queueId) {
            // For example, mbefore 2 shows 3 and mbefore -1 shows 0.
            int mbefore = AnyChatCoreSDK.ObjectGetIntValue(5, dwObjectId, 502);
            if (mbefore >= 0) {
                showTotal.setText("" + (mbefore + 1));
            } else {
                showTotal.setText("0");
            }
        }
    }


    @Override
    public void OnAnyChatObjectEvent(int dwObjectType, int dwObjectId, int dwEventType, int dwParam1, int dwParam2, int dwParam3, int dwParam4, String strParam) {
        super.OnAnyChatObjectEvent(dwObjectType, dwObjectId, dwEventType, dwParam1, dwParam2, dwParam3, dwParam4, strParam);
        // Event types other than 1, 2, 402 and 501 are ignored.
        switch (dwEventType) {
            case 1:
                switch (STATE) {
                    case STATE_BUSINESS:
                        // Only STATE_BUSINESS records ids; in the other states, event 1 is
                        // ignored.
                        mobject.add(dwObjectId);
                        break;
                    case STATE_LIST:
                        break;
                    case STATE_QUEUE:
                        break;
                }
                break;
            case 2:
                if (STATE_BUSINESS == STATE) {
                    setCallbacksState(STATE_LIST);
                    // STATE becomes STATE_LIST even if areaId was not reported; in that case no
                    // area control is sent.
                    if (mobject.size() > 0) {
                        if (mobject.contains(areaId)) {
                            AnyChatCoreSDK.ObjectControl(4, areaId, 401, 0, 0, 0, 0, "");
                        }
                    }
                }
                break;
            case 402:
                if (STATE_LIST == STATE) {
                    setCallbacksState(STATE_QUEUE);
                    initQueue();
                }
                break;
            case 501:
                dataChange(dwObjectId);
                break;
        }
    }

    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String userStr) {
        super.OnAnyChatVideoCallEvent(dwEventType, dwUserId, dwErrorCode, dwFlags, dwParam, userStr);
        // Any nonzero error code, whatever the event type, leaves the queue and area and closes
        // the screen.
        if (dwErrorCode == 0) {
            switch (dwEventType) {
                case 3:
                    // 进入协助
                    MyApp myApp = (MyApp) getApplication();
                    Intent intent = new Intent();
                    // The flag ProductListActivity stored for the chosen product picks the screen:
                    // a zip leads to AssistedService1Activity, no zip to AssistedService2Activity.
                    if (myApp.isHasZip()) {
                        intent.setClass(this, AssistedService1Activity.class);
                    } else {
                        intent.setClass(this, AssistedService2Activity.class);
                    }

                    intent.putExtra("tradeno", tradeno);
                    intent.putExtra("productnumber", productnumber);
                    intent.putExtra("productName", productName);
                    intent.putExtra("createdtime", createdtime);
                    // The callback's dwParam becomes roomNumber, and its dwUserId parameter, which
                    // hides the static field, becomes webUserId.
                    intent.putExtra("roomNumber", dwParam);
                    intent.putExtra("webUserId", dwUserId);
                    startActivity(intent);
                    // finish triggers onStop, so quitQueue also runs after the assisted-service
                    // screen starts.
                    finish();
                    break;
            }
        } else {
            AnyChatCoreSDK.ObjectControl(5, queueId, 502, 0, 0, 0, 0, "");
            AnyChatCoreSDK.ObjectControl(4, areaId, 402, 0, 0, 0, 0, "");
            finish();
        }
    }

    @Override
    public void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen) {
        super.OnAnyChatTransBuffer(dwUserid, lpBuf, dwLen);
        try {
            // The buffer is read as UTF-8 JSON; bad JSON, or a message without "command", falls
            // into the catch and is only printed.
            String returnData = new String(lpBuf, "UTF-8");
            JSONObject json = new JSONObject(returnData);
            JSONObject data = json.optJSONObject("data");

            // The sender is recorded for any message that parses, before the command is checked.
            mmid = dwUserid;
            // endsWith matches any command with that suffix, not just the exact text.
            if (json.getString("command").endsWith("starting_of_video")) {
                JSONObject cmdObj = new JSONObject();
                cmdObj.put("command", "call_agent");

                JSONObject callData = new JSONObject();
                callData.put("userid", dwUserid);
                callData.put("trade_on", tradeno);

                cmdObj.put("data", callData);
                // Sends {"command":"call_agent","data":{"userid":sender,"trade_on":tradeno}} back
                // to the sender through VideoCallControl.
                anyChatSDK.VideoCallControl(1, dwUserid,
                        0, 0, 0, cmdObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // The screen leaves the queue and finishes whenever it is stopped, so it never waits in
        // the background.
        quitQueue();
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer exists only once initQueue has run, so it is null if the queue never started.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void quitQueue() {
        // Targets mmid, which is 0 if no transparent-data message arrived.
        anyChatSDK.VideoCallControl(2, mmid, 100101, 0, 0, "");
        AnyChatCoreSDK.ObjectControl(5, queueId, 502, 0, 0, 0, 0, "");
        AnyChatCoreSDK.ObjectControl(4, areaId, 402, 0, 0, 0, 0, "");
    }

}

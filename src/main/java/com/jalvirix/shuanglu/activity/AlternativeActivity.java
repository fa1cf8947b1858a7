/*
 * Lets the user pick a queued service or a self-service recording, showing only the options the
 * server enables. onCreate reads four trade extras, binds the two image buttons, then fetches a
 * system list whose PROCESS_TYPE entry decides which buttons become visible. A tap posts the
 * chosen service type for the trade number, and only when the server answers errorcode 0 does it
 * open QueueActivity or BeforeSelfServiceActivity with the same extras. The self-service choice
 * also requires the application's zip flag.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;

import java.util.LinkedHashMap;

/**
 * "人工服务"、"线上双录"
 */
public class AlternativeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView queue_btn;
    private String tradeno, productnumber, productName, createdtime;
    private ImageView self_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(getResources().getString(loadResId.getStringId("queue_title1")), 2, 0,
                loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_choose_service"));
        initData();
        initLayout();
        // Called last so the buttons are already bound when the response callback changes their
        // visibility.
        request();
    }

    private void request() {
        // loadManager may be null, so starting and dismissing the progress dialog are both
        // guarded.
        if (loadManager != null) {
            loadManager.startProgress("正在加载...");
        }
        OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        okHttpUtils.get(StringManager.api_getSystemList, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                if (loadManager != null) {
                    loadManager.dismissProgress();
                }
                // On a nonzero errorcode nothing changes, so the buttons keep the visibility the
                // layout gave them.
                int errorcode = json.get("errorcode").getAsInt();
                if (errorcode == 0) {
                    JsonArray contentArr = json.get("content").getAsJsonArray();
                    for (JsonElement contentJson : contentArr) {
                        JsonObject contentItemJson = contentJson.getAsJsonObject();
                        String key = contentItemJson.get("key").getAsString();
                        if ("PROCESS_TYPE".equals(key)) {
                            String value = contentItemJson.get("value").getAsString();
                            // Value "1" shows only self-service, "2" only the queue, and "3" or
                            // any other value shows both; buttons are only ever made visible here,
                            // never hidden.
                            if ("1".equals(value)) {
                                self_service.setVisibility(View.VISIBLE);
                            } else if ("2".equals(value)) {
                                queue_btn.setVisibility(View.VISIBLE);
                            } else if ("3".equals(value)) {
                                queue_btn.setVisibility(View.VISIBLE);
                                self_service.setVisibility(View.VISIBLE);
                            } else {
                                queue_btn.setVisibility(View.VISIBLE);
                                self_service.setVisibility(View.VISIBLE);
                            }
                            // Stops at the first PROCESS_TYPE entry, so any later entry with the
                            // same key is ignored.
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed request only dismisses the dialog; no message is shown and the buttons
                // stay as laid out.
                if (loadManager != null) {
                    loadManager.dismissProgress();
                }
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
    }

    private void initLayout() {
        queue_btn = (ImageView) findViewById(loadResId.getId("imageView2"));
        self_service = (ImageView) findViewById(loadResId.getId("imageView1"));
        queue_btn.setOnClickListener(this);
        self_service.setOnClickListener(this);
    }

    /**
     * 通过流水号  修改流水信息的服务类型
     */
    private void updateTradeInfo(final String tradeNo, final int fxModel) {
        if (loadManager != null) {
            loadManager.startProgress("正在加载...");
        }
        final OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tradeNo", tradeNo);
        // fxModel goes out as a decimal string, for example 3 becomes "3"; onClick sends 3 for the
        // queue and 1 for self-service.
        params.put("fxModel", fxModel + "");
        okHttpUtils.post(StringManager.api_updateTradeInfo, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                if (loadManager != null) {
                    loadManager.dismissProgress();
                }
                // A reply without errorcode is reported as bad data, while a nonzero errorcode is
                // reported as a failed update.
                if (json.has("errorcode")) {
                    int errorcode = json.get("errorcode").getAsInt();
                    if (errorcode == 0) {
                        if (1 == fxModel) {
                            Intent intent = new Intent(AlternativeActivity.this, BeforeSelfServiceActivity.class);
                            // Uses the tradeno field rather than the tradeNo parameter; they hold
                            // the same value because onClick passes that field.
                            intent.putExtra("tradeno", tradeno);
                            intent.putExtra("productnumber", productnumber);
                            intent.putExtra("productName", productName);
                            intent.putExtra("createdtime", createdtime);
                            startActivity(intent);
                        } else if (3 == fxModel) {
                            Intent intent = new Intent(AlternativeActivity.this, QueueActivity.class);
                            intent.putExtra("tradeno", tradeno);
                            intent.putExtra("productnumber", productnumber);
                            intent.putExtra("productName", productName);
                            intent.putExtra("createdtime", createdtime);
                            startActivity(intent);
                        }
                    } else {
                        Tools.showToast(getApplicationContext(), "更新流水失败");
                    }
                } else {
                    Tools.showToast(getApplicationContext(), "后台数据返回有误！");
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (loadManager != null) {
                    loadManager.dismissProgress();
                }
                Tools.showToast(getApplicationContext(), "更新流水失败");
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Compares view identity, so only these two bound ImageViews trigger a request.
        if (queue_btn == v) {
            updateTradeInfo(tradeno, 3);
        } else if (self_service == v) {
            MyApp myApp = (MyApp) getApplication();
            // Self-service is requested only when the application's hasZip flag is true; otherwise
            // a toast is shown and no request is sent.
            if (myApp.isHasZip()) {
                updateTradeInfo(tradeno, 1);
            } else {
                Tools.showToast(this, "该服务暂未开放");
            }
        }
    }

}

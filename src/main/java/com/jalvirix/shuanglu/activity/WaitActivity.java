/*
 * Shows the activity_wait layout through BaseActivity.initActivity under the title 在线等待, and keeps
 * its content text view in tips. A click on the view whose id resolves to userNext starts another
 * WaitActivity on top of this one.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WaitActivity extends BaseActivity implements View.OnClickListener {
    private TextView tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initActivity("", 2, 0, 0, loadResId.getLayoutId("activity_wait"));
        initView();
        initData();

    }


    private void initView() {
        TextView anychatTitle = (TextView) findViewById(loadResId.getId("anychatTitle"));
        anychatTitle.setText("在线等待");
        tips = (TextView) findViewById(loadResId.getId("content"));
    }


    private void initData() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == loadResId.getId("userNext")) {
            Intent intent = new Intent(this, WaitActivity.class);
            startActivity(intent);
        }
    }
}

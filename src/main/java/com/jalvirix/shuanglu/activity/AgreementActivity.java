/*
 * Shows an agreement text with a checkbox and lets the user continue to IdActivity only once the
 * box is ticked. onCreate reads four trade extras from the launching Intent, binds the views, then
 * fills the text, and onClick forwards those same four extras unchanged. Resource ids are looked
 * up by name through loadResId rather than through generated constants.
 */
package com.jalvirix.shuanglu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvirix.shuanglu.utils.Tools;

/**
 * 双录协议
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener {

    private TextView tips;
    private CheckBox mRegisterCh1;
    private Button mNext;
    private String tradeno,productnumber,productName,createdtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initView because the layout named here holds the views that initView looks
        // up.
        initActivity(getResources().getString(loadResId.getStringId("agreement_title")),
                2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_agreement"));
        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
        initView();
        initData();
    }

    private void initView() {
        tips = (TextView) findViewById(loadResId.getId("content"));
        mRegisterCh1 = (CheckBox) findViewById(loadResId.getId("register_ch1"));
        // The listener reads mNext, which is assigned only after this registration; that works
        // because the callback fires on later check changes, not during setup.
        mRegisterCh1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mNext.setEnabled(true);
                    mNext.setBackgroundResource(loadResId.getDrawableId("user_btn_blue_style"));
                } else {
                    mNext.setEnabled(false);
                    mNext.setBackgroundResource(loadResId.getDrawableId("btn_gray_style"));
                }
            }
        });
        mNext = (Button) findViewById(loadResId.getId("next"));
        findViewById(loadResId.getId("next")).setOnClickListener(this);
    }

    private void initData() {
        // The text is parsed as HTML so that the br tags become line breaks in the TextView.
        tips.setText(Html.fromHtml("中国xx银行国际互联网网站信用卡频道用户注册服务协议 <br>中国xx银行信用卡频道用户（" +
                "以下简称“用户”）是指在中国xx银行信用卡频道中注册，可以享受本网站提供的在线客服、积分兑换、在线申请信用卡、" +
                "申请进度查询等各种信息工具服务的客户。" + "<br>    第一条 用户权利义务<br>    （一）用户同意遵守《中华人民共和国保守国家秘密法》、" +
                "《中华人民共和国计算机信息系统安全保护条例》、《计算机软件保护条例》、《互联网电子公告服务管理规定》、" +
                "《互联网信息服务管理办法》等有关计算机及互联网规定的法律和法规、实施办法。在中国建设银行信用卡频道合理" +
                "地认为用户的行为可能违反上述法律、法规的情况下，中国建设银行信用卡频道有权不事先通知而终止向该用户提供服务。<br>"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == loadResId.getId("next")) {
            // Checked again here because the listener only reacts to changes, so the button's
            // starting enabled state comes from the layout, not from this code.
            if (!mRegisterCh1.isChecked()) {
                Tools.showToast(this, "请同意上述协议！");
            } else {
                // Missing extras were read as null in onCreate and are passed on as null.
                Intent intent = new Intent(this, IdActivity.class);
                intent.putExtra("tradeno", tradeno);
                intent.putExtra("productnumber",productnumber);
                intent.putExtra("productName", productName);
                intent.putExtra("createdtime", createdtime);
                startActivity(intent);
            }
        }
    }
}

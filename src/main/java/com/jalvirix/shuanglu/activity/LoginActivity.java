/*
 * Base activity for the login-related screens, providing shared setup and helpers that subclasses
 * call. initLoginActivity sets the layout and then, through setCommonStyle, creates the
 * LoadManager only when the layout has an activityLayout container. The helpers check input length
 * and request an SMS code while locking the send button for a 60-second countdown. They also pin a
 * footer to the screen bottom when the content is short, and toggle password visibility. A back
 * press first closes a visible progress bar before leaving.
 */
package com.jalvirix.shuanglu.activity;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.LoadManager;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;

/**
 * 登录相关页面的公用方法
 */
public class LoginActivity extends BaseActivity {

    public LoginActivity mAct;
    public String text = "正在登录";

    /**
     * A null text keeps the default in the text field; mAct stores the subclass instance that is
     * passed in.
     */
    public void initLoginActivity(LoginActivity mAct, int noNetId, String text, int layout_xml_id) {
        setContentView(layout_xml_id);
        setCommonStyle();
        this.mAct = mAct;
        if (text != null) {
            this.text = text;
        }
    }

    /**
     * 初始化activity自带一样的属性
     */
    @Override
    public void setCommonStyle(){
        // rl and loadManager belong to the base class. If the layout has no activityLayout,
        // loadManager is not assigned here.
        rl = (RelativeLayout) this.findViewById(loadResId.getId("activityLayout"));
        if (rl != null) {
            loadManager = new LoadManager(this, rl);
            rl.setBackgroundResource(loadResId.getColor("transparent"));
        }
    }
    public void userRegister(View v){

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 公共位数验证，不通过时提示toast
     *
     * @param input_phone true = 位数等于length时不通过；false = 位数不等于length时不通过
     * @return true = 验证通过
     */
    public boolean isEqual(boolean input_phone, String edit_text, int length, String toast) {
        // Example with length 11: when input_phone is true, an 11-character string is rejected and
        // a 10-character one accepted. When it is false, only exactly 11 characters pass. The
        // toast is shown only on rejection.
        if (input_phone) {
            if (edit_text.length() == length) {
                Tools.showToast(this, toast);
                return false;
            } else {
                return true;
            }
        } else {
            if (edit_text.length() != length) {
                Tools.showToast(this, toast);
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Requires the loadManager created in setCommonStyle.
        if (loadManager.isShowingProgressBar()) {
            loadManager.hideProgressBar();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 获取短信验证码
     */
    public void reqIdentifyCode(String phone_number, final Button phone_login_request) {
        // The countdown starts before the request is sent, so the button stays locked for the full
        // minute even if the request fails.
        startTimeCount(phone_login_request);
        String url = StringManager.api_sendsmscode + "?phonenumber=" + phone_number;
        OkHttpUtils mOkHttpUtils = OkHttpUtils.getInstance();
        mOkHttpUtils.get(url, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                int errorcode = json.get("errorcode").getAsInt();
                if (errorcode != 0) {
                    Tools.showToast(getApplicationContext(), "获取验证码失败");
                } else {
                    Tools.showToast(getApplicationContext(), "发送成功，请注意查收。");
                }
            }

            @Override
            public void onFailure(Exception e) {
                Tools.showToast(getApplicationContext(), "获取验证码失败");
            }
        });

    }

    /**
     * 验证码倒数操作
     */
    public void startTimeCount(Button btn) {
        // 60 * 1000 ms in total with a 1000 ms interval gives about one onTick per second.
        TimeCount timeCount = new TimeCount(60 * 1000, 1000, btn);
        timeCount.start();
    }

    /**
     * Each call to startTimeCount creates a new timer over the given button, which stays grey and
     * unclickable while the timer runs.
     */
    public class TimeCount extends CountDownTimer {

        Button timingBtn;

        public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
            super(millisInFuture, countDownInterval);
            this.timingBtn = btn;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timingBtn.setTextColor(Color.parseColor("#999999"));
            timingBtn.setClickable(false);
            // Integer division drops the fraction; for example, 59400 ms left shows "(59)重新获取".
            timingBtn.setText("(" + millisUntilFinished / 1000 + ")重新获取");
        }

        @Override
        public void onFinish() {
            // Restores the label, colour and clickability that onTick changed, allowing a new
            // request.
            timingBtn.setText("重新获取验证码");
            timingBtn.setTextColor(Color.parseColor("#00A0E9"));
            timingBtn.setClickable(true);
        }
    }

    /**
     * 若LinearLayout高度不够,往父布局加一个view
     *
     * @param scro_layout 布局
     * @param footer_view 往activity加的view
     * @param rootView    父布局(rl)
     */
    public void addFooterViewToScro(LinearLayout scro_layout, View footer_view, RelativeLayout rootView) {
        //判断布局高度是否不足,不足的话不让该控件随上拉而上移，而使其固定显示在屏幕最底部
        if (Tools.getMeasureHeight(scro_layout) < Tools.getWindowPx(this).heightPixels) {
            //把控件从布局中移除,改为添加进父布局（RelativeLayout）
            ((RelativeLayout) footer_view.getParent()).removeView(footer_view);
            // The casts need footer_view's old parent and layout params to belong to a
            // RelativeLayout. ALIGN_PARENT_BOTTOM then pins the footer to rootView's bottom edge.
            RelativeLayout.LayoutParams footer_lp = (RelativeLayout.LayoutParams) footer_view.getLayoutParams();
            footer_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootView.addView(footer_view);
        }
    }

    /**
     * 改变edittext的输入框样式
     *
     * @param et          edittext
     * @param iv          imageview
     * @param isShowPsw   boolean
     */
    public void changePsw(EditText et, ImageView iv, boolean isShowPsw) {
        // The cursor position is read before switching and restored afterwards, so toggling the
        // visibility does not move the cursor.
        int index = et.getSelectionStart();
        if (isShowPsw) {
            iv.setImageResource(loadResId.getDrawableId("eye_open"));
            et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            iv.setImageResource(loadResId.getDrawableId("eye_close"));
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        et.postInvalidate();

        et.setSelection(index);
    }
}

/*
 * Drives phone-number login: the user types a number and an SMS code, and the login button posts
 * both to the phone-login API. Success there leads to a signature request, then Connect and
 * LoginEx on the AnyChat SDK. The SDK answers through OnAnyChatConnectMessage and
 * OnAnyChatLoginMessage, which close the progress dialog; on success the latter saves the number,
 * sets isReConnect and opens BusinessListActivity. isReConnect is the shared state that onRestart
 * reads to log out of the SDK when the user comes back. Focus changes and a global-layout listener
 * together collapse the logo while the keyboard is up and restore it when the visible height grows
 * again.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest.permission;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.talvador.playercommunity.common.bitmap.BitmapHelper;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.ErrorMsg;
import com.jalvirix.shuanglu.utils.SPUtil;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.utils.UpdateVersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功    能：登录注册界面
 */
public class UserLoginActivity extends LoginActivity implements View.OnClickListener {
    //是否重新连接
    private boolean isReConnect = false;
    /**
     * 界面控件
     */
    private Button btnSetting, mBtLogin, mBtVerificationCode;
    private RelativeLayout mRlVerificationCode;
    private EditText mEtUserName, mEtVerificationCode;
    private ImageView icon_name, icon_code;
    private View mRootView;
    private LinearLayout llLogo;
    //保存logo初始高度
    private int mLogoHeight;
    //上一次记录的可见区域高度
    private int mVisibleHeight;

    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and before initLoginActivity loads the layout, because a
        // window feature cannot be requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Asks for the storage and phone-state permissions before the layout is built; if the
        // first requested permission is refused, onRequestPermissionsResult closes the activity.
        requestPermission();
        initLoginActivity(this, 2, null, loadResId.getLayoutId("a_my_user_login"));
        mRootView = getWindow().getDecorView();
        // Every layout pass, including those caused by the soft keyboard opening or closing, runs
        // getKeyboardHeight, which compares the visible frame height with the last recorded one.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getKeyboardHeight();
            }
        });
        initView();
        // Runs after initView so the views exist; registering this activity with SetBaseEvent is
        // how the connect and login results reach the OnAnyChat overrides below.
        initSdk();
        //检查版本更新信息
        new UpdateVersionUtil(this).updateVersion();
    }

    /**
     * 初始化SDK
     */
    private void initSdk() {
        // The instance goes into the inherited anyChatSDK field, which getSign, onRestart and the
        // login callback all use.
        anyChatSDK = AnyChatCoreSDK.getInstance(null);
        anyChatSDK.InitSDK(Build.VERSION.SDK_INT, 0);
        anyChatSDK.SetBaseEvent(this);
    }


    /**
     * Runs when the user returns to this screen from an activity it started, such as
     * BusinessListActivity after a login.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is set only after a successful SDK login, so returning from the business list
        // logs out and clears both login flags, letting the next login start fresh.
        if (isReConnect) {
            anyChatSDK.Logout();
            isReConnect = false;
            MyApp.isLogin = false;
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        // IDs, layouts, strings and drawables are resolved by name through loadResId rather than
        // through compiled resource constants.
        btnSetting = (Button) findViewById(loadResId.getId("user_set"));
        icon_name = (ImageView) findViewById(loadResId.getId("icon_phone"));
        icon_code = (ImageView) findViewById(loadResId.getId("icon_code"));
        llLogo = (LinearLayout) findViewById(loadResId.getId("ll_logo"));

        mEtUserName = (EditText) findViewById(loadResId.getId("et_user_name"));
        // Prefills the number that OnAnyChatLoginMessage saved after the last successful login.
        String login_user_name = SPUtil.get(this, "login_user_name");
        mEtUserName.setText(login_user_name);
        mRlVerificationCode = (RelativeLayout) findViewById(loadResId.getId("rl_verification_code"));
        mEtVerificationCode = (EditText) findViewById(loadResId.getId("et_verification_code"));
        mBtVerificationCode = (Button) findViewById(loadResId.getId("bt_verification_code"));

        mEtUserName.setHint(loadResId.getStringId("input_user_phone"));
        mEtUserName.setInputType(InputType.TYPE_CLASS_PHONE);
        // Caps the number at 11 characters, the length at which loginChange turns the login button
        // white.
        mEtUserName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        mRlVerificationCode.setVisibility(View.VISIBLE);


        mBtLogin = (Button) findViewById(loadResId.getId("bt_login"));

        mBtLogin.setOnClickListener(this);
        mBtVerificationCode.setOnClickListener(this);
        findViewById(loadResId.getId("iv_login_user_name_clear")).setOnClickListener(this);
        btnSetting.setOnClickListener(this);


        mEtUserName.setOnFocusChangeListener(focusChangeListener);
        mEtVerificationCode.setOnFocusChangeListener(focusChangeListener);

        mEtUserName.addTextChangedListener(textWatcher);
        mEtVerificationCode.addTextChangedListener(textWatcher);

        // Sets the initial button color for the prefilled number, because the watchers were
        // attached after setText and fire only on later edits.
        loginChange();

    }


    /**
     * 监听EditText
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-checked on every edit in either field, since both share this watcher.
            loginChange();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void loginChange() {
        // Example: 11 digits with a 5-digit code leave the button gray; the sixth code digit turns
        // it white. Only the color changes; the button stays clickable and onClick does its own
        // checks.
        if (mEtUserName.getText().length() >= 11
                && mEtVerificationCode.getText().length() >= 6) {
            mBtLogin.setTextColor(Color.WHITE);
        } else {
            mBtLogin.setTextColor(Color.GRAY);
        }
    }

    /**
     * 监听EditText焦点改变，更改左侧图片
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @SuppressLint("NewApi")
        public void onFocusChange(View v, boolean hasFocus) {
            // Any other view is treated as the code field; only these two fields register this
            // listener.
            if (v == mEtUserName) {
                if (hasFocus) {
                    icon_name.setImageResource(loadResId.getDrawableId("user_name_light"));
                } else {
                    icon_name.setImageResource(loadResId.getDrawableId("user_name"));
                }
            } else {
                if (hasFocus) {
                    icon_code.setImageResource(loadResId.getDrawableId("user_ico_light"));
                } else {
                    icon_code.setImageResource(loadResId.getDrawableId("user_ico"));
                }
            }
            if (hasFocus) {
                // The height reads zero once the logo has collapsed, so moving focus between the
                // two fields neither overwrites the saved height nor animates again.
                if (llLogo.getHeight() != 0) {
                    mLogoHeight = llLogo.getHeight();
                    performAnimate(llLogo, mLogoHeight, 0);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The IDs are resolved at run time, so the branches below compare with if/else rather than
        // a switch on constants.
        int bt_verification_code = loadResId.getId("bt_verification_code");
        int bt_login = loadResId.getId("bt_login");
        int iv_login_user_name_clear = loadResId.getId("iv_login_user_name_clear");
        int user_set = loadResId.getId("user_set");


        if (id == bt_verification_code) {
            String phone_number = mEtUserName.getText().toString();
            // The && chain stops at the first check that fails, so later checks and the code
            // request are skipped.
            if (isEqual(true, phone_number, 0, "请输入手机号") && isEqual(false, phone_number, 11, "请输入正确手机号")) {
                reqIdentifyCode(phone_number, mBtVerificationCode);
            }
        } else if (id == bt_login) {
            final String account = mEtUserName.getText().toString();
            String identify_code = mEtVerificationCode.getText().toString();
            if (isEqual(true, account, 0, "请输入手机号") && isEqual(false, account, 11, "请输入正确手机号") && isEqual(true, identify_code, 0, "验证码不能空") && isEqual(false, identify_code, 6, "请输入正确验证码")) {
                // This dialog is dismissed on every failure path in loginByPhone and getSign, or
                // else by OnAnyChatLoginMessage.
                loadManager.startProgress("正在登录...");
                loginByPhone(account, identify_code);
            }
        } else if (id == iv_login_user_name_clear) {
            // Clearing the text also triggers the watcher, which turns the login button gray.
            mEtUserName.setText("");
        } else if (id == user_set) {
            Intent intent = new Intent(this, UserConfigActivity.class);
            startActivity(intent);
        }
    }


    /**
     * 手机号登录
     *
     * @param phonenumber
     * @param smscode
     */
    private void loginByPhone(final String phonenumber, String smscode) {
        OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        String url = StringManager.api_phoneLogin;
        // A LinkedHashMap keeps the parameters in insertion order when iterated.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("logintype", "0");// 登录类型，0：手机号登录
        params.put("phonenumber", phonenumber);
        params.put("smscode", smscode);
        okHttpUtils.post(url, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                // On errorcode 0 the dialog stays up, and the phone number becomes the user id for
                // the signature request.
                int errorCode = json.get("errorcode").getAsInt();
                if (errorCode == 0) {
                    getSign(phonenumber, StringManager.appGuID);
                } else {
                    if (null != loadManager) {
                        loadManager.dismissProgress();
                    }
                    Tools.showToast(getApplicationContext(), "" + json.get("msg").getAsString());
                }
            }

            // Network or parsing failures end up here rather than in onSuccess.
            @Override
            public void onFailure(Exception e) {
                if (null != loadManager) {
                    loadManager.dismissProgress();
                }
                Tools.showToast(getApplicationContext(), "登录失败");
            }
        });

    }


    /**
     * 获取认证并登录AnyChatPlatformServer视频通话服务器
     *
     * @param struserid //用户id
     * @param appid
     */
    private void getSign(final String struserid, String appid) {
        OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();
        String url = StringManager.api_getSign;
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("struserid", struserid);
        params.put("appid", appid);
        okHttpUtils.post(url, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                int errorCode = json.get("errorcode").getAsInt();
                if (errorCode == 0) {
                    // The server's timestamp and sigStr are passed unchanged to LoginEx.
                    int timestamp = json.get("timestamp").getAsInt();
                    String sigStr = json.get("sigStr").getAsString();

                    AnyChatCoreSDK.SetSDKOptionString(300, StringManager.appGuID);
                    //连接
                    int bConnectFlag = anyChatSDK.Connect(StringManager.ANYCHAT_IP, StringManager.ANYCHAT_PORT);
                    // A non-zero Connect return is an error code that ErrorMsg turns into text;
                    // zero goes on to LoginEx at once, without waiting for the connect callback.
                    if (bConnectFlag != 0) {
                        loadManager.dismissProgress();
                        Tools.showToast(getApplicationContext(), ErrorMsg.getErrorMsg(bConnectFlag));
                    } else {
                        //登录认证平台
                        int bLoginFlag = anyChatSDK.LoginEx(struserid, -1, struserid, StringManager.appGuID, timestamp, sigStr, "");
                        if (bLoginFlag != 0) {
                            loadManager.dismissProgress();
                            Tools.showToast(getApplicationContext(), ErrorMsg.getErrorMsg(bLoginFlag));
                        }
                    }
                } else {
                    if (null != loadManager) {
                        loadManager.dismissProgress();
                    }
                    Tools.showToast(getApplicationContext(), "获取签名失败");
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (null != loadManager) {
                    loadManager.dismissProgress();
                }
                Tools.showToast(getApplicationContext(), "获取签名失败");
            }
        }, true);

    }

    /*********************************************************************************************************************************************************************************
     * 重写anyChatSDK回调
     *********************************************************************************************************************************************************************************/
    /*
     *
     * 连接到服务器回调
     */
    public void OnAnyChatConnectMessage(boolean bSuccess) {
        super.OnAnyChatConnectMessage(bSuccess);
        // Only failure needs handling here, because getSign has already issued LoginEx after a
        // successful Connect.
        if (!bSuccess) {
            if (null != loadManager) {
                loadManager.dismissProgress();
            }
            Tools.showToast(getApplicationContext(), "连接失败，请检查网络。");
        }
    }

    /*
     * 登录服务器回调
     */
    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        // The dialog is closed before the result is checked, so it ends on both success and
        // failure.
        super.OnAnyChatLoginMessage(dwUserId, dwErrorCode);
        if (null != loadManager) {
            loadManager.dismissProgress();
        }
        // While isReConnect is set, later login callbacks only dismiss the dialog, so the business
        // list cannot be opened twice before onRestart clears the flag.
        if (dwErrorCode == 0 && !isReConnect) {
            SPUtil.save(this, "login_user_name", mEtUserName.getText().toString());
            //返回登录界面时需注销的标记
            isReConnect = true;
            Intent intent = new Intent(this, BusinessListActivity.class);
            startActivity(intent);

            // The code is cleared so that returning here needs a fresh code, while the saved
            // number stays in the field.
            mEtVerificationCode.setText("");
        } else if (dwErrorCode != 0 && !isReConnect) {
            Tools.showToast(this, "" + ErrorMsg.getErrorMsg(dwErrorCode));
            // Logs out after a refused login so that the next attempt begins from a logged-out
            // state.
            anyChatSDK.Logout();
        }
    }


    /**
     * 方法描述：根据可见区域高度变化判断键盘收起，恢复logo
     */
    private void getKeyboardHeight() {
        Rect r = new Rect();
        /**
         * decorView是window中的最顶层view，可以从window中通过getDecorView获取到decorView。
         * 通过decorView获取到程序显示的区域，包括标题栏，但不包括状态栏。
         */
        mRootView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.height();
        // The first layout records the baseline height; every later change is compared against the
        // last recorded height.
        if (mVisibleHeight == 0) {
            mVisibleHeight = visibleHeight;
        } else if (mVisibleHeight != visibleHeight) {
            // A growth larger than the logo height counts as the keyboard closing. Example: with a
            // 300-pixel logo, a visible height going from 1000 to 1700 restores the logo; a
            // shrink, or a growth of 200, only updates the record.
            if ((visibleHeight - mVisibleHeight) > mLogoHeight) {
                performAnimate(llLogo, 0, mLogoHeight);
                // Clearing focus lets the next tap in either field fire the focus listener again
                // and collapse the logo.
                mEtUserName.clearFocus();
                mEtVerificationCode.clearFocus();
            }
            mVisibleHeight = visibleHeight;
        }
    }

    /**
     * 方法描述：界面布局动画
     *
     * @param target
     * @param start
     * @param end
     */
    private void performAnimate(final View target, final int start, final int end) {
        // Counts from 1 to 100 over 300 ms, and each step sets the height to start + (end - start)
        // * value / 100. Example: start 300, end 0 and value 50 give 150; the first frame is
        // already 1% along.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // 持有一个IntEvaluator对象，方便下面估值的时候使用
            private IntEvaluator mEvaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // 获得当前动画的进度值，整型，1-100之间
                int currentValue = (Integer) animator.getAnimatedValue();
                // 计算当前进度占整个动画过程的比例，浮点型，0-1之间
                float fraction = currentValue / 100f;
                // 按比例线性计算当前高度
                target.getLayoutParams().height = mEvaluator.evaluate(fraction, start, end);
                // Changing the layout params alone does not resize the view; requestLayout makes
                // the new height take effect.
                target.requestLayout();
            }
        });
        valueAnimator.setDuration(300).start();
    }

    /*
     * 6.0以后的版本需要向用户申请权限
     */
    private void requestPermission() {
        // Runtime permission requests apply only above API 22; older versions grant permissions at
        // install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Both permissions go in one request (code 2): a second request made while the first
            // is open is answered at once with empty results.
            List<String> missing = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission.READ_PHONE_STATE);
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Request code 1 is handled the same as 2, the code used in requestPermission.
        switch (requestCode) {
            case 1:
            case 2:
                // Only the first result decides. A grant of the first listed permission
                // initializes BitmapHelper; anything else, including an empty result, shows a
                // toast and closes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BitmapHelper.init(getApplicationContext());
                } else {
                    Tools.showToast(this, "请手动打开权限");
                    finish();
                }
                break;
        }
    }
}

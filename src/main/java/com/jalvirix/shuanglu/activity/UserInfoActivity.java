/*
 * Collects and checks a customer's ID-card details for a trade, submits them, and then moves on to
 * AlternativeActivity. onCreate asks for audio permissions, reads the trade and card data from the
 * launching Intent, binds the views and prefills them from two "json#uri" strings that carry the
 * card's front and back. The text watcher and the date picker call judgeNextStep, which enables
 * the next button only while all seven fields hold text. Pressing that button runs the field
 * checks in order and posts the values to StringManager.api_getAddIDCardInfo. When the reply's
 * errorcode is 0, it starts AlternativeActivity with the trade extras.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import athird.picker.PickerAlertDialog;
import athird.picker.wheelview.ScreenInfo;
import athird.picker.wheelview.WheelMain;

import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.ImageUtils;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.wiget.BarChoosesSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.talravan.android.lib.basic.BasicConf;
import net.talravan.android.lib.basic.tool.UtilImage;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sex picker currently on screen, or null. disposeMoreActions replaces it, and its own button
     * listener clears it.
     */
    private BarChoosesSelector mMenuWindow;
    private EditText mNameEdt, mIdEdt, mAddressEdt,mEtnational;
    /**
     * Sex, birth date and expiry date are filled by pickers rather than typed, so none of them has
     * the text watcher. The sex view's tag holds the code that is sent.
     */
    private TextView mSexEdt,mBirthEdt,mValidEdt;
    private ImageView mFrontView, mOppositeView;
    private Button nextBtn;
    /**
     * Trade data from the launching Intent. tradeno is sent with the form, and these four values
     * are passed on to AlternativeActivity.
     */
    private String tradeno;
    private String productnumber;
    private String productName;
    private String createdtime;
    /**
     * Front and back card data as "<json>#<image uri>", read only by initData to prefill the form.
     */
    private String frontInfo;
    private String oppoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set. The answer arrives later in onRequestPermissionsResult,
        // which may finish this activity.
        requestPermission();
        initActivity(getResources().getString(loadResId.getStringId("user_info")), 2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_user"));

        Intent intent = getIntent();
        tradeno = intent.getStringExtra("tradeno");
        productnumber = intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");
        frontInfo = intent.getStringExtra("frontInfo");
        oppoInfo = intent.getStringExtra("oppoInfo");

        // initView must come first. The setText calls in initData fire the watcher, which reads
        // every field, so all views have to be bound by then.
        initView();
        initData();
    }

    private void initView(){
        nextBtn = (Button) findViewById(loadResId.getId("userNext"));

        mFrontView = (ImageView) findViewById(loadResId.getId("frontView"));
        mOppositeView = (ImageView) findViewById(loadResId.getId("oppositeView"));

        mNameEdt = (EditText) findViewById(loadResId.getId("nameEdt"));
        mNameEdt.addTextChangedListener(watcher);

        mIdEdt = (EditText) findViewById(loadResId.getId("idEdt"));
        mIdEdt.addTextChangedListener(watcher);

        mSexEdt = (TextView) findViewById(loadResId.getId("sexEdt"));
        // "0" is the default sex code and stays the sent value until the picker or initData sets
        // "1" for "女".
        mSexEdt.setTag("0");

        mBirthEdt=(TextView) findViewById(loadResId.getId("birthEdt"));
        mValidEdt=(TextView) findViewById(loadResId.getId("validEdt"));
        mEtnational = (EditText)findViewById(loadResId.getId("et_national"));
        mEtnational.addTextChangedListener(watcher);
        mAddressEdt = (EditText) findViewById(loadResId.getId("addressEdt"));
        mAddressEdt.addTextChangedListener(watcher);

        nextBtn.setOnClickListener(this);
        // The ids are looked up again to attach listeners, and onClick tells the three pickers
        // apart by these same ids.
        findViewById(loadResId.getId("sexEdt")).setOnClickListener(this);
        findViewById(loadResId.getId("birthEdt")).setOnClickListener(this);
        findViewById(loadResId.getId("validEdt")).setOnClickListener(this);


    }

    private void initData() {
        // frontInfo is expected as "<json>#<image uri>". With fewer than two parts the front is
        // skipped, and the oppoInfo block and judgeNextStep still run.
        if(!TextUtils.isEmpty(frontInfo) && frontInfo.split("#").length >= 2){
            String[] sfrontInfo = frontInfo.split("#");

            String infoStr = sfrontInfo[0];
            // Only the first map of the parsed list is used. An empty list leaves the text fields
            // as they are, but the image below is still loaded.
            ArrayList<Map<String, String>> frontInfoList = StringManager.getListMapByJson(infoStr);
            if(frontInfoList.size()>0){
                String name = frontInfoList.get(0).get("name");
                // The literal text "null" counts as missing, so a JSON null that arrives as the
                // string "null" is not shown.
                if(!TextUtils.isEmpty(name)&&!"null".equals(name)){
                    mNameEdt.setText(name);
                }

                String idCardNo = frontInfoList.get(0).get("idCardNo");
                if(!TextUtils.isEmpty(idCardNo)&&!"null".equals(idCardNo)){
                    mIdEdt.setText(idCardNo);
                }

                // Any sex value other than "男" or "女" leaves the default text and tag "0" in
                // place.
                if("男".equals(frontInfoList.get(0).get("sex"))){
                    mSexEdt.setText("男");
                    mSexEdt.setTag("0");
                }else if("女".equals(frontInfoList.get(0).get("sex"))){
                    mSexEdt.setText("女");
                    mSexEdt.setTag("1");
                }

                String birth = frontInfoList.get(0).get("birth");
                if(!TextUtils.isEmpty(birth)&&!"null".equals(birth)){
                    try {
                        // Turns "yyyyMMdd" into "yyyy-MM-dd": "19900101" becomes "1990-0101", then
                        // "1990-01-01". A value too short for either insert, such as "19900",
                        // throws, and the raw value is shown.
                        StringBuilder sb = new StringBuilder(birth);
                        sb.insert(4, "-");
                        sb.insert(7, "-");
                        mBirthEdt.setText(sb);
                    } catch (Exception e) {
                        mBirthEdt.setText(birth);
                    }
                }

                String address = frontInfoList.get(0).get("address");
                if(!TextUtils.isEmpty(address)&&!"null".equals(address)){
                    mAddressEdt.setText(address);
                }

                String nation = frontInfoList.get(0).get("nation");
                if(!TextUtils.isEmpty(nation)&&!"null".equals(nation)){
                    mEtnational.setText(nation);
                }

            }

            // The string is split on every "#", so only the text between the first and second "#"
            // is taken as the uri. It is resolved to a file path and decoded scaled to BasicConf's
            // upload size. The image is set only when decoding yields a bitmap, and the decode
            // runs a second time for setImageBitmap.
            if(UtilImage.imgPathToBitmap(ImageUtils.getPath(this, Uri.parse(sfrontInfo[1])), BasicConf.net_imgUploadWidth, BasicConf.net_imgUploadHeight, false, null)!= null){
                mFrontView.setImageBitmap(UtilImage.imgPathToBitmap(ImageUtils.getPath(this, Uri.parse(sfrontInfo[1])), BasicConf.net_imgUploadWidth, BasicConf.net_imgUploadHeight, false, null));
            }
        }

        if(!TextUtils.isEmpty(oppoInfo) && oppoInfo.split("#").length >= 2){
            String[] soppoInfo = oppoInfo.split("#");

            String infoStr = soppoInfo[0];
            ArrayList<Map<String, String>> oppoInfoList = StringManager.getListMapByJson(infoStr);
            if(oppoInfoList.size()>0){
                String expiryDate = oppoInfoList.get(0).get("expiryDate");
                if(!TextUtils.isEmpty(expiryDate)&&!"null".equals(expiryDate)){
                    try {
                        // Same yyyyMMdd to yyyy-MM-dd reformatting as the birth date, with the raw
                        // value kept if an insert throws.
                        StringBuilder sb = new StringBuilder(expiryDate);
                        sb.insert(4, "-");
                        sb.insert(7, "-");
                        mValidEdt.setText(sb);
                    } catch (Exception e) {
                        mValidEdt.setText(expiryDate);
                    }
                }
            }

            if(UtilImage.imgPathToBitmap(ImageUtils.getPath(this, Uri.parse(soppoInfo[1])),BasicConf.net_imgUploadWidth,BasicConf.net_imgUploadHeight,false,null)!=null){
                mOppositeView.setImageBitmap(UtilImage.imgPathToBitmap(ImageUtils.getPath(this, Uri.parse(soppoInfo[1])),BasicConf.net_imgUploadWidth,BasicConf.net_imgUploadHeight,false,null));
            }
        }
        // Runs even when neither string was usable, so the next button starts in the right enabled
        // state.
        judgeNextStep();
    }




    @Override
    public void onClick(View v) {
        if (v.getId() == loadResId.getId("sexEdt")) {
            disposeMoreActions();
        }else if(v.getId()==loadResId.getId("birthEdt")){
            // WheelMain's year range is static state read when changeDateNew builds its WheelMain,
            // so it has to be set before that call. Birth dates span 1900 to the current year.
            WheelMain.setSTART_YEAR(1900);
            Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            WheelMain.setEND_YEAR(calendar.get(Calendar.YEAR));
            changeDateNew(mBirthEdt);
        }else if(v.getId()==loadResId.getId("validEdt")){
            Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Expiry dates span from the current year Y to Y+30.
            WheelMain.setSTART_YEAR(calendar.get(Calendar.YEAR));
            WheelMain.setEND_YEAR(calendar.get(Calendar.YEAR)+30);
            changeDateNew(mValidEdt);
        }else if (v.getId() == loadResId.getId("userNext")) {
            // The texts are read without trimming, so a name made only of spaces passes the
            // non-empty check.
            String mNameEdtstr = mNameEdt.getText().toString();
            String mIdEdtstr = mIdEdt.getText().toString();
            String mSexEdtstr = mSexEdt.getText().toString();
            String mBirthEdtstr = mBirthEdt.getText().toString();
            String mEtnationalstr = mEtnational.getText().toString();
            String mAddressEdtstr = mAddressEdt.getText().toString();
            String mValidEdtstr = mValidEdt.getText().toString();

            // Checks run in this order, and the first failure shows its toast and stops.
            // isEqual(true, s, 0, msg) passes when s is non-empty. isInvalidIdNumber
            // returns true for an invalid ID number, hence the negation.
            if(isEqual(true,mNameEdtstr, 0, "请输入姓名")){
                if(!isInvalidIdNumber(mIdEdtstr)){
                    if(isEqual(true,mSexEdtstr, 0, "请输入性别")){
                        if(isEqual(true,mBirthEdtstr, 0, "请输入出生日期")){
                            if(isEqual(true,mValidEdtstr, 0, "请输入有效期")){
                                if(isEqual(true,mEtnationalstr, 0, "请输入民族")){
                                    if(isEqual(true,mAddressEdtstr, 0, "请输入地址")){

                                        // The map keeps insertion order. usersex is the tag code
                                        // ("0" or "1") and not the shown text. The dates go out in
                                        // the form the pickers or initData left them.
                                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                                        map.put("tradeno", tradeno);
                                        map.put("username", mNameEdtstr);
                                        map.put("usersex", mSexEdt.getTag().toString());
                                        map.put("idcardaddress", mAddressEdtstr);
                                        map.put("idcardnum", mIdEdtstr);
                                        map.put("idcardbirth", mBirthEdtstr);
                                        map.put("idcardinvaildtime", mValidEdtstr);
                                        map.put("idcardnation", mEtnationalstr);
                                        // loadManager may be null, so every use is guarded. Both
                                        // callbacks dismiss the progress before acting on the
                                        // result.
                                        if(loadManager!=null){
                                            loadManager.startProgress("正在加载...");
                                        }
                                        OkHttpUtils.getInstance().post(StringManager.api_getAddIDCardInfo,map,  new OkHttpUtils.BaseCallback<JsonObject>() {

                                            @Override
                                            public void onSuccess(JsonObject json) {
                                                if(loadManager!=null){
                                                    loadManager.dismissProgress();
                                                }
                                                // On errorcode 0 this activity is not finished, so
                                                // it stays on the back stack under
                                                // AlternativeActivity. Any other code shows the
                                                // reply's msg text.
                                                if(json.get("errorcode").getAsInt()==0){

                                                    Intent intent = new Intent(UserInfoActivity.this, AlternativeActivity.class);
                                                    intent.putExtra("tradeno", tradeno);
                                                    intent.putExtra("productnumber", productnumber);
                                                    intent.putExtra("productName", productName);
                                                    intent.putExtra("createdtime", createdtime);
                                                    startActivity(intent);
                                                }else{
                                                    Tools.showToast(getApplicationContext(), json.get("msg").getAsString());
                                                }
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                                if(loadManager!=null){
                                                    loadManager.dismissProgress();
                                                }
                                                Tools.showToast(getApplicationContext(), "更新身份信息失败");
                                            }

                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Created with the field initializers, before onCreate runs, so it already exists when
     * initView attaches it to the four editable fields. After every edit it rechecks the button.
     */
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            judgeNextStep();
        }
    };


    /**
     * Checks only that each of the seven fields is non-empty; format checks wait for the click.
     * The drawable swap keeps the button's look in step with its enabled state.
     */
    private void judgeNextStep() {
        String mNameEdtstr = mNameEdt.getText().toString();
        String mIdEdtstr = mIdEdt.getText().toString();
        String mSexEdtstr = mSexEdt.getText().toString();
        String mBirthEdtstr = mBirthEdt.getText().toString();
        String mEtnationalstr = mEtnational.getText().toString();
        String mAddressEdtstr = mAddressEdt.getText().toString();
        String mValidEdtstr = mValidEdt.getText().toString();

        if (mNameEdtstr.length() != 0 && mIdEdtstr.length() != 0 && mSexEdtstr.length() != 0 && mBirthEdtstr.length() != 0
                && mEtnationalstr.length() != 0 && mValidEdtstr.length() != 0&& mAddressEdtstr.length() != 0) {
            nextBtn.setEnabled(true);
            nextBtn.setBackgroundResource(loadResId.getDrawableId("user_btn_blue_style"));
        } else {
            nextBtn.setEnabled(false);
            nextBtn.setBackgroundResource(loadResId.getDrawableId("btn_gray_style"));
        }
    }



    /**
     * Returns true when the number is invalid (after showing a toast) and false when it is valid.
     * An 18-character number needs a non-zero first digit, five more digits, and a year starting
     * 18, 19, 2x or 3x. Then come two year digits, a month 01–12, a day (00 rejected), three
     * digits, and a final digit or X/x. A 15-character number uses a two-digit year and ends in
     * three digits. Any other length fails on length alone.
     */
    private boolean isInvalidIdNumber(String edit_text){

        if (edit_text.length() == 18) {
            //^[1-9]\d{5}(18|19|([23]\d))\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\d{3}[0-9Xx]$
            if (edit_text.matches("^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$")) {
                return false;
            }else{
                Tools.showToast(this, "身份证号码格式不对");
                return true;
            }
        }else if(edit_text.length() ==15){
            //^[1-9]\d{5}\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\d{3}$
            if (edit_text.matches("^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$")) {
                return false;
            }else{
                Tools.showToast(this, "身份证号码格式不对");
                return true;
            }
        }else{
            // Covers empty input as well, since its length is 0.
            Tools.showToast(this, "身份证号码长度不对");
            return true;
        }

    }




    /**
     * 选择性别
     */
    private void disposeMoreActions() {
        // Dismisses any open picker first, so only one is ever shown.
        if (null != mMenuWindow) {
            mMenuWindow.dismiss();
            mMenuWindow = null;
        }

        ArrayList<String> arr = new ArrayList<String>();
        arr.add("男");
        arr.add("女");
        // Any click closes and forgets the picker. Only a Button whose text is "男" or "女" changes
        // the field's text and tag.
        mMenuWindow = new BarChoosesSelector(this, "选择性别", arr, new View.OnClickListener() {
            public void onClick(View v) {
                mMenuWindow.dismiss();
                mMenuWindow = null;
                if (v instanceof Button) {
                    Button button = (Button) v;
                    String txt = button.getText().toString();
                    if ("男".equals(txt)) {
                        mSexEdt.setText("男");
                        mSexEdt.setTag("0");
                    } else if ("女".equals(txt)) {
                        mSexEdt.setText("女");
                        mSexEdt.setTag("1");
                    }
                }
            }
        });
        // Shown at the bottom centre, with nextBtn as the parent view.
        mMenuWindow.showAtLocation(nextBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /**
     * Opens a wheel date picker and, on save, writes the chosen date into tv as yyyy-MM-dd. The
     * year range must already be set on WheelMain by the caller.
     */
    public void changeDateNew(final TextView tv) {

        View timepickerview;

        LayoutInflater inflater = LayoutInflater.from(this);
        timepickerview = inflater.inflate(loadResId.getLayoutId("timepicker"), null);
        ScreenInfo screenInfo = new ScreenInfo(this);
        final WheelMain wheelMain = new WheelMain(this, timepickerview, true);
        wheelMain.screenheight = screenInfo.getHeight();
        Calendar calendar = Calendar.getInstance();
        // The wheel starts one hour (3,600,000 ms) ahead of now, so late in the evening it opens
        // on the next day.
        calendar.setTime(new Date(System.currentTimeMillis() + 3600000));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        wheelMain.initDateTimePicker(year, month, day);
        PickerAlertDialog builder = new PickerAlertDialog(this).builder()
                .setTitle("选择时间")
                .setView(timepickerview)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }

                });
        builder.setPositiveButton("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTime's text is parsed as "yyyy-MM-dd HH:mm". If it doesn't match, parse
                // throws, the stack trace is printed and tv keeps its old text.
                String stime = wheelMain.getTime();

                //将字符串转为时间日期
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date date = simpleDateFormat.parse(stime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0, so January's 0 becomes 1 and is padded to
                    // "01".
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    tv.setText(year + "-" + getNewStr(month) + "-" + getNewStr(day));
                    // tv has no text watcher, so the button state is rechecked here by hand.
                    judgeNextStep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();

    }

    /**
     * Pads to two digits: 7 gives "07", and 12 stays "12".
     */
    public String getNewStr(int i) {
        if (i < 10) {
            return "0" + i;
        } else {
            return i + "";
        }
    }

    /**
     * With type true, the check fails when the text length equals length; it is called with 0 as a
     * non-empty test. With type false, it fails when the length differs. On failure it shows msg
     * and returns false.
     */
    public boolean isEqual(boolean type, String edit_text, int length, String msg) {

        boolean equal;
        if (type) {
            if (edit_text.length() == length) {
                Tools.showToast(this, msg);
                equal = false;
            } else {
                equal = true;
            }
        } else {
            if (edit_text.length() != length) {
                Tools.showToast(this, msg);
                equal = false;
            } else {
                equal = true;
            }
        }
        return equal;
    }

    private void requestPermission(){
        //android 6.0以后，需要在代码中动态申请相应的权限
        //判断当前的版本
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
                // Both permissions are requested together, with request code 1, whenever
                // RECORD_AUDIO is missing.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS},1);
            }
        }
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, @NonNull  int[] grantResults) {
        // Only the first result, RECORD_AUDIO's, is checked, and the request code is not looked
        // at. An empty result array, as when the request is interrupted, also counts as denied and
        // closes the activity.
        if(grantResults.length <=0||grantResults[0]!=PackageManager.PERMISSION_GRANTED){
            Tools.showToast(this,"请手动打开权限");
            finish();
        }
    }

}

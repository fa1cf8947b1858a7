/*
 * Collects photos of both sides of an identity card, uploads them one after the other, and hands
 * the results on to UserInfoActivity. The trade number and product details arrive as extras and
 * are passed on unchanged. Tapping either image opens a camera-or-album chooser, and isFront
 * records which side the returned picture fills. The next button is enabled once both URIs are
 * set. Pressing next uploads the front first; only the front's success callback starts the back
 * upload, and the back's success opens the next screen.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.utils.ImageUtils;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.utils.Tools;
import com.jalvirix.shuanglu.wiget.BarChoosesSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IdActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout frontBtn,oppositeBtn;
    private ImageView frontImageView,oppoImageView;
    private Button nextBtn;

    /**
     * These hold the server values from the two uploads. Each is filled only by a successful
     * upload callback.
     */
    private String frontPhotoUrl="",oppoPhotoUrl="";
    private String tradeno,productnumber,productName,createdtime; //交易流水号
    private BarChoosesSelector mMenuWindow;
    /**
     * Set before the chooser opens and read in imgShow when the picture comes back, so it decides
     * which side a result is stored as.
     */
    private boolean isFront=true;
    private Uri frontPhotoUri=null,oppoPhotoUri=null;


    private static final int CAMERA_OK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(getResources().getString(loadResId.getStringId("id_title")), 2, 0, loadResId.getLayoutId("c_view_bar_title"), loadResId.getLayoutId("activity_id"));
        // Extras are read first so the upload parameters are ready. The permission request is
        // asynchronous and does not hold up initView.
        initData();
        requestPermission();
        initView();
    }




    private void initView() {

        frontBtn = (RelativeLayout) findViewById(loadResId.getId("frontView"));
        oppositeBtn = (RelativeLayout) findViewById(loadResId.getId("oppositeView"));
        frontImageView = (ImageView) findViewById(loadResId.getId("frontImage"));
        oppoImageView = (ImageView) findViewById(loadResId.getId("oppositeImage"));
        nextBtn = (Button) findViewById(loadResId.getId("idNext"));

        frontBtn.setOnClickListener(this);
        oppositeBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        frontImageView.setOnClickListener(this);
        oppoImageView.setOnClickListener(this);

    }

    private void initData(){

        Intent intent=getIntent();
        tradeno=intent.getStringExtra("tradeno");
        productnumber=intent.getStringExtra("productnumber");
        productName = intent.getStringExtra("productName");
        createdtime = intent.getStringExtra("createdtime");

    }

    /**
     * 动态授予照相机权限
     */
    private void requestPermission() {
        // Runtime permissions apply from API 23, the first level above LOLLIPOP_MR1; older
        // versions hold the camera permission from install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//6.0及以上版本
            int cameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}
                        , CAMERA_OK);
            }
        }
    }
    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_OK: //相机权限申请回调
                // An empty grantResults array counts as a denial as well, and a denial closes the
                // screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意
                } else {//拒绝
                    Tools.showToast(this, "请手动打开摄像头权限");
                    finish();
                }
                break;
        }

    }



    @Override
    public void onClick(View v) {

           if (v.getId()==loadResId.getId("idNext")){
            // The progress indicator stays up across both uploads. It is dismissed only when the
            // back upload succeeds or either upload fails.
            loadManager.startProgress("正在上传身份证,请稍等...");
            //上传图片文件流到服务器
               uploadFile(ImageUtils.getPath(this,frontPhotoUri),"front");
        }else if(v.getId()==loadResId.getId("frontImage")){
            isFront = true;
               // Both images share this chooser; only isFront differs, and it must be set before
               // the chooser opens.
               disposeMoreActions();
        }else if(v.getId()==loadResId.getId("oppositeImage")){
               isFront = false;
               disposeMoreActions();
        }
    }
    private void disposeMoreActions() {
        // Any chooser still open is dismissed first, so two popups are never stacked.
        if (this.mMenuWindow != null) {
            this.mMenuWindow.dismiss();
            this.mMenuWindow = null;
        }
        ArrayList<String> arr = new ArrayList<String>();
        arr.add("相机");
        arr.add("相册");
        this.mMenuWindow = new BarChoosesSelector(this, "选择图片", arr,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IdActivity.this.mMenuWindow.dismiss();
                        IdActivity.this.mMenuWindow = null;
                        // The chosen action is recognised by the button's text, so these labels
                        // must stay identical to the ones added to arr. Both branches clear
                        // ImageUtils.cropImageUri before opening the picker.
                        if (v instanceof Button) {
                            String txt = ((Button) v).getText().toString();
                            if ("相机".equals(txt)) {
                                ImageUtils.cropImageUri = null;
                                ImageUtils.openCameraImage(IdActivity.this);
                            } else if ("相册".equals(txt)) {
                                ImageUtils.cropImageUri = null;
                                ImageUtils.openLocalImage(IdActivity.this);
                            }
                        }
                    }
                });
        this.mMenuWindow.showAtLocation(nextBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the camera or album returns here, leaving any picture already chosen for
        // that side in place.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 5001: //相机拍照

                // The camera result is taken from the URI that ImageUtils kept in
                // imageUriFromCamera, not from the returned intent.
                if (ImageUtils.imageUriFromCamera != null) {
                    imgShow(ImageUtils.imageUriFromCamera);
                }
                break;
            case 5002: //相册选择

                // An album result without a data URI is ignored, so the side keeps its earlier
                // picture.
                if (data == null || data.getData() == null) {
                    return;
                }
                imgShow(data.getData());
                break;
            default:
                break;
        }
    }

    private void imgShow(Uri imgUri) {


        if (imgUri != null) {
            if(isFront){
                frontPhotoUri= imgUri;
                frontImageView.setImageBitmap(ImageUtils.getBitmapFromUri(this, imgUri));
            }else {
                oppoPhotoUri = imgUri;
                oppoImageView.setImageBitmap(ImageUtils.getBitmapFromUri(this, imgUri));
            }

            // Both sides are needed to enable the button. For example, picking the front enables
            // nothing; picking the back then enables it. Replacing one picture later keeps the
            // button enabled, because the other URI is still set.
            if(frontPhotoUri!=null&&oppoPhotoUri!=null){
                nextBtn.setEnabled(true);
                nextBtn.setBackgroundResource(loadResId.getDrawableId("user_btn_blue_style"));
            }
        }
    }

    /**
     * 上传文件流
     */
    private void uploadFile(String imgUrl,final String cardside) {
        // The picture at imgUrl is read into bytes through ImageUtils before the request. tradeno
        // ties both sides to one transaction, and cardside tells the server which side this is.
        byte[] fileByte = ImageUtils.getimage(imgUrl);
        OkHttpUtils mOkHttpUtils = OkHttpUtils.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("tradeno",tradeno);
        params.put("type","1"); //1:身份证
        params.put("cardside",cardside);
        mOkHttpUtils.uploadFile(StringManager.api_getUploadFile, fileByte, params, new OkHttpUtils.BaseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
               // JsonElement.toString returns JSON text, so a string content keeps its surrounding
               // quotation marks in frontPhotoUrl and oppoPhotoUrl.
               String content = json.get("content").toString();
                if("front".equals(cardside)){ //正面返回
                    frontPhotoUrl = content;
                    // Starting the back upload from the front's success keeps the two requests in
                    // order, and no back upload is sent when the front fails.
                    uploadFile(ImageUtils.getPath(IdActivity.this,oppoPhotoUri),"back");
                }else{ //反面返回
                    loadManager.dismissProgress();
                    oppoPhotoUrl = content;
                    Intent intent =new Intent(IdActivity.this,UserInfoActivity.class);
                    intent.putExtra("tradeno",tradeno);
                    intent.putExtra("productnumber",productnumber);
                    intent.putExtra("productName", productName);
                    intent.putExtra("createdtime", createdtime);
                    // Each extra joins the server value and the local URI's string form with '#',
                    // so the receiver can split on that character to get both parts.
                    intent.putExtra("frontInfo",frontPhotoUrl+"#"+frontPhotoUri);
                    intent.putExtra("oppoInfo",oppoPhotoUrl+"#"+oppoPhotoUri);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failure on either side ends the chain. Pressing next again starts over with
                // the front.
                loadManager.dismissProgress();
                if("front".equals(cardside)){
                    Tools.showToast(getApplicationContext(), "正面身份证识别失败");
                }else{
                    Tools.showToast(getApplicationContext(), "反面身份证识别失败");
                }
            }
        });

    }
}

/*
 * Application subclass that initializes BitmapHelper at startup and keeps a static reference to
 * itself, returned by in(), beside a zip flag and a detail string that activities read through
 * getApplication().
 */
package com.jalvirix.shuanglu;

import android.app.Application;
import android.content.Context;

import cn.talvador.playercommunity.common.bitmap.BitmapHelper;

public class MyApp extends Application {
    private boolean hasZip;
    public static boolean isLogin;
    private String pptDetail;
    private static Context mAppApplication;


    @Override
    public void onCreate() {
        super.onCreate();
        BitmapHelper.init(getApplicationContext());
        mAppApplication = this;
    }

    public static Context in() {
        return mAppApplication;
    }

    /**
     * Sets the reference only while it is still null; onCreate overwrites it unconditionally.
     */
    public static void setApplication(Context app) {
        if (mAppApplication == null) {
            mAppApplication = app;
        }
    }

    public String getPptDetail() {
        return pptDetail;
    }

    public void setPptDetail(String pptDetail) {
        this.pptDetail = pptDetail;
    }

    public boolean isHasZip() {
        return hasZip;
    }

    public void setHasZip(boolean hasZip) {
        this.hasZip = hasZip;
    }

}

/*
 * Manages two loading indicators for one context. The first is a KLLoadingDialog popup, shown by
 * startProgress and removed by dismissProgress. The second is an inline progress bar in the given
 * RelativeLayout, handled through LoadProgressManager. At most one dialog exists at a time,
 * because the field is checked before one is created and cleared on dismiss.
 */
package com.jalvirix.shuanglu.utils;

import android.content.Context;
import android.widget.RelativeLayout;

import net.talravan.android.lib.windowview.KLLoadingDialog;

public class LoadManager {


    public static String tok = "default";
    public static int FOOTTIME_PAGE = -2;
    public KLLoadingDialog mProgressDialog = null;
    public Context mContext;
    public LoadProgressManager mLoadProgress;

    public LoadManager(Context context, RelativeLayout progressBar) {
        this.mContext = context;
        mLoadProgress = new LoadProgressManager(context, progressBar);
    }


    //启动加载进度条
    public void startProgress(String title) {
        // A call while a dialog is already showing does nothing, so a new title is ignored until
        // dismissProgress runs.
        if (mContext != null && mProgressDialog == null) {
            mProgressDialog = new KLLoadingDialog(mContext);
            mProgressDialog.setTitle(title);

            mProgressDialog.show();
        }
    }

    public void dismissProgress() {
        if (mContext != null && mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    public boolean isShowingProgressBar() {
        if (mLoadProgress == null)
            return false;
        return mLoadProgress.isShowingProgressBar();
    }

    public void hideProgressBar() {
        if (mLoadProgress != null)
            mLoadProgress.hideProgressBar();
    }

}

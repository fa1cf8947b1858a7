/*
 * Checks the server for a newer build and offers it through a dialog. updateVersion sends the
 * installed version name in a GET request. On a successful response with content, isForce chooses
 * between an optional dialog with a cancel button and a forced one with only a confirm button. On
 * confirm, both paths first check that the system download provider is enabled and open that
 * provider's settings page instead of downloading when it is not. Network failures and non-zero
 * errorcode values are dropped without any message.
 */
package com.jalvirix.shuanglu.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.jalvirix.shuanglu.net.OkHttpUtils;
import com.jalvirix.shuanglu.wiget.WarmTipsDialog;

import java.util.List;

public class UpdateVersionUtil {
    /**
     * This Context is used for dialogs, resources, the package manager and starting activities.
     */
    private Context mContext;
    private LoadResId loadResId;

    public UpdateVersionUtil(Context context) {
        this.mContext = context;
        loadResId = new LoadResId(context);
    }

    /**
     * 检查版本
     */
    public void updateVersion() {
        // Example: version name 1.2.0 gives api_updateVersion + "?terminal=android&version=1.2.0".
        // If the name cannot be read, version= is sent empty.
        String url = StringManager.api_updateVersion
                + "?terminal=android&version=" + getVersionName();
        OkHttpUtils.getInstance().get(url,
                new OkHttpUtils.BaseCallback<JsonObject>() {

                    @Override
                    public void onSuccess(JsonObject json) {
                        // errorcode 0 marks success; any other value ends the check with no
                        // dialog.
                        int status = json.get("errorcode").getAsInt();
                        if (status == 0) {
                            // A missing or null content means there is nothing to offer.
                            JsonObject contentJson = json.get("content") instanceof JsonObject ? json.getAsJsonObject("content") : null;
                            if (contentJson != null) {
                                String updateinfo = contentJson
                                        .get("description").getAsString();
                                String downUrl = contentJson.get("versionUrl")
                                        .getAsString();
                                // The app name comes from a string resource looked up by name
                                // through loadResId. It appears in the dialog title and is passed
                                // to the downloader.
                                String appName = mContext.getString(loadResId
                                        .getStringId("app_name"));
                                int isForce = contentJson.get("isForce")
                                        .getAsInt();
                                // isForce 0 selects the optional dialog; every other value,
                                // including 1, selects the forced one.
                                if (isForce == 0) {
                                    normalUpdate(appName, downUrl, updateinfo);
                                } else {
                                    forceUpdate(appName, downUrl, updateinfo);
                                }
                            }
                        }

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }

                });
    }

    /**
     * Unlike normalUpdate this dialog gets no cancel button, so updating is the only action it
     * offers. The download runs through AppInnerDownLoder rather than DownLoadApk.
     */
    private void forceUpdate(final String appName, final String downUrl,
                             final String updateinfo) {
        new WarmTipsDialog(mContext)
                .setTitleText(appName + "又更新咯!")
                .setContentText(updateinfo)
                .setConfirm("立即更新", new WarmTipsDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        // A disabled download provider sends the user to its settings instead of
                        // starting the download.
                        if (canDownloadState() == false) {
                            showDownloadSetting();
                        } else {
                            AppInnerDownLoder.downLoadApk(mContext, downUrl, appName);
                        }

                    }
                }).show();
    }

    private void normalUpdate(final String appName, final String downUrl,
                              final String updateinfo) {
        new WarmTipsDialog(mContext)
                .setTitleText(appName + "又更新咯!")
                .setContentText(updateinfo)
                .setCancel("暂不更新", null)
                .setConfirm("立即更新", new WarmTipsDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(WarmTipsDialog sDialog) {
                        if (canDownloadState() == false) {
                            showDownloadSetting();
                        } else {
                            DownLoadApk.download(mContext, downUrl,
                                    updateinfo, appName);
                        }

                    }
                }).show();
    }

    /**
     * Opens the system app-details screen for the download provider package so it can be
     * re-enabled. Nothing happens if no activity handles that intent.
     */
    private void showDownloadSetting() {
        String packageName = "com.android.providers.downloads";
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        if (intentAvailable(intent)) {
            mContext.startActivity(intent);
        }
    }

    /**
     * Launching only after a non-empty query avoids ActivityNotFoundException. MATCH_DEFAULT_ONLY
     * limits the query to activities that accept an implicit intent.
     */
    private boolean intentAvailable(Intent intent) {
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns false for each of the three disabled states, and also when the query throws, for
     * example IllegalArgumentException when the package is not installed. The default and enabled
     * states return true.
     */
    private boolean canDownloadState() {
        try {
            int state = mContext.getPackageManager()
                    .getApplicationEnabledSetting("com.android.providers.downloads");
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                return false;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    public String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = mContext.getPackageManager();
        String versionName = "";
        try {
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}

/*
 * Hands an APK download to the system DownloadManager with a notification, and registers a
 * receiver on the application context that installs the file when this download's completion
 * broadcast arrives.
 */
package com.jalvirix.shuanglu.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * 普通更新：交给系统 DownloadManager 下载安装包，下载完成后安装
 */
public class DownLoadApk {

    public static void download(Context context, String url, String description, String appName) {
        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), appName + ".apk");
        // Clears any earlier copy so the file installed later comes from this download.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(appName);
        request.setDescription(description);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(file));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The completion broadcast is sent for every download, so only the matching id is
                // handled; the receiver then unregisters itself and fires once.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                    c.getApplicationContext().unregisterReceiver(this);
                    // The completion broadcast may also arrive when the download failed, so the
                    // file is checked first.
                    if (file.exists()) {
                        AppInnerDownLoder.installApk(c.getApplicationContext(), file);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // 完成广播由系统下载服务发出
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later require an explicit export flag for receivers registered at run
            // time.
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }
}

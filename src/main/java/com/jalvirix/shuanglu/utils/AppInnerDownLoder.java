/*
 * Downloads an APK on a plain background thread while a non-cancelable progress dialog shows
 * kilobytes received, then dismisses the dialog and opens the system installer. Every dialog
 * update is posted through a main-looper Handler, since the worker thread must not touch views.
 * installApk is also called by the DownloadManager path once that download completes.
 */
package com.jalvirix.shuanglu.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 强制更新：在应用内下载安装包（显示进度），完成后安装
 */
public class AppInnerDownLoder {

    public static void downLoadApk(final Context context, final String url, final String appName) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        // Not cancelable, so it stays until success or failure dismisses it.
        pd.setCancelable(false);
        pd.show();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    // Saved in the app's external downloads folder as appName.apk, overwriting an
                    // earlier file of that name.
                    final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), appName + ".apk");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // -1 when the server sends no length; the max below then follows the bytes
                    // received instead.
                    final int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int len, done = 0;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Progress is counted in kilobytes, e.g. 3,500,000 of 10,000,000 bytes
                        // shows 3417 of 9765.
                        final int kb = done / 1024;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Max never falls below the current progress, which covers an
                                // unknown or too small content length.
                                pd.setMax(Math.max(total / 1024, kb));
                                pd.setProgress(kb);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                    // Posted only after the streams are closed, so the installer sees the complete
                    // file.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            installApk(context, file);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            Tools.showToast(context, "下载失败");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 通过 FileProvider 打开系统安装界面
     */
    static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, "com.jalvirix.shuanglu.fileprovider", file),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed when context
        // is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

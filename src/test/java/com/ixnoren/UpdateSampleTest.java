package com.ixnoren;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.quatenex.tools.VsOption;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Okio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateSampleTest extends AppTestBase {

    @Test
    public void updateClickPromptsDownloadsAndInstalls() throws Exception {
        // download.example, the sample's update host, stood in for on this machine through the JVM's proxy settings
        final byte[] apk = Files.readAllBytes(new File("stubs/server/data/app/update.apk").toPath());
        final List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            // A proxied request carries the full URL, which the check at the end compares.
            asked.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        host.start();
        // A copy of the system properties is restored in finally so the proxy settings do not
        // reach other tests.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + host.getAddress().getPort());
        StrictMode.enableDeathOnFileUriExposure(); // what the platform enforces for targetSdk >= 24
        try {
            MainActivity sample = start(MainActivity.class, null);
            ((ViewGroup) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals("最新版本v3.7.3,更新内容：", ((TextView) view(prompt, "vs_title")).getText().toString());
            view(prompt, "vs_true_button").performClick();

            Dialog progress = ShadowDialog.getLatestDialog();
            assertFalse(prompt.isShowing());
            assertTrue(progress.isShowing());
            assertEquals("正在下载新版", ((TextView) view(progress, "dialog_hint_message")).getText().toString());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            assertEquals("示例应用", shadowOf(nm).getNotification(VsOption.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));

            // Polls until the install screen has been started and the progress dialog has closed.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && !progress.isShowing());
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Reading the URI through the content resolver checks that the installer receives
            // exactly the bytes served.
            assertArrayEquals(apk, Okio.buffer(Okio.source(app.getContentResolver().openInputStream(install.getData()))).readByteArray());
            // Exactly one request was made, for the sample's download URL.
            assertEquals("[http://download.example/app/download?b=com.example.app]", asked.toString());
            // The same notification id now shows the finished text.
            assertEquals("下载完成", shadowOf(nm).getNotification(VsOption.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
            System.setProperties(saved);
            host.stop(0);
        }
    }
}

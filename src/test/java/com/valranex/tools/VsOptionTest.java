/*
 * Tests another VsOption, whose prompts are AlertDialogs with positive, negative and neutral
 * buttons, against files served by the local test server. option builds one on a freshly started
 * activity with a download URL for the given server path, and click presses a button of the latest
 * alert and runs the looper briefly. The tests cover a forced update downloaded under a progress
 * dialog and installed through a content URI, the current-version toast, the appNum gap rule,
 * refusing a version, a failed download and part-by-part version comparison.
 */
package com.valranex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.StrictMode;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.activity.WaitActivity;
import com.jalvirix.stub.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VsOptionTest extends AppTestBase {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final VsOption.VersionUpdateListener listener = new VsOption.VersionUpdateListener() {
        public void onError(Exception e) {
            events.add(e.getMessage());
        }

        public void onUnShowDialog() {
            events.add("unshown");
        }

        public void onLaterUpdate() {
            events.add("later");
        }

        public void onRejectUpdate() {
            events.add("reject");
        }
    };

    /**
     * The description text is fixed, which is why each expected prompt message ends with it;
     * appNum and must go straight to the constructor.
     */
    private VsOption option(String now, String newer, String apk, int appNum, boolean must) {
        Activity act = start(WaitActivity.class, null);
        String url = "http://127.0.0.1:" + server.getPort() + ApiServer.API + "client/download?path=" + apk;
        return new VsOption(act, R.drawable.ic_launcher, now, newer, "修复已知问题", url, appNum, must, "双录");
    }

    /**
     * Returns the alert that was clicked, so callers can check whether the click closed it.
     */
    private AlertDialog click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle(10);
        return d;
    }

    @Test
    public void mustUpdateDownloadsUnderProgressAndInstalls() throws Exception {
        // With this on, handing a file URI to another app throws, so the install intent has to
        // carry a content URI for the test to pass.
        StrictMode.enableDeathOnFileUriExposure(); // what the platform enforces for targetSdk >= 24
        try {
            option("1.0.0", "1.1.0", "app/update.apk", 1, true).autoUpdate(listener);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("当前版本V1.0.0，新版本V1.1.0\n修复已知问题", shadowOf(prompt).getMessage().toString());
            // A must-update prompt cannot be dismissed with back or an outside touch.
            assertFalse(shadowOf(prompt).isCancelable());
            click(AlertDialog.BUTTON_POSITIVE);
            assertEquals("正在准备下载…", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            // Waits for both the installer start and the progress dialog closing, so the whole
            // download has finished before the intent is read.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Reading a byte through the content resolver shows the URI resolves to the downloaded
            // file.
            assertTrue(app.getContentResolver().openInputStream(install.getData()).read() >= 0);
        } finally {
            // Turned off in finally so that later tests run without the file URI check.
            StrictMode.disableDeathOnFileUriExposure();
        }
    }

    @Test
    public void promptFollowsVersionsGapRefusalAndFailedDownload() throws Exception {
        // Equal versions on the user's own check give a toast that no update is needed, no alert,
        // and an unshown event.
        option("1.1.0", "1.1.0", "app/update.apk", 1, false).showUpdataDialog(listener);
        assertEquals("已是最新版本,无需更新", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a gap under appNum is offered only on the user's own check
        VsOption minor = option("1.0.0", "1.0.1", "app/update.apk", 2, false);
        // The automatic check stays silent and reports unshown; the user's check two lines down
        // does prompt.
        minor.autoUpdate(listener);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        minor.showUpdataDialog(listener);
        // The neutral button closes the prompt and is recorded as later.
        assertFalse(click(AlertDialog.BUTTON_NEUTRAL).isShowing());

        // a refused version is not offered again by the automatic check
        VsOption op = option("1.0.0", "1.1.0", "app/update.apk", 1, false);
        op.autoUpdate(listener);
        // The negative button refuses this version, reported as reject, and a toast says it will
        // not be offered again.
        AlertDialog refused = click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("已忽略此版本，不再提示", toast());
        op.autoUpdate(listener);
        // The latest alert is still the refused one, so the second automatic check showed nothing
        // and reported unshown.
        assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());

        option("1.0.0", "1.2.0", "app/gone.apk", 1, false).showUpdataDialog(listener);
        click(AlertDialog.BUTTON_POSITIVE);
        // Six events in order: the equal-version check, the silent automatic check, the neutral
        // click, the refusal, the second automatic check, and the message the failed download of
        // the missing package passed to onError.
        waitFor(() -> events.size() == 6);
        assertEquals("[unshown, unshown, later, reject, unshown, 连接超时]", events.toString());
        // the failed download is told and its notification taken down
        waitFor(() -> "下载失败，请检查网络后重试".equals(toast()));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VsOption.NOTIFICATION_ID));

        // versions compare part by part: 1.10.0 is newer than 1.9.10
        option("1.9.10", "1.10.0", "app/update.apk", 1, false).autoUpdate(listener);
        // The prompt appears, so 1.10.0 counts as newer than 1.9.10, with 10 against 9 in the
        // second part.
        assertEquals("当前版本V1.9.10，新版本V1.10.0\n修复已知问题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

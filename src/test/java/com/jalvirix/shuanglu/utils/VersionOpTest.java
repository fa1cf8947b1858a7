/*
 * Tests the version check started through VersionOp.toUpdate on a waiting activity: a loading
 * dialog, then either a prompt naming the newer version or a toast that the app is current. One
 * test follows a newer version on mobile data through the prompt and a network warning to the
 * installer intent. The other checks the current-version case and a forced update whose package
 * the server lacks, which ends in a 404 toast, a closed progress dialog and no download
 * notification.
 */
package com.jalvirix.shuanglu.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.activity.WaitActivity;
import com.quatenex.tools.VsOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VersionOpTest extends AppTestBase {

    @Test
    public void newerVersionIsOfferedAndDownloadedAfterMobileDataConfirm() throws Exception {
        // Reporting a connected mobile network makes the app ask before it downloads over it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Activity act = start(WaitActivity.class, null);
        VersionOp.getInstance().toUpdate(act, new LoadManager(act, null), true);
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在获取最新版本信息", ((TextView) view(loading, "dialog_title")).getText().toString());
        // Polls until a different dialog is the latest, meaning the server answered and the prompt
        // followed the loading dialog, which must by then be closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != loading);
        assertFalse(loading.isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("最新版本v1.1.0,更新内容：", ((TextView) view(prompt, "vs_title")).getText().toString());
        view(prompt, "vs_true_button").performClick();

        Dialog net = ShadowDialog.getLatestDialog();
        assertEquals("您现在使用的是移动网络，\n是否继续升级？", ((TextView) view(net, "dialog_message")).getText().toString());
        view(net, "dialog_sure").performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void currentVersionIsToldAndMissingPackageReachesOnError() throws Exception {
        Activity act = start(WaitActivity.class, null);
        server.settings().setProperty("latestVersion", "1.0");
        VersionOp.getInstance().toUpdate(act, new LoadManager(act, null), true);
        waitFor(() -> "已是最新版本！".equals(toast()));
        // Only the loading dialog was ever shown; a current version brings a toast and no prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        server.settings().setProperty("latestVersion", "1.2");
        server.settings().setProperty("isForce", "1");
        server.settings().setProperty("apk", "app/gone.apk");
        VersionOp.getInstance().toUpdate(act, new LoadManager(act, null), true);
        // Three shown dialogs: the first check's loading dialog, then this check's loading dialog
        // and its prompt.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 3);
        view(ShadowDialog.getLatestDialog(), "vs_true_button").performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The server answers 404 for the missing package; the failure reaches the user as a toast
        // carrying that status, and the progress dialog closes.
        waitFor(() -> "状态错误404,请重试".equals(toast()));
        assertFalse(progress.isShowing());
        // No download notification is left behind after the failure.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VsOption.NOTIFICATION_ID));
    }
}

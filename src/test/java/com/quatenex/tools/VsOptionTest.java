/*
 * Tests the automatic and the user-started update prompts of VsOption, recording the listener's
 * callbacks in a list whose text form the assertions compare. It covers a current version being
 * skipped, the limit on automatic prompts per version, the no-network case and part-by-part
 * version comparison.
 */
package com.quatenex.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.net.ConnectivityManager;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.activity.WaitActivity;
import com.jalvirix.stub.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VsOptionTest extends AppTestBase {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final VsOption.VersionUpdateListener listener = new VsOption.VersionUpdateListener() {
        public void onError(Exception e) {
        }

        public void onUnShowDialog(int flag) {
            events.add("unshown " + flag);
        }

        public void onLaterUpdate() {
            events.add("later");
        }
    };

    @Test
    public void promptFollowsVersionHintCountAndNetwork() throws Exception {
        Activity act = start(WaitActivity.class, null);
        String url = "http://127.0.0.1:" + server.getPort() + ApiServer.API + "client/download?path=app/update.apk";
        // Current and newer versions are both 1.1.0, so the automatic check shows nothing and
        // reports UNNEED_UPDATE.
        new VsOption(act, "c", R.drawable.ic_launcher, "1.1.0", "1.1.0", true, false, 2, url, "双录").autoUpdate(listener);
        assertNull(ShadowDialog.getLatestDialog());

        // the automatic check prompts at most maxNum times per version; the user's own check always prompts
        VsOption op = new VsOption(act, "c", R.drawable.ic_launcher, "1.0.0", "1.1.0", false, false, 2, url, "双录");
        // Each round shows a prompt and closes it, which the listener records as later; the third
        // automatic check then reaches the maxNum of 2 and reports NEVER_NOTIFY instead of
        // prompting.
        for (int i = 0; i < 2; i++) {
            op.autoUpdate(listener);
            view(ShadowDialog.getLatestDialog(), "vs_close_button").performClick();
        }
        op.autoUpdate(listener);
        // Only the two prompts were shown, and the second one is closed; the third call added
        // none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[unshown " + VsOption.UNNEED_UPDATE + ", later, later, unshown " + VsOption.NEVER_NOTIFY + "]", events.toString());

        // without a network the user is told and nothing is downloaded
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // showUpdataDialog is the user's own check, so it prompts even after the automatic limit
        // was reached.
        op.showUpdataDialog(listener);
        Dialog prompt = ShadowDialog.getLatestDialog();
        view(prompt, "vs_true_button").performClick();
        assertEquals("网络状态有问题哦", toast());
        assertFalse(prompt.isShowing());
        // No new dialog followed the click, so no download progress was shown.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VsOption.NOTIFICATION_ID));

        // versions compare part by part: 1.10.0 is newer than 1.9.10
        new VsOption(act, "c", R.drawable.ic_launcher, "1.9.10", "1.10.0", false, false, 2, url, "双录").showUpdataDialog(listener);
        // A new prompt appears, so 1.10.0 was judged newer: 10 beats 9 in the second part, though
        // as plain text "1.9.10" would sort after "1.10.0".
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

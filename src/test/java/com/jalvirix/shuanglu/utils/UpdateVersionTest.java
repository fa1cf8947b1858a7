/*
 * Drives the update check that the login screen runs when it opens, against a local server whose
 * settings decide the offered version, its description and whether the update is forced. The
 * update dialog is found among the shown dialogs by the activity it belongs to. Confirming an
 * optional update enqueues a request with the system download manager, which the test plays out by
 * copying the file and broadcasting completion, while a forced update downloads with no request to
 * that service. Both paths end in an install intent checked by assertInstalls, and the last test
 * shows that a current version or an empty answer brings up no dialog.
 */
package com.jalvirix.shuanglu.utils;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.activity.UserLoginActivity;
import com.jalvirix.shuanglu.wiget.WarmTipsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateVersionTest extends AppTestBase {

    /** The phone's system download service, whose state the update checks before downloading. */
    @Before
    public void downloadService() {
        // Installed by hand before each test, with the ApplicationInfo carrying the same package
        // name as the PackageInfo it belongs to.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.providers.downloads";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private WarmTipsDialog offer(UserLoginActivity login) throws Exception {
        // The offer arrives asynchronously, so the test polls until a dialog of this activity
        // appears before asserting on its title and description.
        waitFor(() -> dialogOf(login) != null);
        WarmTipsDialog d = dialogOf(login);
        assertTrue(d.isShowing());
        assertEquals("双录又更新咯!", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        // The body text must match the description the server is set to send.
        assertEquals(server.settings().getProperty("description"), ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
        return d;
    }

    private static WarmTipsDialog dialogOf(UserLoginActivity login) {
        // Dialogs stay in the shown list after they close and across activities, so the match
        // needs a WarmTipsDialog whose context wraps this very login activity; the first such
        // dialog is returned.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof WarmTipsDialog && ((ContextWrapper) d.getContext()).getBaseContext() == login) return (WarmTipsDialog) d;
        return null;
    }

    /** The installer was asked to open the package the server offers, downloaded into the app's folder. */
    private void assertInstalls(Intent install) throws Exception {
        // The expected file is 双录.apk in the app's external Downloads folder. The intent must
        // carry the content URI from the app's FileProvider authority, and the bytes must equal
        // the package the server serves from its data folder.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "双录.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileProvider.getUriForFile(app, "com.jalvirix.shuanglu.fileprovider", apk), install.getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        WarmTipsDialog d = offer(login);
        Button later = d.findViewById(R.id.btn_cancel);
        // An optional update keeps its later button visible with that label.
        assertEquals(View.VISIBLE, later.getVisibility());
        assertEquals("暂不更新", later.getText().toString());
        // Confirming closes the dialog and hands the download to the system download manager.
        d.findViewById(R.id.btn_confirm).performClick();
        assertTrue(!d.isShowing());
        // The system download service: fetches the enqueued request into its destination, then announces it.
        DownloadManager.Request req = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        // The shadow only records the request, so the test opens its URI and writes the bytes to
        // the destination the app asked for.
        try (InputStream in = new URL(shadowOf(req).getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(shadowOf(req).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The id is that of the request read above, so the app's completion receiver sees its own
        // download; idle then lets the receiver run and start the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle(100);
        assertInstalls(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateDownloadsInAppAndCurrentVersionIsQuiet() throws Exception {
        // An isForce of 1 makes the server offer a forced update.
        server.settings().setProperty("isForce", "1");
        UserLoginActivity login = start(UserLoginActivity.class, null);
        WarmTipsDialog d = offer(login);
        // A forced update hides the later button, so the user can only accept.
        assertEquals(View.GONE, d.findViewById(R.id.btn_cancel).getVisibility());
        d.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // No request reached the download manager, yet the installer is started: a forced download
        // goes another way than the optional one.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertInstalls(shadowOf(app).getNextStartedActivity());

        // Setting the latest version to 1.0 makes the server offer what this build already has, so
        // no dialog should appear.
        server.settings().setProperty("latestVersion", "1.0");
        UserLoginActivity current = start(UserLoginActivity.class, null);
        // A later answer on the same screen: once it is shown, the version check has been answered too.
        ((EditText) view(current, "et_user_name")).setText(PHONE);
        view(current, "bt_verification_code").performClick();
        waitFor(() -> "发送成功，请注意查收。".equals(toast()));
        // Extra looper time so that a late update dialog would have shown before the null check.
        idle(500);
        assertNull(dialogOf(current));

        // a success without content offers nothing either
        serverAnswering("client/edition", "{\"errorcode\":0}");
        UserLoginActivity none = start(UserLoginActivity.class, null);
        // An empty success gives no signal to wait for, so the test lets about a second pass,
        // sleeping and running the looper in ten steps, before checking that nothing was shown.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertNull(dialogOf(none));
    }
}

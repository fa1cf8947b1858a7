/*
 * Covers the launch, settings, SMS code, login and permission flows of the entry screens, checking
 * toasts, stored preferences and the static settings in StringManager. Tests start the splash,
 * login or settings activity, type into fields found by resource name and click buttons, while the
 * test server issues the SMS codes. The settings screen writes each saved value both through
 * SPUtil and into StringManager, so tests assert both. Setting JAVA_PORT to 1 is used to see
 * whether a later step replaces it.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.utils.SPUtil;
import com.jalvirix.shuanglu.utils.StringManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void launchAppliesSettingsAndOpensLogin() throws Exception {
        // Spoiled first, so equality with the server port afterwards proves the splash loaded the
        // stored settings.
        StringManager.JAVA_PORT = 1;
        SplashActivity splash = start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(server.getPort(), StringManager.JAVA_PORT);
        // Nothing has started at 1 s, but the login screen has by 1.6 s, so the splash's delay
        // lies between the two.
        idle(1000);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        idle(600);
        Activity next = follow(splash);
        assertTrue(next instanceof UserLoginActivity);
    }

    @Test
    public void loginReachesBusinessList() throws Exception {
        // Afterwards the app is flagged as logged in and the queue's static user id has been given
        // a positive value.
        login();
        assertTrue(MyApp.isLogin);
        assertTrue(QueueActivity.dwUserId > 0);
    }

    /**
     * Replaces the whole text of a field found by its resource name.
     */
    private void type(Activity a, String field, String text) {
        ((EditText) view(a, field)).setText(text);
    }

    private String text(Activity a, String field) {
        return ((EditText) view(a, field)).getText().toString();
    }

    private UserConfigActivity openSettings() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        view(login, "user_set").performClick();
        return (UserConfigActivity) follow(login);
    }

    @Test
    public void settingsShowSaveAndClear() throws Exception {
        // Saving below overwrites the static GUID with "guid-2", so the original is kept for the
        // finally block.
        String guid = StringManager.appGuID;
        UserConfigActivity config = openSettings();
        // The form opens filled from the current settings: the local test server's address and its
        // two ports.
        assertEquals("127.0.0.1", text(config, "edit_ip1"));
        assertEquals("" + server.getVideoPort(), text(config, "edit_port1"));
        assertEquals("" + server.getPort(), text(config, "edit_port2"));
        assertEquals(guid, text(config, "edit_appguid"));
        try {
            type(config, "edit_ip1", "192.0.2.1");
            type(config, "edit_port1", "9001");
            type(config, "edit_ip2", "192.0.2.2");
            type(config, "edit_port2", "9002");
            type(config, "edit_appguid", "guid-2");
            // Save stores the five values through SPUtil and copies them into StringManager's
            // static fields; both are compared as one pipe-joined string.
            view(config, "save").performClick();
            assertEquals("保存成功", toast());
            assertEquals("192.0.2.1|9001|192.0.2.2|9002|guid-2", SPUtil.get(app, SPUtil.ANYCHAT_KEY_IP) + "|" + SPUtil.get(app, SPUtil.ANYCHAT_KEY_PORT)
                    + "|" + SPUtil.get(app, SPUtil.JAVA_KEY_IP) + "|" + SPUtil.get(app, SPUtil.JAVA_KEY_PORT) + "|" + SPUtil.get(app, SPUtil.APP_GUID));
            assertEquals("192.0.2.1|9001|192.0.2.2|9002|guid-2", StringManager.ANYCHAT_IP + "|" + StringManager.ANYCHAT_PORT + "|"
                    + StringManager.JAVA_IP + "|" + StringManager.JAVA_PORT + "|" + StringManager.appGuID);
            // The three section clears empty both IP fields and the GUID but keep the ports,
            // giving "|9001||9002|".
            view(config, "anychat_clear").performClick();
            view(config, "java_clear").performClick();
            view(config, "appgui_clear").performClick();
            assertEquals("|9001||9002|", text(config, "edit_ip1") + "|" + text(config, "edit_port1") + "|" + text(config, "edit_ip2")
                    + "|" + text(config, "edit_port2") + "|" + text(config, "edit_appguid"));
            // A non-empty field is set first so the full clear is seen emptying text, not just
            // leaving blanks.
            type(config, "edit_ip1", "x");
            view(config, "clear").performClick();
            assertEquals("||||", text(config, "edit_ip1") + "|" + text(config, "edit_port1") + "|" + text(config, "edit_ip2")
                    + "|" + text(config, "edit_port2") + "|" + text(config, "edit_appguid"));
        } finally {
            StringManager.appGuID = guid;
        }
    }

    @Test
    public void settingsRefuseEmptyField() throws Exception {
        UserConfigActivity config = openSettings();
        String[][] steps = {{"edit_ip1", "AnyChat服务器IP地址不能为空"}, {"edit_port1", "AnyChat服务器端口号不能为空"},
                {"edit_ip2", "Java服务器IP地址不能为空"}, {"edit_port2", "Java服务器端口号不能为空"}};
        for (String[] step : steps) {
            String kept = text(config, step[0]);
            // A single space is refused like an empty field, so values are trimmed before the
            // check; each field is restored before the next, leaving only one blank at a time.
            type(config, step[0], " ");
            view(config, "save").performClick();
            assertEquals(step[1], toast());
            type(config, step[0], kept);
        }
        // With ip1 blank the save is refused before anything is written, so the port "1" typed
        // into port2 reaches neither preferences nor JAVA_PORT.
        type(config, "edit_port2", "1");
        type(config, "edit_ip1", "");
        view(config, "save").performClick();
        assertEquals("" + server.getPort(), SPUtil.get(app, SPUtil.JAVA_KEY_PORT));
        assertEquals(server.getPort(), StringManager.JAVA_PORT);
        // a port that isn't a number is refused, and nothing is stored
        type(config, "edit_ip1", "127.0.0.1");
        type(config, "edit_port1", "80a");
        view(config, "save").performClick();
        assertEquals("端口号必须是数字", toast());
        // Both ports in preferences still hold the server's values from before the refused saves.
        assertEquals("" + server.getVideoPort(), SPUtil.get(app, SPUtil.ANYCHAT_KEY_PORT));
        assertEquals("" + server.getPort(), SPUtil.get(app, SPUtil.JAVA_KEY_PORT));
    }

    @Test
    public void smsCodeSentWithCountdown() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        type(login, "et_user_name", PHONE);
        Button code = view(login, "bt_verification_code");
        code.performClick();
        idle(100);
        // After 100 ms the label reads (60) or (59) depending on whether the first tick has run,
        // and the button stops taking clicks.
        assertTrue(code.getText().toString().matches("\\((59|60)\\)重新获取"));
        assertFalse(code.isClickable());
        waitFor(() -> "发送成功，请注意查收。".equals(toast()));
        assertTrue(server.smsCode(PHONE).matches("\\d{6}"));
        // A full 60 s of looper time ends the countdown and makes the button clickable again.
        idle(60000);
        assertEquals("重新获取验证码", code.getText().toString());
        assertTrue(code.isClickable());
    }

    @Test
    public void smsCodeRefusesBadPhone() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        Button code = view(login, "bt_verification_code");
        code.performClick();
        assertEquals("请输入手机号", toast());
        // Ten digits are refused locally; eleven characters pass the local check even with a
        // letter, so the server refuses that one asynchronously and stores no code.
        type(login, "et_user_name", "1380013800");
        code.performClick();
        assertEquals("请输入正确手机号", toast());
        assertTrue(code.isClickable());
        type(login, "et_user_name", "1380013800a");
        code.performClick();
        waitFor(() -> "获取验证码失败".equals(toast()));
        assertNull(server.smsCode("1380013800a"));
    }

    @Test
    public void loginRefusesBadCode() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        type(login, "et_user_name", PHONE);
        view(login, "bt_login").performClick();
        assertEquals("验证码不能空", toast());
        // A three-character code is refused before any request.
        type(login, "et_verification_code", "123");
        view(login, "bt_login").performClick();
        assertEquals("请输入正确验证码", toast());
        view(login, "bt_verification_code").performClick();
        waitFor(() -> "发送成功，请注意查收。".equals(toast()));
        // Chooses whichever of 000000 and 111111 differs from the code the server issued, so the
        // login is wrong by construction.
        String wrong = server.smsCode(PHONE).equals("000000") ? "111111" : "000000";
        type(login, "et_verification_code", wrong);
        view(login, "bt_login").performClick();
        waitFor(() -> "验证码错误或已失效".equals(toast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void firstStartAsksBothPermissionsAtOnce() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        UserLoginActivity login = start(UserLoginActivity.class, null);
        // Both permissions come in one request, in this order.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + ", " + Manifest.permission.READ_PHONE_STATE + "]",
                Arrays.toString(asked.requestedPermissions));
        assertFalse(login.isFinishing());
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(login.isFinishing());
        // Answering the same request with the first permission denied toasts and finishes the
        // screen, though the second was granted.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("请手动打开权限", toast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void backOnLoginScreenLogsOut() throws Exception {
        UserLoginActivity login = login();
        assertEquals("", text(login, "et_verification_code"));
        assertEquals(PHONE, SPUtil.get(app, SPUtil.LOGIN_USER_NAME));
        assertTrue(MyApp.isLogin);
        // Restarting the login activity, as returning to it does, clears the logged-in flag; the
        // phone stays saved and the code field was emptied after login.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(login);
        assertFalse(MyApp.isLogin);
    }
}

package com.jalvirix.shuanglu.activity;

import android.app.Activity;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.utils.StringManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void launchAppliesSettingsAndOpensLogin() throws Exception {
        StringManager.JAVA_PORT = 1;
        SplashActivity splash = start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(server.getPort(), StringManager.JAVA_PORT);
        idle(1000);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        idle(600);
        Activity next = follow(splash);
        assertTrue(next instanceof UserLoginActivity);
    }

    @Test
    public void loginReachesBusinessList() throws Exception {
        login();
        assertTrue(MyApp.isLogin);
        assertTrue(QueueActivity.dwUserId > 0);
    }
}

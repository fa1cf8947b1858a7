package com.jalvirix.shuanglu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.jalvirix.shuanglu.activity.AlternativeActivity;
import com.jalvirix.shuanglu.activity.BusinessListActivity;
import com.jalvirix.shuanglu.activity.UserLoginActivity;
import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.SPUtil;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.stub.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the API stand-in and points the app at it through its own settings keys, as the settings screen does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "13800138000";
    protected ApiServer server;
    protected Application app;
    private HttpServer answering;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer("127.0.0.1", 0, 0).start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SPUtil.save(app, SPUtil.JAVA_KEY_IP, "127.0.0.1");
        SPUtil.save(app, SPUtil.JAVA_KEY_PORT, "" + server.getPort());
        SPUtil.save(app, SPUtil.ANYCHAT_KEY_IP, "127.0.0.1");
        SPUtil.save(app, SPUtil.ANYCHAT_KEY_PORT, "" + server.getVideoPort());
        StringManager.JAVA_IP = "127.0.0.1";
        StringManager.JAVA_PORT = server.getPort();
        StringManager.ANYCHAT_IP = "127.0.0.1";
        StringManager.ANYCHAT_PORT = server.getVideoPort();
        // FileProvider caches its roots statically, but each test has its own app folders.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        if (answering != null) answering.stop(0);
    }

    /** Points the app at a server that gives this JSON to requests whose path ends with the given one, and 404 to the rest. */
    protected void serverAnswering(String path, String json) throws Exception {
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            boolean mine = ex.getRequestURI().getPath().endsWith(path);
            ex.sendResponseHeaders(mine ? 200 : 404, mine ? body.length : -1);
            if (mine) ex.getResponseBody().write(body);
            ex.close();
        });
        answering.start();
        StringManager.JAVA_PORT = answering.getAddress().getPort();
    }

    /** Runs the main looper (and real time for the app's worker threads) until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent);
        return controller.setup().get();
    }

    /** The next screen the activity started, opened as the app would open it. */
    protected Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** A view of a dialog by its resource name, found as the dialogs' own code finds it. */
    protected <T extends View> T view(Dialog dialog, String name) {
        return dialog.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    protected <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(new LoadResId(activity).getId(name));
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in through the login screen: SMS code from the stand-in, API login, sign, SDK login. */
    protected UserLoginActivity login() throws Exception {
        final UserLoginActivity login = start(UserLoginActivity.class, null);
        ((EditText) view(login, "et_user_name")).setText(PHONE);
        view(login, "bt_verification_code").performClick();
        waitFor(() -> server.smsCode(PHONE) != null);
        ((EditText) view(login, "et_verification_code")).setText(server.smsCode(PHONE));
        view(login, "bt_login").performClick();
        waitFor(() -> {
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(BusinessListActivity.class.getName());
        });
        return login;
    }

    /**
     * Logs in, taps the first business and its product at this position (slides downloaded when it has a zip), creates the
     * trade on the detail screen and opens the service choice with the extras the ID screens hand on unchanged.
     */
    protected AlternativeActivity serviceChoice(int product) throws Exception {
        final Activity list = follow(login());
        final GridView business = view(list, "gv_business");
        waitFor(() -> business.getAdapter() != null && business.getAdapter().getCount() > 0);
        business.performItemClick(null, 0, 0);
        final Activity products = follow(list);
        final GridView grid = view(products, "gv_product");
        waitFor(() -> grid.getAdapter().getCount() > product);
        grid.performItemClick(null, product, product);
        waitFor(() -> shadowOf(products).peekNextStartedActivity() != null);
        final Activity detail = follow(products);
        view(detail, "userNext").performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent id = shadowOf(detail).getNextStartedActivity();
        return start(AlternativeActivity.class, new Intent(app, AlternativeActivity.class).putExtras(id));
    }
}

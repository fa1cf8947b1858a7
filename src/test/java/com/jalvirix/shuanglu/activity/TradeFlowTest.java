/*
 * Drives the trade flow screens under Robolectric against the stub API server held in `server`,
 * checking both the normal path and the refusals along it. The private helpers stack:
 * `businessList` logs in and waits for the grid, `products` opens the first business, `idScreen`
 * goes through the first product's detail, `userInfo` captures both ID sides, and `alternative`
 * fills and submits the personal fields. Each test starts from the deepest helper it needs, or
 * starts one screen directly with hand-built extras. Later steps read the latest dialog, toast and
 * started intent that earlier steps leave behind, so several tests reset or clear these before the
 * next check.
 */
package com.jalvirix.shuanglu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.MyApp;
import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.stub.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import in.srain.cube.views.ptr.PtrFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the business list through the ID screens to the service choice, and the completion screen. */
public class TradeFlowTest extends AppTestBase {

    private int id(String name) {
        // Tests refer to views and drawables by resource name; `LoadResId` turns the name into the
        // generated id.
        return new LoadResId(app).getId(name);
    }

    private String text(Activity a, String name) {
        // The cast throws `ClassCastException` if the named view is not a `TextView`.
        return ((TextView) view(a, name)).getText().toString();
    }

    /** The picture came: the image no longer shows the placeholder set while loading. */
    private boolean loaded(ImageView image) {
        // Counts as loaded whenever the drawable came from any resource other than
        // "iv_loading_fail".
        return shadowOf(image.getDrawable()).getCreatedFromResId() != new LoadResId(app).getDrawableId("iv_loading_fail");
    }

    private boolean visible(Activity a, String name) {
        // Only `VISIBLE` counts; both `INVISIBLE` and `GONE` give false.
        return view(a, name).getVisibility() == View.VISIBLE;
    }

    private void type(Activity a, String name, String text) {
        ((EditText) view(a, name)).setText(text);
    }

    /** The screen the activity starts next, once its answer has come. */
    private Activity next(final Activity from) throws Exception {
        // `peekNextStartedActivity` leaves the intent queued, so `follow` still finds it after the
        // wait ends.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    private void tap(Activity a, String grid, int position) {
        GridView g = view(a, grid);
        // The item view comes from the adapter, and the position is passed as both position and
        // id, so the grid's item listener fires as for a real tap.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
    }

    private BusinessListActivity businessList() throws Exception {
        final BusinessListActivity list = (BusinessListActivity) follow(login());
        // The grid fills after the server answers, so the helper waits for at least one item
        // before any test reads it.
        waitFor(() -> ((GridView) view(list, "gv_business")).getAdapter().getCount() > 0);
        return list;
    }

    private ProductListActivity products() throws Exception {
        BusinessListActivity list = businessList();
        // `follow` runs right after the tap, with no wait, so opening a business must start the
        // product list at once.
        tap(list, "gv_business", 0);
        return (ProductListActivity) follow(list);
    }

    private IdActivity idScreen() throws Exception {
        ProductListActivity products = products();
        // Product 0 carries a zip, so a download runs before its detail screen opens; `next` waits
        // through it.
        tap(products, "gv_product", 0);
        Activity detail = next(products);
        // On the detail screen, "userNext" creates the trade and opens the ID screen.
        view(detail, "userNext").performClick();
        return (IdActivity) next(detail);
    }

    /** Chooses an entry of the bottom selector opened by tapping the view. */
    private void choose(Activity a, String viewName, String entry) {
        view(a, viewName).performClick();
        // The selector's entries live in "ll_barContent" inside the latest popup window.
        ViewGroup items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id("ll_barContent"));
        // Non-Button children are skipped, and the loop does not stop at a match, so every button
        // with the label is clicked; if none matches, nothing happens.
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof Button && entry.equals(((Button) items.getChildAt(i)).getText().toString()))
                items.getChildAt(i).performClick();
    }

    private static void writeJpeg(OutputStream out) throws Exception {
        // The stream is closed here even when writing fails, so callers hand over a fresh stream
        // they no longer use.
        try (OutputStream o = out) {
            // A new 64×40 RGB image is all black, which is enough for the app to decode and
            // upload.
            ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
    }

    /** The front from the camera (written where the app asked), the back from the gallery. */
    private void capture(IdActivity id) throws Exception {
        choose(id, "frontImage", "相机");
        ShadowActivity.IntentForResult camera = shadowOf(id).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture goes to the `Uri` the activity put in `EXTRA_OUTPUT`, as a real camera app
        // would save it there.
        writeJpeg(app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // A camera result has no data intent; the activity reads the picture from the output `Uri`
        // it chose.
        shadowOf(id).receiveResult(camera.intent, Activity.RESULT_OK, null);
        choose(id, "oppositeImage", "相册");
        ShadowActivity.IntentForResult gallery = shadowOf(id).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = new File(app.getCacheDir(), "gallery.jpg");
        writeJpeg(new java.io.FileOutputStream(picked));
        // A gallery result carries the picked file's `Uri` as the intent's data.
        shadowOf(id).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Clears the camera and gallery intents from the queue, so later `next` or `peek` calls
        // only see the screen opened by "idNext".
        shadowOf(id).clearNextStartedActivities();
    }

    private UserInfoActivity userInfo() throws Exception {
        IdActivity id = idScreen();
        capture(id);
        view(id, "idNext").performClick();
        return (UserInfoActivity) next(id);
    }

    /** Sets the picker of the open date dialog to the year and saves. */
    private void pickDate(Activity a, String field, int year) {
        view(a, field).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A year of 0 or less leaves the picker at its default, which gives some valid date.
        if (year > 0) ((NumberPicker) d.findViewById(id("year"))).setValue(year);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets pending main-looper work run, so the chosen date reaches the field before it is
        // read.
        idle(10);
    }

    private AlternativeActivity alternative() throws Exception {
        UserInfoActivity info = userInfo();
        type(info, "nameEdt", "李四");
        type(info, "idEdt", "11010519900115002X");
        type(info, "et_national", "汉");
        type(info, "addressEdt", "北京市东城区1号");
        // The sex field is filled through its bottom selector, not by typing.
        choose(info, "sexEdt", "女");
        pickDate(info, "birthEdt", 1990);
        // The validity date keeps the picker's default; the test only checks its format.
        pickDate(info, "validEdt", 0);
        // The button enables only once every field is filled.
        assertTrue(view(info, "userNext").isEnabled());
        view(info, "userNext").performClick();
        return (AlternativeActivity) next(info);
    }

    @Test
    public void businessListLoadsRefreshesAndAsksBeforeLogout() throws Exception {
        BusinessListActivity list = businessList();
        final GridView grid = view(list, "gv_business");
        // The stub's business data holds two entries.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(visible(list, "rotate_header_list_view_frame"));
        assertFalse(visible(list, "ll_business_no_data"));
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("理财业务", ((TextView) item.findViewById(id("serviceTitle"))).getText().toString());
        final ImageView image = item.findViewById(id("image"));
        waitFor(() -> loaded(image));

        final PtrFrameLayout ptr = view(list, "rotate_header_list_view_frame");
        // the host's animation clock stands still while the looper idles, so the header moves without animating
        ptr.setDurationToClose(0);
        ptr.setDurationToCloseHeader(0);
        // Starts a refresh at once, the same as a user pulling the list down.
        ptr.autoRefresh(true, 0);
        assertTrue(ptr.isRefreshing());
        waitFor(() -> !ptr.isRefreshing());
        // The count stays 2 after the refresh, so the reload replaces the list instead of
        // appending to it.
        assertEquals(2, grid.getAdapter().getCount());

        // Back does not leave the list; it first asks whether to log out.
        list.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否要退出登录？", ((TextView) ask.findViewById(id("tv_title"))).getText().toString());
        ask.findViewById(id("btn_cancel")).performClick();
        // Cancel only closes the dialog; the list stays open.
        assertFalse(list.isFinishing());
        list.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(id("btn_confirm")).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void productWithZipDownloadsItFirstAndWithoutOpensDirectly() throws Exception {
        final ProductListActivity products = products();
        assertEquals(2, ((GridView) view(products, "gv_product")).getAdapter().getCount());
        MyApp myApp = (MyApp) app;

        // Product 1 has no zip, so its detail opens directly and `isHasZip` stays false.
        tap(products, "gv_product", 1);
        Activity plain = next(products);
        assertTrue(plain instanceof ProductDetailActivity);
        assertFalse(myApp.isHasZip());

        tap(products, "gv_product", 0);
        // Product 0 first shows a progress dialog; the check on "progressBar1" tells it apart from
        // other dialogs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id("progressBar1")) != null);
        final Dialog progress = ShadowDialog.getLatestDialog();
        next(products);
        // By the time the next screen starts, the progress dialog is closed and the zip state
        // records product "P1001".
        assertFalse(progress.isShowing());
        assertTrue(myApp.isHasZip());
        assertTrue(myApp.getPptDetail().contains("P1001"));
    }

    @Test
    public void productDetailShowsFieldsAndCreatesTrade() throws Exception {
        ProductListActivity products = products();
        tap(products, "gv_product", 0);
        final Activity detail = next(products);
        assertTrue(text(detail, "tv_product_name").contains("稳盈理财1号"));
        assertEquals("5万元", text(detail, "tv_minimumamount"));
        waitFor(() -> loaded(view(detail, "iv_img")));

        view(detail, "userNext").performClick();
        Activity id = next(detail);
        assertTrue(id instanceof IdActivity);
        String tradeno = id.getIntent().getStringExtra("tradeno");
        // The trade row on the server is keyed by the `tradeno` passed in the intent, and it
        // records business 1, product 101 and the same `createdtime`.
        Map<String, String> trade = server.trade(tradeno);
        assertEquals("1", trade.get("businessid"));
        assertEquals("101", trade.get("productid"));
        assertEquals(trade.get("createdtime"), id.getIntent().getStringExtra("createdtime"));
        assertEquals("稳盈理财1号", id.getIntent().getStringExtra("productName"));
    }

    @Test
    public void agreementMustBeTicked() throws Exception {
        Intent intent = new Intent(app, AgreementActivity.class).putExtra("tradeno", "T1").putExtra("productnumber", "P1001")
                .putExtra("productName", "稳盈理财1号").putExtra("createdtime", "2024-01-01 10:00:00");
        AgreementActivity agreement = start(AgreementActivity.class, intent);
        assertFalse(view(agreement, "next").isEnabled());
        // `performClick` runs the listener even on a disabled view, so this checks the activity's
        // own guard: a toast and no new screen.
        view(agreement, "next").performClick();
        assertEquals("请同意上述协议！", toast());
        assertNull(shadowOf(agreement).peekNextStartedActivity());
        ((CheckBox) view(agreement, "register_ch1")).setChecked(true);
        assertTrue(view(agreement, "next").isEnabled());
        view(agreement, "next").performClick();
        // Once the box is ticked, the ID screen opens with the trade number and time passed
        // through unchanged.
        Activity id = follow(agreement);
        assertTrue(id instanceof IdActivity);
        assertEquals("T1", id.getIntent().getStringExtra("tradeno"));
        assertEquals("2024-01-01 10:00:00", id.getIntent().getStringExtra("createdtime"));
    }

    @Test
    public void idCaptureUploadsBothSides() throws Exception {
        IdActivity id = idScreen();
        String tradeno = id.getIntent().getStringExtra("tradeno");
        // "idNext" stays disabled until both sides have pictures.
        assertFalse(view(id, "idNext").isEnabled());
        capture(id);
        assertNotNull(((ImageView) view(id, "frontImage")).getDrawable());
        assertNotNull(((ImageView) view(id, "oppositeImage")).getDrawable());
        assertTrue(view(id, "idNext").isEnabled());

        view(id, "idNext").performClick();
        Activity info = next(id);
        assertTrue(info instanceof UserInfoActivity);
        Map<String, String> trade = server.trade(tradeno);
        // Each stored file name on the trade refers to a non-empty upload on the server.
        assertTrue(server.uploaded(trade.get("idcard_front")).length > 0);
        assertTrue(server.uploaded(trade.get("idcard_back")).length > 0);
        // The recognition results go forward as extras: front data with "idCardNo", back data with
        // "expiryDate".
        assertTrue(info.getIntent().getStringExtra("frontInfo").contains("idCardNo"));
        assertTrue(info.getIntent().getStringExtra("oppoInfo").contains("expiryDate"));
    }

    @Test
    public void idInfoSubmitsTheCorrectedFields() throws Exception {
        AlternativeActivity alternative = alternative();
        String tradeno = alternative.getIntent().getStringExtra("tradeno");
        Map<String, String> trade = server.trade(tradeno);
        assertEquals("李四", trade.get("username"));
        // Choosing "女" is stored as "1".
        assertEquals("1", trade.get("usersex"));
        assertEquals("11010519900115002X", trade.get("idcardnum"));
        // Only the year is set in the picker, so the month and day may vary.
        assertTrue(trade.get("idcardbirth").matches("1990-\\d\\d-\\d\\d"));
        assertTrue(trade.get("idcardinvaildtime").matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("汉", trade.get("idcardnation"));
        assertEquals("北京市东城区1号", trade.get("idcardaddress"));
    }

    @Test
    public void serviceChoiceUpdatesTradeAndOpensNextScreen() throws Exception {
        final AlternativeActivity alternative = alternative();
        String tradeno = alternative.getIntent().getStringExtra("tradeno");
        // The choices appear only after the server's answer, so the test waits for them.
        waitFor(() -> visible(alternative, "imageView1"));
        assertTrue(visible(alternative, "imageView2"));

        view(alternative, "imageView1").performClick();
        waitFor(() -> shadowOf(alternative).peekNextStartedActivity() != null);
        // `getNextStartedActivity` removes the intent from the queue, so the second wait sees only
        // the queue screen.
        Intent self = shadowOf(alternative).getNextStartedActivity();
        assertEquals(BeforeSelfServiceActivity.class.getName(), self.getComponent().getClassName());
        assertEquals(tradeno, self.getStringExtra("tradeno"));
        // Self service stores `fxModel` "1" on the trade; the queue choice below stores "3".
        assertEquals("1", server.trade(tradeno).get("fxModel"));

        view(alternative, "imageView2").performClick();
        waitFor(() -> shadowOf(alternative).peekNextStartedActivity() != null);
        Intent queue = shadowOf(alternative).getNextStartedActivity();
        assertEquals(QueueActivity.class.getName(), queue.getComponent().getClassName());
        assertEquals("P1001", queue.getStringExtra("productnumber"));
        assertEquals("3", server.trade(tradeno).get("fxModel"));
    }

    @Test
    public void completionShowsTradeAndReturnsToList() throws Exception {
        Intent intent = new Intent(app, ProcessCompleteActivity.class).putExtra("tradeno", "202401011000000001")
                .putExtra("productnumber", "P1001").putExtra("productName", "稳盈理财1号").putExtra("createdtime", "2024-01-01 10:00:00");
        ProcessCompleteActivity done = start(ProcessCompleteActivity.class, intent);
        assertEquals("稳盈理财1号", text(done, "tv_product_name"));
        assertEquals("202401011000000001", text(done, "tv_tradeno"));
        assertEquals("2024-01-01 10:00:00", text(done, "tv_date"));
        assertEquals("待审核", text(done, "tv_status"));
        // Returning true from `onKeyDown` while the screen does not finish means Back is swallowed
        // here.
        assertTrue(done.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(done.isFinishing());
        view(done, "idPrevious").performClick();
        // the list is the hub: returning to it clears the finished trade's screens above it
        Intent list = shadowOf(done).peekNextStartedActivity();
        // The manifest launch mode of the list is `singleTask`.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(list.getComponent(), 0).launchMode);
        assertTrue(follow(done) instanceof BusinessListActivity);
        assertTrue(done.isFinishing());
    }

    @Test
    public void businessListEmptyOrUnreachable() throws Exception {
        // A fresh data directory holds the stub's settings and an empty business list.
        File data = java.nio.file.Files.createTempDirectory("api").toFile();
        java.nio.file.Files.copy(new File("stubs/server/data/settings.properties").toPath(), new File(data, "settings.properties").toPath());
        java.nio.file.Files.write(new File(data, "businesses.json").toPath(), "[]".getBytes("UTF-8"));
        server.stop();
        // A new stub serves that directory, and the app is pointed at the port it reports.
        server = new ApiServer("127.0.0.1", 0, 0, data).start();
        StringManager.JAVA_PORT = server.getPort();
        final BusinessListActivity empty = start(BusinessListActivity.class, null);
        waitFor(() -> visible(empty, "ll_business_no_data"));
        // With no businesses, the no-data view replaces the list frame.
        assertFalse(visible(empty, "rotate_header_list_view_frame"));

        // With the server down, the list request fails and shows a toast.
        server.stop();
        BusinessListActivity down = start(BusinessListActivity.class, null);
        waitFor(() -> "获取业务列表失败".equals(toast()));
        // the list frame stays up, so a pull can try again
        assertTrue(visible(down, "rotate_header_list_view_frame"));
    }

    @Test
    public void productScreensRefuseFailures() throws Exception {
        // `isLogin` is a static flag, so it is saved here and put back in `finally` for the tests
        // that follow.
        boolean wasLogin = MyApp.isLogin;
        File taken = new File(Environment.getExternalStorageDirectory(), "XXXX");
        // Entry "109" is unknown to the server, and entry "101" is a real product that has a zip.
        Intent intent = new Intent(app, ProductListActivity.class).putExtra("currentBusinessid", "1").putExtra("productset",
                "[{\"id\":\"109\",\"name\":\"无此产品\",\"productnumber\":\"P9999\",\"picurl\":\"pic/none.png\"},"
                        + "{\"id\":\"101\",\"name\":\"稳盈理财1号\",\"productnumber\":\"P1001\",\"picurl\":\"pic/p1001.png\"}]");
        ProductListActivity products = start(ProductListActivity.class, intent);
        tap(products, "gv_product", 0);
        waitFor(() -> "查询产品信息失败".equals(toast()));
        try {
            // With `isLogin` false, the tap is refused with a network message before any download
            // starts.
            MyApp.isLogin = false;
            tap(products, "gv_product", 1);
            waitFor(() -> "网络不稳定，正在努力重连，请稍后重试。".equals(toast()));
            MyApp.isLogin = true;
            // A file named "XXXX" placed in external storage makes the zip download fail with
            // "下载失败", after which the progress dialog closes.
            assertTrue(taken.createNewFile());
            tap(products, "gv_product", 1);
            waitFor(() -> "下载失败".equals(toast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(products).peekNextStartedActivity());
        } finally {
            MyApp.isLogin = wasLogin;
            taken.delete();
        }

        // a product the server has no page rows for is refused too
        serverAnswering("client/listProductPage", "{\"errorcode\":0,\"content\":{\"rows\":[]}}");
        // The same toast text is expected again, so the old toast is cleared; otherwise the wait
        // would pass at once.
        ShadowToast.reset();
        tap(products, "gv_product", 1);
        waitFor(() -> "查询产品信息失败".equals(toast()));
        assertNull(shadowOf(products).peekNextStartedActivity());

        // An empty product set shows the no-data view instead of the grid.
        ProductListActivity none = start(ProductListActivity.class, new Intent(app, ProductListActivity.class).putExtra("productset", "[]"));
        idle(10);
        assertTrue(visible(none, "ll_business_no_data"));
        assertFalse(visible(none, "gv_product"));
    }

    @Test
    public void idCaptureIgnoresCancelsAndReportsUploadFailure() throws Exception {
        IdActivity id = start(IdActivity.class, new Intent(app, IdActivity.class).putExtra("tradeno", "T1"));
        choose(id, "frontImage", "相机");
        // A cancelled camera result is ignored.
        shadowOf(id).receiveResult(shadowOf(id).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        choose(id, "oppositeImage", "相册");
        // An OK gallery result with no data `Uri` is ignored too, so neither side gets a picture.
        shadowOf(id).receiveResult(shadowOf(id).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(id).clearNextStartedActivities();
        assertNull(((ImageView) view(id, "frontImage")).getDrawable());
        assertFalse(view(id, "idNext").isEnabled());

        capture(id);
        // Stopping the server after capture makes recognition of the front side fail when "idNext"
        // is pressed.
        server.stop();
        view(id, "idNext").performClick();
        waitFor(() -> "正面身份证识别失败".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(id).peekNextStartedActivity());
    }

    @Test
    public void idInfoPrefillAndNumberRules() throws Exception {
        // Each recognition extra is JSON followed by "#" and an image `Uri`. The empty "idCardNo"
        // leaves the number field empty, so the button starts disabled.
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra("tradeno", "nosuch")
                .putExtra("frontInfo", "{\"name\":\"张三\",\"sex\":\"女\",\"nation\":\"汉\",\"birth\":\"19900115\",\"address\":\"北京市\",\"idCardNo\":\"\"}#file:///none.jpg")
                .putExtra("oppoInfo", "{\"expiryDate\":\"20300101\"}#file:///none.jpg");
        UserInfoActivity info = start(UserInfoActivity.class, intent);
        assertEquals("张三", text(info, "nameEdt"));
        assertEquals("女", text(info, "sexEdt"));
        // Birth "19900115" is shown as "1990-01-15", and expiry "20300101" as "2030-01-01".
        assertEquals("1990-01-15", text(info, "birthEdt"));
        assertEquals("2030-01-01", text(info, "validEdt"));
        assertEquals("北京市", text(info, "addressEdt"));
        assertFalse(view(info, "userNext").isEnabled());

        EditText number = view(info, "idEdt");
        // The cases are 16 digits (wrong length), month 13, day 00, and 15 characters ending in X
        // (all wrong format).
        String[][] rules = {{"1101051990011500", "身份证号码长度不对"}, {"110105199013150021", "身份证号码格式不对"},
                {"110105199001000021", "身份证号码格式不对"}, {"11010590011500X", "身份证号码格式不对"}};
        for (String[] rule : rules) {
            number.setText(rule[0]);
            assertTrue(view(info, "userNext").isEnabled());
            view(info, "userNext").performClick();
            assertEquals(rule[0], rule[1], toast());
        }
        // A 15-digit number passes the local check, so the only remaining problem is the empty
        // address.
        number.setText("110105900115002");
        type(info, "addressEdt", "");
        assertFalse(view(info, "userNext").isEnabled());
        view(info, "userNext").performClick();
        assertEquals("请输入地址", toast());
        type(info, "addressEdt", "北京市");
        view(info, "userNext").performClick();
        // Trade "nosuch" does not exist on the server, so the request is refused after the local
        // checks pass.
        waitFor(() -> "交易流水不存在".equals(toast()));
        // A lowercase "x" check digit also passes the local rules.
        number.setText("11010519900115002x");
        ShadowToast.reset();
        view(info, "userNext").performClick();
        waitFor(() -> "交易流水不存在".equals(toast()));
        assertNull(shadowOf(info).peekNextStartedActivity());
    }

    @Test
    public void processTypeDecidesTheChoices() throws Exception {
        // processType "1" shows only self service (imageView1), "2" only the queue (imageView2),
        // and "3" or "0" both.
        String[][] cases = {{"1", "self"}, {"2", "queue"}, {"3", "both"}, {"0", "both"}};
        AlternativeActivity last = null;
        for (String[] c : cases) {
            server.settings().setProperty("processType", c[0]);
            final AlternativeActivity a = start(AlternativeActivity.class, new Intent(app, AlternativeActivity.class).putExtra("tradeno", "nosuch"));
            // The choices are shown only once the server answers with the process type.
            waitFor(() -> visible(a, "imageView1") || visible(a, "imageView2"));
            assertEquals(c[0], !"queue".equals(c[1]), visible(a, "imageView1"));
            assertEquals(c[0], !"self".equals(c[1]), visible(a, "imageView2"));
            last = a;
        }
        ((MyApp) app).setHasZip(false);
        // With no zip loaded, self service is refused with a toast before any request.
        view(last, "imageView1").performClick();
        assertEquals("该服务暂未开放", toast());
        view(last, "imageView2").performClick();
        // The queue choice updates the trade, which fails for "nosuch", so no screen opens.
        waitFor(() -> "更新流水失败".equals(toast()));
        assertNull(shadowOf(last).peekNextStartedActivity());
    }
}

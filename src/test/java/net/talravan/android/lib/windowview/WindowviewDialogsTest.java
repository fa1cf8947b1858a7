/*
 * Shows each dialog helper of a window-view library on the sample MainActivity and reads back the
 * views it fills in. text returns a view's text only while it is visible, so a null means the
 * dialog hid that part. The second test checks that KLDialog keeps unset buttons and their divider
 * lines gone, shows them once they are set on the open dialog, applies a text color, and runs each
 * button's own listener on click.
 */
package net.talravan.android.lib.windowview;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.utils.LoadManager;

import net.zalnetro.basic.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WindowviewDialogsTest extends AppTestBase {

    private String text(Dialog d, String name) {
        TextView tv = view(d, name);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    @Test
    public void dialogsShowTheirContent() {
        MainActivity sample = start(MainActivity.class, null);
        // setIcon with no argument still makes the icon view visible, as checked below.
        KLHintDialog hint = new KLHintDialog(sample).setIcon().setMessage("正在下载新版");
        hint.show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, view(d, "dialog_hint_icon").getVisibility());
        assertEquals("正在下载新版", text(d, "dialog_hint_message"));
        hint.cancel();
        assertFalse(d.isShowing());

        LoadManager loading = new LoadManager(sample, null);
        loading.startProgress("加载中");
        d = ShadowDialog.getLatestDialog();
        assertEquals("加载中", text(d, "dialog_title"));
        loading.dismissProgress();
        assertFalse(d.isShowing());

        // Child 1 of vs_ll_content ends up holding the text after the newline, as the assertion
        // below reads it.
        new VersionDialog(sample).setTitle("最新版本v2.0").setMessage("一\n二", false).show();
        d = ShadowDialog.getLatestDialog();
        assertEquals("最新版本v2.0", text(d, "vs_title"));
        assertEquals("二", ((TextView) ((ViewGroup) view(d, "vs_ll_content")).getChildAt(1)).getText().toString());

        // KLToast shows a popup window, not a Toast, and its text view reads a text that no caller
        // passed in.
        KLToast.showToast(sample).show();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("哈哈哈哈", ((TextView) popup.getContentView().findViewById(R.id.txt_toast)).getText().toString());
    }

    @Test
    public void klDialogShowsOnlyTheButtonsSetAndRunsTheirListeners() {
        MainActivity sample = start(MainActivity.class, null);
        final List<String> clicked = new ArrayList<>();
        KLDialog k = new KLDialog(sample).setTitle("提示").setMessage("是否继续？")
                .setSureButton("继续", v -> clicked.add("sure"));
        k.show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("提示", text(d, "dialog_title"));
        assertEquals("是否继续？", text(d, "dialog_message"));
        assertEquals("继续", text(d, "dialog_sure"));
        // While only the sure button is set, the cancel and negative buttons and their lines stay
        // gone.
        String[] more = {"dialog_cancel", "dialog_sure_line", "dialog_negative", "dialog_negative_line"};
        for (String name : more)
            assertEquals(name, View.GONE, view(d, name).getVisibility());

        // The setters act on the dialog already showing: the extra buttons and lines appear
        // without calling show again.
        k.setCanselButton("取消", v -> clicked.add("cancel")).setNegativeButton("稍后", v -> clicked.add("negative")).setSureButtonTextColor("#FF0000");
        for (String name : more)
            assertEquals(name, View.VISIBLE, view(d, name).getVisibility());
        // "#FF0000" parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, ((TextView) view(d, "dialog_sure")).getCurrentTextColor());
        view(d, "dialog_negative").performClick();
        view(d, "dialog_cancel").performClick();
        view(d, "dialog_sure").performClick();
        // Each click ran only its own listener, in the order of the clicks.
        assertEquals("[negative, cancel, sure]", clicked.toString());
        k.cancel();
        assertFalse(d.isShowing());
    }
}

/*
 * Small display helpers: toasts, dp-to-pixel conversion, time and date formatting, and view
 * measurement.
 */
package com.jalvirix.shuanglu.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Tools {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to nearest, e.g. 10 dp at density 1.5 gives 15.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 秒数显示为 分:秒，如 65 显示 01:05
     */
    public static String getTimeShowStringTwo(int seconds) {
        // Minutes are not capped at 60, e.g. 3725 seconds shows 62:05.
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 今天起第 offset 天的日期，按 pattern 格式化
     */
    public static String getAssignTime(String pattern, int offset) {
        Calendar calendar = Calendar.getInstance();
        // A negative offset goes back; month and year boundaries roll over.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }

    public static int getMeasureHeight(View view) {
        // UNSPECIFIED lets the view report its natural height without limits from a parent.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    public static DisplayMetrics getWindowPx(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}

// Stand-in for the athird.picker date picker library: drives the NumberPickers of the app's timepicker layout.
package athird.picker.wheelview;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

public class WheelMain {
    private static int START_YEAR = 1990, END_YEAR = 2100;
    public int screenheight;
    private final NumberPicker year, month, day, hour, min;

    public WheelMain(Activity activity, View view, boolean hasTime) {
        year = picker(activity, view, "year");
        month = picker(activity, view, "month");
        day = picker(activity, view, "day");
        hour = picker(activity, view, "hour");
        min = picker(activity, view, "min");
        if (!hasTime) {
            hour.setVisibility(View.GONE);
            min.setVisibility(View.GONE);
        }
    }

    private static NumberPicker picker(Activity activity, View view, String name) {
        return (NumberPicker) view.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    public static void setSTART_YEAR(int year) {
        START_YEAR = year;
    }

    public static void setEND_YEAR(int year) {
        END_YEAR = year;
    }

    /* month 从0开始（Calendar.MONTH），时分取当前时间 */
    public void initDateTimePicker(int y, int m, int d) {
        Calendar now = Calendar.getInstance();
        set(year, START_YEAR, END_YEAR, y);
        set(month, 1, 12, m + 1);
        set(day, 1, daysInMonth(), d);
        set(hour, 0, 23, now.get(Calendar.HOUR_OF_DAY));
        set(min, 0, 59, now.get(Calendar.MINUTE));
        NumberPicker.OnValueChangeListener dayRange = (picker, oldVal, newVal) -> day.setMaxValue(daysInMonth());
        year.setOnValueChangedListener(dayRange);
        month.setOnValueChangedListener(dayRange);
    }

    private int daysInMonth() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static void set(NumberPicker picker, int minValue, int maxValue, int value) {
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(Math.max(minValue, Math.min(maxValue, value)));
    }

    public String getTime() {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year.getValue(), month.getValue(),
                day.getValue(), hour.getValue(), min.getValue());
    }
}

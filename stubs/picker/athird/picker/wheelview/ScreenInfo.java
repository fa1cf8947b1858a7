// Stand-in for the athird.picker date picker library: screen size for the picker.
package athird.picker.wheelview;

import android.app.Activity;

public class ScreenInfo {
    private final Activity activity;

    public ScreenInfo(Activity activity) {
        this.activity = activity;
    }

    public int getHeight() {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}

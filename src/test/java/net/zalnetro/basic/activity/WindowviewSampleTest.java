/*
 * Clicks each of the five buttons on the sample MainActivity and checks that every click shows a
 * toast, the last one reading get.
 */
package net.zalnetro.basic.activity;

import android.view.ViewGroup;

import com.jalvirix.shuanglu.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class WindowviewSampleTest extends AppTestBase {

    @Test
    public void eachRequestShowsItsToast() {
        MainActivity sample = start(MainActivity.class, null);
        // The buttons are the children of the first view under the content frame.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, buttons.getChildCount());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
        }
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals("get", toast());
    }
}

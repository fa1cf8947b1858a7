package net.zalnetro.basic.activity;

import com.jalvirix.shuanglu.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class WindowviewSampleTest extends AppTestBase {

    @Test
    public void eachRequestShowsItsToast() {
        MainActivity sample = start(MainActivity.class, null);
        sample.RequestKLDialog(null);
        sample.RequestVersionDialog(null);
        sample.RequestKLLoadingDialog(null);
        sample.RequestKLToast(null);
        sample.RequestKLHintDialog(null);
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals("get", toast());
    }
}

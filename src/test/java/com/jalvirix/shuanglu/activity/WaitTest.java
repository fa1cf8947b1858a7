/*
 * Opens the wait screen with an empty intent and checks its title, then presses "userNext" and
 * checks that the screen it starts is another wait screen with the same title.
 */
package com.jalvirix.shuanglu.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WaitTest extends AppTestBase {

    @Test
    public void nextOpensAnotherWaitScreen() throws Exception {
        WaitActivity wait = start(WaitActivity.class, new Intent(app, WaitActivity.class));
        assertEquals("在线等待", ((TextView) view(wait, "anychatTitle")).getText().toString());
        view(wait, "userNext").performClick();
        Activity next = follow(wait);
        assertTrue(next instanceof WaitActivity);
        assertEquals("在线等待", ((TextView) view(next, "anychatTitle")).getText().toString());
    }
}

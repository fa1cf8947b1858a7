/*
 * Plays the remote agent against the queue screen and the two assisted-service screens, calling
 * the SDK callbacks on the activities with AGENT as sender and ROOM as room. queue and called
 * carry a service choice into the queue and then into the room screen, so each scenario starts
 * from serviceChoice and chains them in that order. agent sends commands into a screen, and sign
 * drives the signature pad. sent and sdkLog read what the app passed out, from the messages logged
 * under the AnyChatSDK tag. The test server's trade records are checked where the app should have
 * written them.
 */
package com.jalvirix.shuanglu.activity;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.utils.StringManager;
import com.soltetra.anychat.AnyChatCoreSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Queue and assisted service; the test acts as the remote agent by delivering the SDK's callbacks. */
public class AssistedServiceTest extends AppTestBase {
    /**
     * Sender id and room number used for every agent callback; the opened room screen must carry
     * them as webUserId and roomNumber, and sent() picks outgoing buffers addressed to AGENT.
     */
    private static final int AGENT = 9001, ROOM = 1234;

    /**
     * Clicks the queue button once it is visible, takes the screen it starts, and returns only
     * after the position reads "1", so callers begin with the entry update already shown.
     */
    private QueueActivity queue(AlternativeActivity choice) throws Exception {
        View queueBtn = view(choice, "imageView2");
        waitFor(() -> queueBtn.getVisibility() == View.VISIBLE);
        queueBtn.performClick();
        waitFor(() -> shadowOf(choice).peekNextStartedActivity() != null);
        QueueActivity queue = (QueueActivity) follow(choice);
        TextView number = view(queue, "queue_show_number2");
        waitFor(() -> "1".equals(number.getText().toString()));
        return queue;
    }

    /** The agent calls from the queue; the assisted screen it opens. */
    private BaseActivity called(QueueActivity queue) throws Exception {
        // Same arguments as the successful call in queuesUntilTheAgentCalls; a nonzero third
        // argument, as in queuePositionRulesAndErrors, closes the queue without starting a screen.
        queue.OnAnyChatVideoCallEvent(3, AGENT, 0, 0, ROOM, "");
        BaseActivity room = (BaseActivity) follow(queue);
        // Idling lets the room lay out and possibly start its tip; popping that intent here keeps
        // TipsActivity out of later next() checks.
        idle(100);
        Intent tip = shadowOf(room).getNextStartedActivity();
        assertTrue(tip == null || tip.getComponent().getClassName().equals(TipsActivity.class.getName()));
        if (tip != null) { // the first session's tip marks the local video, as laid out
            View video = view(room, "sv_Location");
            int[] at = new int[2];
            video.getLocationOnScreen(at);
            assertTrue(video.getWidth() > 0);
            // The "loc" extra holds left, top, right and bottom in screen coordinates: a 200x150
            // view at (10, 50) must give {10, 50, 210, 200}.
            assertArrayEquals(new int[]{at[0], at[1], at[0] + video.getWidth(), at[1] + video.getHeight()}, tip.getIntArrayExtra("loc"));
        }
        return room;
    }

    /**
     * The data argument is spliced in raw, so it must already be JSON text such as "{}"; the UTF-8
     * bytes and their length reach the screen as if AGENT had sent them.
     */
    private static void agent(BaseActivity screen, String command, String data) throws Exception {
        byte[] b = ("{\"command\":\"" + command + "\",\"data\":" + data + "}").getBytes("UTF-8");
        screen.OnAnyChatTransBuffer(AGENT, b, b.length);
    }

    /**
     * Joins every message logged under the AnyChatSDK tag, one per line; the assertions find the
     * app's SDK calls, such as VideoCallControl and TransBuffer, in this text.
     */
    private static String sdkLog() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnyChatSDK")) b.append(item.msg).append('\n');
        return b.toString();
    }

    /** The last buffer the app sent to the agent with this command, or null. */
    private static JSONObject sent(String command) throws Exception {
        // Every line is scanned and found is overwritten on each match, so the latest buffer wins;
        // the JSON is parsed from the line's first brace onward.
        JSONObject found = null;
        for (String line : sdkLog().split("\n")) {
            if (line.startsWith("TransBuffer " + AGENT + " ")) {
                JSONObject o = new JSONObject(line.substring(line.indexOf('{')));
                if (command.equals(o.getString("command"))) found = o;
            }
        }
        return found;
    }

    /** The agent asks for a signature; the customer signs on the pad and confirms. */
    private static void sign(BaseActivity room) throws Exception {
        agent(room, "do_signature", "{}");
        Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad.isShowing());
        View paint = ((ViewGroup) pad.findViewById(R.id.tablet_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // All three events share down time t and are 50 ms apart, forming one stroke from (20, 20)
        // to (120, 80) that leaves the pad non-empty.
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 80, 0));
        pad.findViewById(R.id.write_pad_ok).performClick();
        // The pad closes on confirm while the upload and the callback to the agent follow later,
        // which is why callers wait for sent("callback_signature").
        assertFalse(pad.isShowing());
    }

    private String next(BaseActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void queuesUntilTheAgentCalls() throws Exception {
        // Choice 0 leads to the slide screen AssistedService1Activity; choice 1 leads to
        // AssistedService2Activity.
        AlternativeActivity choice = serviceChoice(0);
        String tradeno = choice.getIntent().getStringExtra("tradeno");
        QueueActivity queue = queue(choice);
        assertEquals("3", server.trade(tradeno).get("fxModel"));
        assertEquals("您当前的排队位置：", ((TextView) view(queue, "queue_show3")).getText().toString());
        TextView time = view(queue, "queue_time");
        // After 3 s idle the timer reads 00:03 to 00:09; the range allows for ticks already run
        // during the waits in queue().
        idle(3000);
        waitFor(() -> time.getText().toString().matches("00:0[3-9]"));

        // starting_of_video makes the queue answer through VideoCallControl with a call_agent
        // command carrying AGENT and the trade number.
        agent(queue, "starting_of_video", "{}");
        assertTrue(sdkLog(), sdkLog().contains("VideoCallControl 1 " + AGENT + " 0 {\"command\":\"call_agent\",\"data\":{\"userid\":"
                + AGENT + ",\"trade_on\":\"" + tradeno + "\"}}"));
        queue.OnAnyChatVideoCallEvent(3, AGENT, 0, 0, ROOM, "");
        Intent next = shadowOf(queue).peekNextStartedActivity();
        assertEquals(AssistedService1Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(tradeno, next.getStringExtra("tradeno"));
        assertEquals(ROOM, next.getIntExtra("roomNumber", 0));
        assertEquals(AGENT, next.getIntExtra("webUserId", 0));
        assertTrue(queue.isFinishing());
        // the waiting time is no longer polled once the screen is gone
        new Instrumentation().callActivityOnDestroy(queue);
        // The text is blanked after destroy, then over a second passes both in real time and in
        // looper time, so any leftover timer tick would write it again.
        time.setText("");
        Thread.sleep(1200);
        idle(1200);
        assertEquals("", time.getText().toString());
    }

    @Test
    public void queuePositionRulesAndErrors() throws Exception {
        AlternativeActivity choice = serviceChoice(1);
        view(choice, "imageView2").performClick();
        waitFor(() -> shadowOf(choice).peekNextStartedActivity() != null);
        // Built with create() only, so the entry update can be pumped one looper task at a time
        // below.
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class, shadowOf(choice).getNextStartedActivity()).create().get();
        TextView number = view(queue, "queue_show_number2");
        // first shown on entering, before any queue change: nobody ahead is position 1
        for (int i = 0; i < 20 && number.getText().length() == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("1", number.getText().toString());
        idle(100);
        // another object's change is ignored; out of the queue the SDK answers -1, shown as "0"
        AnyChatCoreSDK.ObjectControl(5, 2002, 502, 0, 0, 0, 0, "");
        queue.OnAnyChatObjectEvent(5, 2003, 501, 0, 0, 0, 0, "");
        assertEquals("1", number.getText().toString());
        queue.OnAnyChatObjectEvent(5, 2002, 501, 0, 0, 0, 0, "");
        assertEquals("0", number.getText().toString());

        // an unknown command gets no answer; a failed call closes the queue without opening a screen
        agent(queue, "hello", "{}");
        assertFalse(sdkLog().contains("call_agent"));
        queue.OnAnyChatVideoCallEvent(3, AGENT, 100104, 0, ROOM, "");
        assertNull(shadowOf(queue).peekNextStartedActivity());
        assertTrue(queue.isFinishing());

        // The same choice screen can queue again once the first queue finished; a closed link then
        // toasts and finishes the new queue.
        QueueActivity again = queue(choice);
        again.OnAnyChatLinkCloseMessage(0);
        assertEquals("与服务器的连接已断开", toast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void leavingTheQueueAsksFirst() throws Exception {
        QueueActivity queue = queue(serviceChoice(1));
        view(queue, "queue_btn").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您确定要退出当前排队吗?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(queue.isFinishing());

        // The dialog opens on the down event; the up that follows must neither finish the screen
        // nor dismiss it, which is why the last attempt below sends a down alone.
        queue.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        queue.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(queue.isFinishing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(queue.isFinishing());
        queue.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(queue.isFinishing());
        // Confirming finishes the screen, yet the SDK still reports position 0 until onStop, which
        // turns it to -1 and logs the VideoCallControl call.
        assertEquals(0, AnyChatCoreSDK.ObjectGetIntValue(5, 2002, 502));
        new Instrumentation().callActivityOnStop(queue); // the queue is left when the screen stops
        assertEquals(-1, AnyChatCoreSDK.ObjectGetIntValue(5, 2002, 502));
        assertTrue(sdkLog().contains("VideoCallControl 2 0 100101"));
    }

    @Test
    public void assistedWithSlides() throws Exception {
        AlternativeActivity choice = serviceChoice(0);
        String tradeno = choice.getIntent().getStringExtra("tradeno");
        BaseActivity room = called(queue(choice));
        assertTrue(room instanceof AssistedService1Activity);
        ViewPager pages = view(room, "vp_ppt");
        assertEquals(2, pages.getAdapter().getCount());
        // page_num counts from 1, so page 2 selects pager item 1.
        room.OnAnyChatCoreSDKEvent(32, "{\"command\":\"control_ppt_page\",\"data\":{\"page_num\":2}}");
        assertEquals(1, pages.getCurrentItem());

        sign(room);
        waitFor(() -> sent("callback_signature") != null);
        // The signature file name stored on the trade must be an uploaded file, and the img_url
        // sent to the agent must end with it, along with userId AGENT.
        String signature = server.trade(tradeno).get("signature");
        assertNotNull(server.uploaded(signature));
        JSONObject data = sent("callback_signature").getJSONObject("data");
        assertTrue(data.getString("img_url").endsWith(signature));
        assertEquals(AGENT, data.getInt("userId"));

        // A success result finishes the room, answers business_callback and opens
        // ProcessCompleteActivity with the same trade number.
        agent(room, "business_operation", "{\"result\":\"success\"}");
        assertTrue(room.isFinishing());
        assertNotNull(sent("business_callback"));
        Intent done = shadowOf(room).getNextStartedActivity();
        assertEquals(ProcessCompleteActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(tradeno, done.getStringExtra("tradeno"));
        // The agent leaving after a finished session starts nothing, unlike
        // agentLeavingEndsTheSession where the same message opens the business list.
        room.OnAnyChatUserAtRoomMessage(AGENT, false);
        assertNull(next(room));
    }

    @Test
    public void assistedWithSlidesRules() throws Exception {
        BaseActivity room = called(queue(serviceChoice(0)));
        // An unknown command is ignored, and back is consumed (onKeyDown returns true) without
        // finishing the room or starting another screen.
        agent(room, "unknown_command", "{}");
        assertTrue(room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(room.isFinishing());
        assertNull(next(room));
        // the signed page can't reach the server: the agent gets no signature
        StringManager.JAVA_PORT = 1;
        sign(room);
        // The failure is reported asynchronously, so the toast is awaited before checking that no
        // callback_signature was sent.
        waitFor(() -> "请求数据异常".equals(toast()));
        assertNull(sent("callback_signature"));

        // A failure result toasts, finishes, returns to BusinessListActivity and still answers
        // business_callback.
        agent(room, "business_operation", "{\"result\":\"failure\"}");
        assertEquals("抱歉,您办理的业务已被取消", toast());
        assertTrue(room.isFinishing());
        assertEquals(BusinessListActivity.class.getName(), next(room));
        assertNotNull(sent("business_callback"));
    }

    @Test
    public void assistedWithoutSlides() throws Exception {
        BaseActivity room = called(queue(serviceChoice(1)));
        assertTrue(room instanceof AssistedService2Activity);
        LinearLayout local = view(room, "ll_location"), web = view(room, "ll_web");
        // The local video is added when the room opens; the agent's view only when the room
        // message reports AGENT as present.
        assertEquals(1, local.getChildCount());
        assertEquals(0, web.getChildCount());
        room.OnAnyChatUserAtRoomMessage(AGENT, true);
        assertEquals(1, web.getChildCount());

        agent(room, "business_operation", "{\"result\":\"success\"}");
        assertTrue(room.isFinishing());
        assertNotNull(sent("business_callback"));
        assertEquals(ProcessCompleteActivity.class.getName(), next(room));
        room.OnAnyChatUserAtRoomMessage(AGENT, false);
        assertNull(next(room));
    }

    @Test
    public void agentLeavingEndsTheSession() throws Exception {
        BaseActivity room = called(queue(serviceChoice(1)));
        // A leave by any other user id is ignored; only AGENT leaving toasts and ends the session.
        room.OnAnyChatUserAtRoomMessage(AGENT + 1, false);
        assertFalse(room.isFinishing());
        room.OnAnyChatUserAtRoomMessage(AGENT, false);
        assertEquals("坐席已离开", toast());
        assertTrue(room.isFinishing());
        assertEquals(BusinessListActivity.class.getName(), next(room));
    }
}

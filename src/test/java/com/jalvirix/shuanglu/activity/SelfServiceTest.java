/*
 * Walks the self-service recording flow from the service choice into the room screen, then into
 * the self-service screen. There slides turn with their audio while the video records, the
 * customer signs, and the recording is committed, recorded again, played back or cancelled.
 * beforeSelfService and selfService chain those steps and leave the trade number and the tip
 * intent in fields the tests read later, and readAndSign is the stop-flag and signature step every
 * recording test passes through. Recordings are read from disk under the app's external record
 * folder, and an @After hook stops any recording left running. Separate cases cover the tips
 * overlay, the playback screen and the room screen's permission and entry handling alone.
 */
package com.jalvirix.shuanglu.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvirix.shuanglu.AppTestBase;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.utils.LoadResId;
import com.jalvirix.shuanglu.utils.Md5Util;
import com.jalvirix.shuanglu.utils.StringManager;
import com.jalvirix.shuanglu.wiget.NumberProgressBar;
import com.jalvirix.shuanglu.wiget.TipsView;
import com.soltetra.anychat.AnyChatCoreSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelfServiceTest extends AppTestBase {
    /**
     * Set by beforeSelfService; trade records and the completion intent are checked against it.
     */
    private String tradeno;
    /**
     * The TipsActivity intent selfService popped, kept so tipShownOnceOverTheVideo can check its
     * extras and start it.
     */
    private Intent tip;

    /** The room screen as the service choice opens it for P1001 (slides downloaded, trade created on the way). */
    private BeforeSelfServiceActivity beforeSelfService() throws Exception {
        // Choice 0's self-service button, imageView1, leads to BeforeSelfServiceActivity once it
        // turns visible.
        final AlternativeActivity choice = serviceChoice(0);
        tradeno = choice.getIntent().getStringExtra("tradeno");
        final View selfService = view(choice, "imageView1");
        waitFor(() -> selfService.getVisibility() == View.VISIBLE);
        selfService.performClick();
        waitFor(() -> shadowOf(choice).peekNextStartedActivity() != null);
        return (BeforeSelfServiceActivity) follow(choice);
    }

    /** The SDK stand-in keeps one recording per process: a screen left recording must not carry it into the next test. */
    @After
    public void stopRecording() {
        AnyChatCoreSDK.getInstance(null).StreamRecordCtrlEx(-1, 0, 0, 0, "");
    }

    /** The self-service screen as "start" opens it, once the room is entered; its movable-video tip is taken off the queue. */
    private ActivityController<SelfServiceActivity> selfService() throws Exception {
        BeforeSelfServiceActivity before = beforeSelfService();
        view(before, "btn_start").performClick();
        // setup() creates, starts and resumes the screen, so recording and the slide timing begin
        // at once; popping the tip keeps it out of later checks of what the flow starts.
        ActivityController<SelfServiceActivity> c = Robolectric.buildActivity(SelfServiceActivity.class,
                shadowOf(before).getNextStartedActivity()).setup();
        waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        tip = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tip.getComponent().getClassName());
        return c;
    }

    /**
     * The latest dialog is the confirmation the preceding click opened.
     */
    private void answer(String button) {
        view(ShadowDialog.getLatestDialog(), button).performClick();
    }

    /**
     * One gesture from (20, 20) to (120, 80) with a shared down time, which the pad accepts as a
     * signature.
     */
    private void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 80, 0));
    }

    /** Lets the slides' audio play out, taps the stop flag and signs (an empty or cleared pad is refused); waits for addVideo. */
    private void readAndSign(SelfServiceActivity self) throws Exception {
        // The server's filehashcode before signing; its change after confirming marks that the
        // recording was registered.
        final String before = server.trade(tradeno).get("filehashcode");
        // Polls at most ten times, 500 ms apart, so up to 5 s for the stop flag to appear when the
        // audio ends.
        for (int i = 0; i < 10 && view(self, "iv_stop_flag").getVisibility() != View.VISIBLE; i++) idle(500);
        view(self, "iv_stop_flag").performClick();
        assertEquals(View.INVISIBLE, view(self, "iv_stop_flag").getVisibility());
        Dialog pad = ShadowDialog.getLatestDialog();
        View paint = ((ViewGroup) view(pad, "tablet_view")).getChildAt(0);
        // Confirming an untouched pad toasts and keeps it open.
        view(pad, "write_pad_ok").performClick();
        assertEquals("请您先签名，谢谢。", toast());
        long t = SystemClock.uptimeMillis(); // a touch the system takes back ends the gesture as a release does
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 20, 20, 0));
        stroke(paint);
        view(pad, "write_pad_clear").performClick();
        view(pad, "write_pad_ok").performClick();
        // A stroke wiped by write_pad_clear counts as empty, so the dialog stays up.
        assertTrue(pad.isShowing());
        stroke(paint);
        view(pad, "write_pad_ok").performClick();
        assertFalse(pad.isShowing());
        // Objects.equals also covers a first pass where no hash was stored yet and before is null.
        waitFor(() -> !Objects.equals(before, server.trade(tradeno).get("filehashcode")));
        assertEquals(View.VISIBLE, view(self, "ll_has_sign").getVisibility());
    }

    private static View find(View v, Class<?> type) {
        // Searches children depth-first before testing the view itself, so a match nested inside a
        // matching group is returned first; null when none is found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return type.isInstance(v) ? v : null;
    }

    /** The recordings under the app's record folder, oldest first. */
    private List<File> recordings() {
        List<File> all = new ArrayList<>();
        collect(new File(app.getExternalFilesDir(""), "record"), all);
        return all;
    }

    /**
     * listFiles gives null for a plain file or a missing path: files are added, a missing record
     * folder adds nothing.
     */
    private static void collect(File f, List<File> all) {
        File[] children = f.listFiles();
        if (children == null) {
            if (f.isFile()) all.add(f);
            return;
        }
        // Entries are sorted by path name before descending, so the list order follows the file
        // and folder names.
        Arrays.sort(children);
        for (File c : children) collect(c, all);
    }

    /** Room, slides paged by their audio while recording, signature, upload, completion. */
    @Test
    public void recordsSignsAndCommits() throws Exception {
        SelfServiceActivity self = selfService().get();
        assertEquals(tradeno, self.getIntent().getStringExtra("tradeno"));
        ViewPager slides = view(self, "vp_ppt");
        assertEquals(2, slides.getAdapter().getCount());
        // The first slide's audio ends near 3 s: item 0 is still shown at 2.9 s, item 1 by 3.1 s.
        idle(2900);
        assertEquals(0, slides.getCurrentItem());
        idle(200);
        assertEquals(1, slides.getCurrentItem());
        // At 3.9 s the stop flag is still hidden; it appears only after the second slide's audio,
        // which readAndSign waits for.
        idle(800);
        assertEquals(View.INVISIBLE, view(self, "iv_stop_flag").getVisibility());
        readAndSign(self);
        Map<String, String> trade = server.trade(tradeno);
        assertTrue(server.uploaded(trade.get("signature")).length > 0);
        File video = recordings().get(0);
        // The server received the MD5 of the first recording as filehashcode.
        assertEquals(Md5Util.getMd5ByFile(video), trade.get("filehashcode"));
        List<String> frames = new ArrayList<>();
        try (ZipFile zip = new ZipFile(video)) {
            for (ZipEntry e : Collections.list(zip.entries())) frames.add(e.getName());
        }
        // The recording is a zip of frame images; the second frame's name carries an offset of
        // 3000 to 3099 ms and ends in _2, matching the page turn near 3 s.
        assertTrue(frames.toString(), frames.get(0).equals("001_0ms_0_1.png") && frames.get(1).matches("002_30\\d\\dms_0_2.png"));

        // a video the server can't register is told, and the commit can be made again
        StringManager.JAVA_PORT = 1;
        view(self, "iv_commit").performClick();
        answer("btn_confirm");
        // Both the failure toast and the closed dialog are awaited; nothing is started, so commit
        // can be tried again.
        waitFor(() -> "提交视频信息失败".equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(self).peekNextStartedActivity());
        // Restores the port so the second commit reaches the server.
        StringManager.JAVA_PORT = server.getPort();

        view(self, "iv_commit").performClick();
        answer("btn_confirm");
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        // The progress bar is found inside the dialog and drawn to a bitmap each round; its first
        // drawn text is the percentage label.
        final View bar = find(upload.getWindow().getDecorView(), NumberProgressBar.class);
        Set<String> shown = new TreeSet<>();
        // Up to 500 rounds of 500 ms looper time plus 20 ms real sleep let the upload post
        // progress; the loop ends once the dialog closes.
        for (int i = 0; i < 500 && upload.isShowing(); i++) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888));
            bar.draw(canvas);
            shown.add(shadowOf(canvas).getDrawnTextEvent(0).text);
            idle(500);
            Thread.sleep(20);
        }
        // Three or more distinct labels including 0% show progress arrived in steps, not only at
        // the end.
        assertTrue(shown.toString(), shown.contains("0%") && shown.size() > 2);
        waitFor(() -> shadowOf(self).peekNextStartedActivity() != null);
        Intent done = shadowOf(self).getNextStartedActivity();
        assertEquals(ProcessCompleteActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(tradeno, done.getStringExtra("tradeno"));
        trade = server.trade(tradeno);
        // A committed trade has status "0", the recording's byte length, and a copy at videourl
        // with exactly the same bytes.
        assertEquals("0", trade.get("status"));
        assertEquals("" + video.length(), trade.get("videolen"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(trade.get("videourl")).toPath()));
    }

    /** A paused screen holds the slides; "re-record" (after a "no") records again; both recordings are listed and play. */
    @Test
    public void reRecordsAndPlaysBack() throws Exception {
        ActivityController<SelfServiceActivity> c = selfService();
        SelfServiceActivity self = c.get();
        ViewPager slides = view(self, "vp_ppt");
        // While paused, 5 s pass with the first slide still shown and no stop flag; after resume
        // the page turns within 3.1 s, as on an uninterrupted start.
        c.pause();
        idle(5000);
        assertEquals(0, slides.getCurrentItem());
        assertEquals(View.INVISIBLE, view(self, "iv_stop_flag").getVisibility());
        c.resume();
        idle(3100);
        assertEquals(1, slides.getCurrentItem());
        readAndSign(self);

        // Cancelling the re-record prompt keeps the signed state; confirming hides it and returns
        // to the first slide.
        view(self, "iv_reset").performClick();
        answer("btn_cancel");
        assertEquals(View.VISIBLE, view(self, "ll_has_sign").getVisibility());
        view(self, "iv_reset").performClick();
        answer("btn_confirm");
        assertEquals(View.GONE, view(self, "ll_has_sign").getVisibility());
        assertEquals(0, slides.getCurrentItem());
        readAndSign(self);
        List<File> videos = recordings();
        // Each recording pass leaves its own file, so both are on disk.
        assertEquals(videos.toString(), 2, videos.size());

        view(self, "iv_play_back").performClick();
        Activity list = follow(self);
        ListView rows = view(list, "lv_play_back");
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 must show the second file in recordings() order and pass its absolute path to the
        // player.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(videos.get(1).getName(), ((TextView) row.findViewById(new LoadResId(app).getId("tv_file_name"))).getText().toString());
        rows.performItemClick(row, 1, 1);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(videos.get(1).getAbsolutePath(), play.getStringExtra("path"));

        // Gives that path a 5000 ms duration so the shadow player can prepare it; the create
        // listener keeps each player the screen makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videos.get(1).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 100));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<PlayBackActivity> pc = Robolectric.buildActivity(PlayBackActivity.class, play).setup();
        PlayBackActivity playBack = pc.get();
        SurfaceView surface = view(playBack, "surfaceView");
        // Robolectric creates no real surface, so each registered callback is told by hand that
        // one exists, which starts playback.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        // The progress bar shows until the player is prepared; 100 ms later it plays and the bar
        // is gone.
        assertEquals(View.VISIBLE, view(playBack, "progressBar").getVisibility());
        idle(100);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, view(playBack, "progressBar").getVisibility());
        SeekBar seek = view(playBack, "seekbar");
        assertEquals(5000, seek.getMax());
        // iv_play toggles pause and play; after 5.1 s the 5000 ms clip has ended at progress 5000,
        // and a tap then restarts it from 0.
        view(playBack, "iv_play").performClick();
        assertFalse(player.isPlaying());
        view(playBack, "iv_play").performClick();
        idle(5100);
        assertFalse(player.isPlaying());
        assertEquals(5000, seek.getProgress());
        view(playBack, "iv_play").performClick();
        assertTrue(player.isPlaying());
        assertEquals(0, seek.getProgress());
        view(playBack, "iv_close").performClick();
        assertTrue(playBack.isFinishing());
        pc.pause().stop().destroy();
    }

    /** Cancel ends the trade and returns to the business list; a trade the server refuses still leaves, with a toast. */
    @Test
    public void cancelEndsTheTrade() throws Exception {
        SelfServiceActivity self = selfService().get();
        readAndSign(self);
        view(self, "iv_cancel").performClick();
        answer("btn_confirm");
        waitFor(() -> shadowOf(self).peekNextStartedActivity() != null);
        assertEquals(BusinessListActivity.class.getName(), shadowOf(self).getNextStartedActivity().getComponent().getClassName());
        assertTrue(self.isFinishing());
        // status "1" marks the cancelled trade, where a commit leaves "0".
        assertEquals("1", server.trade(tradeno).get("status"));

        // Same extras as the first screen but tradeno "0", which the server rejects.
        SelfServiceActivity unknown = start(SelfServiceActivity.class, new Intent(self.getIntent()).putExtra("tradeno", "0"));
        view(unknown, "iv_cancel").performClick();
        answer("btn_confirm");
        waitFor(() -> unknown.isFinishing());
        assertEquals("取消业务失败", toast());
        assertEquals(BusinessListActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
    }

    /** The tip over the movable video closes after 3 s or on a touch, and a later session shows none. */
    @Test
    public void tipShownOnceOverTheVideo() throws Exception {
        SelfServiceActivity self = selfService().get();
        // The tip names the drawable to show and gives sv_REC's screen bounds as left, top, right,
        // bottom.
        assertEquals(R.drawable.iv_video_removable, tip.getIntExtra("mTipId", 0));
        View video = view(self, "sv_REC");
        int[] at = new int[2];
        video.getLocationOnScreen(at);
        assertTrue(video.getWidth() > 0);
        assertArrayEquals(new int[]{at[0], at[1], at[0] + video.getWidth(), at[1] + video.getHeight()}, tip.getIntArrayExtra("loc"));
        TipsActivity tips = start(TipsActivity.class, tip);
        View overlay = ((ViewGroup) view(tips, "tips_rootview")).getChildAt(0);
        assertTrue(overlay instanceof TipsView);
        // Draws the overlay once on a 480x800 canvas with the tip's bounds.
        overlay.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // The timer closes the tips screen between 2.9 and 3.1 s.
        idle(2900);
        assertFalse(tips.isFinishing());
        idle(200);
        assertTrue(tips.isFinishing());
        TipsActivity touched = start(TipsActivity.class, tip);
        long t = SystemClock.uptimeMillis();
        // A touch on the root view closes it at once.
        view(touched, "tips_rootview").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(touched.isFinishing());
        // A new self-service screen from the same intent starts nothing, so the tip is not shown
        // again.
        start(SelfServiceActivity.class, self.getIntent());
        assertNull(shadowOf(self).peekNextStartedActivity());
    }

    /** A first start asks camera and microphone in one request; a room that can't be entered ends the screen. */
    @Test
    public void roomScreenAsksOnceAndLeavesOnFailedEntry() throws Exception {
        // Denied permissions make the screen ask on create; MODIFY_AUDIO_SETTINGS comes in the
        // same request as camera and microphone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, BeforeSelfServiceActivity.class).putExtra("tradeno", "T1");
        BeforeSelfServiceActivity before = Robolectric.buildActivity(BeforeSelfServiceActivity.class, intent).create().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(before).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.CAMERA + ", " + Manifest.permission.RECORD_AUDIO + ", " + Manifest.permission.MODIFY_AUDIO_SETTINGS + "]",
                Arrays.toString(asked.requestedPermissions));
        before.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // All three granted leaves the screen open.
        assertFalse(before.isFinishing());

        view(before, "btn_start").performClick();
        // A failed room entry shows its second argument as the error code in the toast and
        // finishes the screen.
        before.OnAnyChatEnterRoomMessage(1, 100);
        assertEquals("视频服务错误（错误码：100）", toast());
        assertTrue(before.isFinishing());
    }

    /** The player shows an hour-long video's length in hours whatever the zone, and a new surface replaces the player it stopped. */
    @Test
    public void playerShowsHoursAndReplacesItsPlayer() throws Exception {
        File video = new File(app.getCacheDir(), "long.mp4");
        Files.write(video.toPath(), new byte[1]);
        // 3,700,000 ms is 1 h 1 min 40 s, shown as 01:01:40.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3700000, 100));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        TimeZone zone = TimeZone.getDefault();
        // Asia/Shanghai is eight hours from UTC, so a formatter applying the zone would show
        // 09:01:40 instead; the previous default is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            ActivityController<PlayBackActivity> pc = Robolectric.buildActivity(PlayBackActivity.class,
                    new Intent(app, PlayBackActivity.class).putExtra("path", video.getAbsolutePath())).setup();
            PlayBackActivity playBack = pc.get();
            SurfaceView surface = view(playBack, "surfaceView");
            Set<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
            for (SurfaceHolder.Callback cb : callbacks) cb.surfaceCreated(surface.getHolder());
            idle(100);
            assertTrue(((TextView) view(playBack, "textView_showTime")).getText().toString().endsWith("/01:01:40"));
            // Destroying and recreating the surface must leave the first player in END and a
            // second one playing.
            for (SurfaceHolder.Callback cb : callbacks) cb.surfaceDestroyed(surface.getHolder());
            for (SurfaceHolder.Callback cb : callbacks) cb.surfaceCreated(surface.getHolder());
            idle(100);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            assertTrue(players.get(1).isPlaying());
            pc.pause().stop().destroy(); // ends the progress thread
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** "start" tapped (twice) before the room is entered waits for the entry, then opens one self-service screen. */
    @Test
    public void startWaitsForTheRoom() throws Exception {
        Intent intent = new Intent(app, BeforeSelfServiceActivity.class).putExtra("tradeno", "T1");
        // Created but not started or resumed, so the room is not entered while start is tapped.
        ActivityController<BeforeSelfServiceActivity> c = Robolectric.buildActivity(BeforeSelfServiceActivity.class, intent).create();
        BeforeSelfServiceActivity before = c.get();
        view(before, "btn_start").performClick();
        view(before, "btn_start").performClick();
        assertEquals("正在加载，请稍候...", toast());
        assertEquals(View.VISIBLE, view(before, "progressBar").getVisibility());
        idle(1000);
        // A second of idle starts nothing while the screen is not started.
        assertNull(shadowOf(before).peekNextStartedActivity());
        c.start().resume();
        idle(100);
        Intent next = shadowOf(before).getNextStartedActivity();
        assertEquals(SelfServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T1", next.getStringExtra("tradeno"));
        // Two taps give one screen: nothing more is queued after it.
        idle(1000);
        assertNull(shadowOf(before).peekNextStartedActivity());
    }
}

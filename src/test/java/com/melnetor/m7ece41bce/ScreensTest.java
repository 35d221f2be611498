/*
 * Robolectric tests of MainActivity's screens, run against a fresh ConfigSingleton, an hour-long
 * stream and the started PlayerService. They drive the sleep timer through its button and the fake
 * clock, open screens from the notification's Alarm and Song History intents, load song history
 * from StationApi over real background threads, and follow the play button's text. Fragment
 * lookups idle the main looper first, because fragment transactions commit on a later pass.
 * Background work is awaited by polling with short sleeps.
 */
package com.melnetor.m7ece41bce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import station.StationApi;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Host host = new Host();
    /**
     * Kept as a controller, so tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> screen;
    private StationApi station;

    @Before
    public void launch() {
        ConfigSingleton.resetInstance();
        // An hour-long stream is not cut by the 62 s of clock the sleep test moves (1 + 20 + 41).
        host.registerStream(3600000);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        host.deliver();
    }

    @After
    public void stopStation() {
        if (station != null) {
            station.stop();
        }
    }

    private Fragment shown(ActivityController<MainActivity> activity) {
        // Idling first lets a just-committed fragment transaction run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Gives the fetch and download threads up to 5 s, running what they post to the main thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms make the 5 s. The loop stops early once the condition holds and
        // never fails on its own, leaving that to the assertion that follows.
        for (int wait = 0; wait < 100 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sleepTimerStopsPlayback() throws InterruptedException {
        host.press("Play");
        host.pass(Duration.ofSeconds(1));
        screen.get().findViewById(R.id.alarmButton).performClick();
        View sleep = shown(screen).getView();
        ((NumberPicker) sleep.findViewById(R.id.minutePicker)).setValue(1);
        Button start = sleep.findViewById(R.id.sleepTimerBtn);
        // Starting the timer shows a confirmation dialog and hides the picker while the timer
        // counts.
        start.performClick();
        host.deliver();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(View.INVISIBLE, sleep.findViewById(R.id.minutePicker).getVisibility());
        // The first tick comes a few milliseconds after the start, and the display truncates.
        assertTrue(List.of("00:01:00", "00:00:59").contains(text(sleep, R.id.sleepTimerView)));

        // A second press cancels the timer: the shared timer is cleared and the picker is shown
        // again.
        start.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.minutePicker).getVisibility());

        start.performClick();
        // After 20 s of fake clock, the reopened screen shows 60 − 20 = 40 s left, or 39 once the
        // display truncates.
        host.pass(Duration.ofSeconds(20));
        screen.get().findViewById(R.id.alarmButton).performClick();
        sleep = shown(screen).getView();
        assertTrue(List.of("00:00:40", "00:00:39").contains(text(sleep, R.id.sleepTimerView)));

        // 41 more seconds pass the 60 s mark; the finished timer sends the pause intent, so
        // playback stops and the picker returns.
        host.pass(Duration.ofSeconds(41));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", host.notification().extras.getCharSequence("android.infoText").toString());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.minutePicker).getVisibility());
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        // Alarm and Song History return activity intents, which are launched here the way a new
        // activity would be.
        Intent alarm = host.press("Alarm");
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, alarm).setup()) instanceof SleepFragment);
        Intent history = host.press("Song History");
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, history).setup()) instanceof SongHistoryContentFragment);
    }

    @Test
    public void songHistoryListsEarlierTracks() throws Exception {
        // With three tracks and the last one playing, the history must hold the two earlier
        // tracks, newest first.
        station = new StationApi(List.of("Artist One - Song One", "Artist Two - Song Two", "Artist Three - Song Three"));
        screen.get().findViewById(R.id.historyButton).performClick();
        ListView list = shown(screen).getView().findViewById(R.id.lvMain);
        await(() -> list.getAdapter().getCount() >= 2);
        assertEquals(2, list.getAdapter().getCount());
        // Builds fresh rows with no recycled view; this also starts the artwork download for the
        // first row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Song Two", text(row, R.id.songTitle));
        assertEquals("Artist Two", text(row, R.id.songArtist));
        assertEquals("Song One", text(list.getAdapter().getView(1, null, list), R.id.songTitle));
        ImageView artwork = row.findViewById(R.id.songArtwork);
        await(() -> artwork.getDrawable() != null);
        assertNotNull(artwork.getDrawable());

        // The rows change on the main thread only, once the fetch is done.
        station.play("Artist Four - Song Four");
        // Pausing and resuming is expected to fetch again. The main looper is not idled during the
        // half-second sleep, so the count must stay at 2 until await runs what the fetch posted.
        screen.pause().resume();
        Thread.sleep(500);
        assertEquals(2, list.getAdapter().getCount());
        await(() -> list.getAdapter().getCount() >= 3);
        assertEquals(3, list.getAdapter().getCount());

        // With the station stopped, the fetch fails, and the list must keep its three rows.
        station.stop();
        station = null;
        screen.pause().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void playButtonFollowsPlayback() throws InterruptedException {
        Button play = screen.get().findViewById(R.id.playButton);
        play.performClick();
        // The click only queues the intent, so peeking before deliver shows which action the
        // wanted flag chose.
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(host.app).peekNextStartedService().getAction());
        host.deliver();
        assertEquals("Buffering...", play.getText().toString());
        host.pass(Duration.ofSeconds(1));
        assertEquals("Pause", play.getText().toString());

        // While playing, isPlaying is true, so the same button now sends pause.
        play.performClick();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(host.app).peekNextStartedService().getAction());
        host.deliver();
        assertEquals("Play", play.getText().toString());
    }
}

/*
 * Robolectric tests of playback as it is driven from the notification. Each test starts from a
 * fresh ConfigSingleton and a 60 s stream, launches MainActivity so that it starts PlayerService,
 * and records every local broadcast the service sends. Host presses notification actions, delivers
 * started intents to the service and moves the fake clock. The assertions read the notification's
 * info text and actions, the order of broadcasts, the media session's state and ConfigSingleton's
 * flags. The cases cover play and pause, quitting, now-playing data from StationApi, retries after
 * a cut stream, player errors, task removal, and stops on lost connectivity or a phone call.
 */
package com.melnetor.m7ece41bce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationApi;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Its service field is filled by the first intent it delivers.
     */
    private final Host host = new Host();
    /**
     * Actions in arrival order, so last() gives the latest state broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Only tests that need track data create it, and stopStation shuts it down after them.
     */
    private StationApi station;

    @Before
    public void launch() {
        // Resetting first keeps a player, flag or listener left by an earlier test out of this
        // one.
        ConfigSingleton.resetInstance();
        // 60 s is longer than the clock moves in the tests that keep this stream, so the stream is
        // cut only where a test registers a shorter one.
        host.registerStream(60000);
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // setup runs onCreate, which queues INTENT_START; deliver hands it to the service, so the
        // stopped notification exists before each test.
        Robolectric.buildActivity(MainActivity.class).setup();
        host.deliver();
    }

    @After
    public void stopStation() {
        if (station != null) {
            station.stop();
        }
    }

    /**
     * One second covers the 500 ms preparation, so the stream is playing once this returns.
     */
    private void play() throws InterruptedException {
        host.press("Play");
        host.pass(Duration.ofSeconds(1));
    }

    private String shown(String extra) {
        return String.valueOf(host.notification().extras.getCharSequence(extra));
    }

    private int sessionState() {
        // Reads the service's private mSession field, since the test has no other reference to the
        // session.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    private String last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void launchPostsTheStoppedNotification() {
        // The posted notification must be the one the service made foreground.
        assertEquals(host.notification(), shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals("media_playback_channel", host.notification().getChannelId());
        assertEquals(List.of("Alarm", "Play", "Song History"), host.actions());
        assertEquals("Stopped", shown(Notification.EXTRA_INFO_TEXT));
    }

    @Test
    public void playBuffersThenPlays() throws InterruptedException {
        // Straight after the press, before the 500 ms preparation ends, the notification, the
        // broadcasts and the session must all report buffering.
        host.press("Play");
        assertEquals("Buffering...", shown(Notification.EXTRA_INFO_TEXT));
        assertEquals(List.of(PlayerService.BROADCAST_AUDIO_BUFFERING), broadcasts);
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, sessionState());

        host.pass(Duration.ofSeconds(1));
        assertEquals("Now Playing", shown(Notification.EXTRA_INFO_TEXT));
        assertEquals(List.of("Alarm", "Pause", "Song History"), host.actions());
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, last());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void pauseStopsAndDemotes() throws InterruptedException {
        play();
        host.press("Pause");
        assertEquals("Stopped", shown(Notification.EXTRA_INFO_TEXT));
        assertEquals(List.of("Alarm", "Play", "Song History"), host.actions());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, last());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        // Pausing must leave the foreground state while keeping the notification, which now shows
        // Stopped.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void quitStopsTheService() throws InterruptedException {
        play();
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        host.deliver();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // No receiver may remain for connectivity or phone-state broadcasts after quitting.
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));

        // After six more seconds of clock, the notification must still be gone, and the thread
        // held in the service's thread field must have ended.
        host.pass(Duration.ofSeconds(6));
        assertNull(host.notification());
        Thread updater = ReflectionHelpers.getField(host.service.get(), "thread");
        updater.join(1000);
        assertFalse(updater.isAlive());
    }

    @Test
    public void nowPlayingShowsTheStationsTrack() throws Exception {
        // Each title is split at " - " into artist and song, and the last entry is the one the
        // notification is expected to show.
        station = new StationApi(List.of("Artist Zero - Song Zero", "Artist One - Song One"));
        play();
        host.pass(Duration.ofSeconds(5));
        assertEquals("Song One", shown(Notification.EXTRA_TITLE));
        assertEquals("Artist One", shown(Notification.EXTRA_TEXT));
        // The icon's width tells artwork from logo: ARTWORK_SIZE for a track's image, and
        // LOGO_SIZE after the pause below.
        assertEquals(StationApi.ARTWORK_SIZE, host.notification().getLargeIcon().getBitmap().getWidth());
        assertEquals(PlayerService.BROADCAST_UPDATE, last());

        // A title without the " - " separator is expected to show whole as the title, with empty
        // text.
        station.play("Station Jingle");
        host.pass(Duration.ofSeconds(5));
        assertEquals("Station Jingle", shown(Notification.EXTRA_TITLE));
        assertEquals("", shown(Notification.EXTRA_TEXT));

        host.press("Pause");
        host.pass(Duration.ofSeconds(5));
        // After a pause the title must be empty and the large icon must fall back to the logo.
        assertEquals("", shown(Notification.EXTRA_TITLE));
        assertEquals(StationApi.LOGO_SIZE, host.notification().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void cutStreamReconnects() throws InterruptedException {
        // A 3 s stream completes during the clock steps, which is how a cut is produced here.
        host.registerStream(3000);
        play();
        host.pass(Duration.ofSeconds(3));
        // Just after the cut, the service must be buffering again and the player must not be
        // playing.
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, last());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // Within seven more seconds, a retry must have the stream playing again.
        host.pass(Duration.ofSeconds(7));
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, last());

        // Paused while a cut is retried, the stream stays off.
        host.pass(Duration.ofSeconds(3));
        // The long stream is registered before the pause, so if a pending retry still connected
        // after the pause, the player would be found playing.
        host.registerStream(60000);
        host.press("Pause");
        host.pass(Duration.ofSeconds(12));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void cutStreamStopsAfterFiveTries() throws InterruptedException {
        host.registerStream(3000);
        play();
        // From here every setDataSource call for the stream URL throws, and ConfigSingleton only
        // prints the error, so each retry fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app.getString(R.string.stream_url)), new IOException("gone"));
        // At 28 s the flag is still set and the last broadcast is buffering, so retrying is still
        // under way; six more seconds must end it with Stopped.
        host.pass(Duration.ofSeconds(28));
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, last());

        host.pass(Duration.ofSeconds(6));
        assertEquals("Stopped", shown(Notification.EXTRA_INFO_TEXT));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, last());
    }

    @Test
    public void connectionErrorShowsPlay() throws InterruptedException {
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(60000, 500);
        // The fake player reports error 1 at 1000 ms into playback, which reaches
        // ConfigSingleton's error listener, and that listener clears isPlaying.
        stream.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getString(R.string.stream_url)), stream);
        play();
        host.pass(Duration.ofSeconds(2));
        assertEquals(List.of("Alarm", "Play", "Song History"), host.actions());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void swipeAwayTearsDown() throws InterruptedException {
        play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly with a null intent, as when the task is removed from recents; it must
        // stop the player, remove the notification and drop the ConfigSingleton instance.
        host.service.get().onTaskRemoved(null);
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(host.notification());
        // The old instance is checked through the saved reference, because getInstance now returns
        // a new one.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    private void broadcast(Intent intent) {
        // Sent through the context rather than locally, so context-registered receivers get it;
        // deliver then runs the main looper and hands over any intents they started.
        host.app.sendBroadcast(intent);
        host.deliver();
    }

    @Test
    public void lostNetworkStopsPlayback() throws InterruptedException {
        play();
        // The extra defaults to false when absent, so a connectivity change without it must leave
        // playback on.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", shown(Notification.EXTRA_INFO_TEXT));
    }

    @Test
    public void phoneCallStopsPlayback() throws InterruptedException {
        // One intent is reused, and each putExtra overwrites EXTRA_STATE, so each broadcast
        // carries only the latest state.
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        play();
        // Idle is neither ringing nor off-hook, so playback continues.
        broadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        broadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", shown(Notification.EXTRA_INFO_TEXT));

        // Playback is started again, so the off-hook state is tested on its own.
        play();
        broadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }
}

package com.melnetor.m7ece41bce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, which Android does for the app and Robolectric leaves to its caller: the stream
 * that MediaPlayer plays, the intents started for PlayerService, the loopers' time.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<PlayerService> service;

    /** Registers the stream URL setting as a stream that prepares in half a second and runs durationMs. */
    public void registerStream(int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 500));
    }

    /** Hands PlayerService each intent started for it, as Android would. */
    public void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    /** The titles of the notification's actions. */
    public List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Presses the notification's action with this title; an activity's intent is returned to start. */
    public Intent press(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                if (shadowOf(action.actionIntent).isActivity()) {
                    return intent;
                }
                app.startService(intent);
                deliver();
                return null;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /**
     * Lets the fake clock pass a second at a time, and each looper run what falls due. The pause lets
     * a thread started in that second post its first message before the clock moves on.
     */
    public void pass(Duration time) throws InterruptedException {
        for (long second = 0; second < time.getSeconds(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            deliver();
        }
    }
}

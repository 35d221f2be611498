package com.melnetor.m7ece41bce;

import android.app.Notification;
import android.widget.Button;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.StationApi;

/**
 * The start: runs the app in its host, Robolectric. It starts the station API's stand-in with the
 * tracks given as -Dtracks ("Artist - Song" titles split by "|", the last one playing now),
 * launches MainActivity, presses Play, and prints what the notification and the screen show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StationApi station = new StationApi(Arrays.asList(System.getProperty("tracks").split("\\|")));
        Host host = new Host();
        host.registerStream(3600000);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliver();

        Button play = screen.findViewById(R.id.playButton);
        play.performClick();
        host.deliver();
        host.pass(Duration.ofSeconds(5));

        Notification notification = host.notification();
        System.out.println("Notification on " + notification.getChannelId() + ":");
        System.out.println("  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("  text:  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("  info:  " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        System.out.println("  large icon: " + (notification.getLargeIcon() != null ? "yes" : "none"));
        System.out.println("  actions: " + host.actions());
        System.out.println("Screen: play button [" + play.getText() + "], [Alarm], [Song History]");
        station.stop();
    }
}

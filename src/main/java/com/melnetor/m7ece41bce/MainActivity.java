/*
 * Main screen. On create it hands the application context to ConfigSingleton, starts PlayerService
 * with INTENT_START, and registers a local receiver that sets the play button's text from the
 * service's buffering, play and stop broadcasts. The play button sends INTENT_PAUSE or
 * INTENT_PLAY, chosen by ConfigSingleton's wanted flag. The other two buttons swap SleepFragment
 * or SongHistoryContentFragment into the fragment container. A launch intent or new intent with
 * the INTENT_ALARM or INTENT_HISTORY action opens the matching fragment the same way.
 */
package com.melnetor.m7ece41bce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher: starts PlayerService, mirrors the playback state on its play button and shows the
 * sleep timer or the song history, as the notification's Alarm and Song History actions ask.
 */
public class MainActivity extends AppCompatActivity {
    private Button playButton;

    /**
     * With this filter, any action other than buffering or play is the stop broadcast, which shows
     * Play.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else {
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Set before the service is started, because ConfigSingleton's stream and settings getters
        // dereference this context.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // Registered with the local broadcast manager, so only broadcasts sent through it in this
        // process reach the button; onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses by the wanted flag rather than by audible playback, so a press during
                // buffering sends pause.
                String action = ConfigSingleton.getInstance().getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY;
                startService(new Intent(MainActivity.this, PlayerService.class).setAction(action));
            }
        });
        findViewById(R.id.alarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        // Opens the screen asked for by a launch from the notification's Alarm or Song History
        // actions; any other action shows no fragment.
        showRequestedFragment(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers an activity that already exists: it gets the intent here instead of through
        // onCreate.
        showRequestedFragment(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void showRequestedFragment(Intent intent) {
        if (PlayerService.INTENT_ALARM.equals(intent.getAction())) {
            showFragment(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(intent.getAction())) {
            showFragment(new SongHistoryContentFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes the fragment the container shows, so at most one of the two screens is
        // present. commit takes effect on a later main-thread pass.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}

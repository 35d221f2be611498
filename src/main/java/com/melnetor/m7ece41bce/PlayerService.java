/*
 * Runs radio playback as a started foreground service that keeps one media notification and a
 * MediaSessionCompat in step with ConfigSingleton's player. onCreate registers the network and
 * phone receivers and creates the channel, the session and a single shared notification builder.
 * INTENT_START then puts the notification in the foreground, starts a polling thread and hooks
 * ConfigSingleton's play, stop, error and audio-cut listeners. Play, pause and quit requests
 * arrive as intents through onStartCommand, and the listeners swap the notification's middle
 * button and the session state and send local broadcasts. The polling thread fetches the current
 * track every 5 seconds and rewrites the notification's title, artist and large icon.
 */
package com.melnetor.m7ece41bce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * One id is shared by startForeground and by every notify and cancel call, so each update
     * replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    public static final String ACTION_MAIN = "com.melnetor.m7ece41bce.player.action.main";
    public static final String INTENT_START   = "com.melnetor.m7ece41bce.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.m7ece41bce.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m7ece41bce.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.m7ece41bce.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.m7ece41bce.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.m7ece41bce.player.intent.history";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers inside this app's
     * process get them.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m7ece41bce.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m7ece41bce.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m7ece41bce.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.melnetor.m7ece41bce.player.broadcast.update";

    private ConfigSingleton configSingleton;
    private Thread thread;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private NotificationManager notificationManager;
    /**
     * This one builder is changed by every get*Notification method and by getUpdatedNotification.
     * So title, artist and icon carry over across a play/pause change, and the current three
     * actions carry over across a title update.
     */
    private NotificationCompat.Builder builder;
    /**
     * These are created once in onCreate and kept because every state getter adds them again as
     * actions.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    /**
     * Decoded images are keyed by URL, so the logo or the same artwork is not downloaded again on
     * each 5-second tick while it is cached.
     */
    private MemoryCache cache = new MemoryCache();
    private MediaSessionCompat mSession;


    /**
     * Tears everything down when the app's task is removed: it stops media, removes the
     * notification and signals the poller. After resetting ConfigSingleton it ends the whole
     * process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        thread.interrupt();
        // The calls are wrapped because unregistering a receiver that is no longer registered, as
        // after an earlier INTENT_QUIT, throws IllegalArgumentException. The catch lets the
        // teardown go on.
        try{
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();

        configSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {

        // This is fetched first because the channel creation and every notify call below need it.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //NETWORK RECEIVER
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        //REGISTER RECEIVER
        registerReceiver(networkStateReceiver , new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // These receivers are unregistered in onTaskRemoved and on INTENT_QUIT.
        registerReceiver(phoneStateReceiver , new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        //MAIN INTENT
        Intent main = new Intent(this, MainActivity.class);
        main.setAction(ACTION_MAIN);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a fresh task, since CLEAR_TASK is
        // combined with NEW_TASK.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, main, 0);

        //QUIT INTENT
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // The media style's close button sends INTENT_QUIT back to this service, not to an
        // activity.
        PendingIntent pendingQuitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //ALARM INTENT
        Intent alarm = new Intent(this, MainActivity.class);
        alarm.setAction(INTENT_ALARM);
        alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm and history intents both use request code 0 but differ in action, so the
        // system keeps them as separate PendingIntents.
        alarmIntent = PendingIntent.getActivity(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);

        //SONG HISTORY INTENT
        Intent history = new Intent(this, MainActivity.class);
        history.setAction(INTENT_HISTORY);
        history.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        historyIntent = PendingIntent.getActivity(this, 0, history, PendingIntent.FLAG_UPDATE_CURRENT);



        //BUILD NOTIFICATION

        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "media_playback_channel";
            String CHANNEL_NAME = "Playback Notification";
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(chan);
        }
        // The session token is attached to the media style so the notification acts as a media
        // control. Its playback state is set in the INTENT_PLAY path and in the listeners from
        // bindAudioEvents.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );
        // The builder starts with empty title and text and no actions.
        // setShowActionsInCompactView(0, 1, 2) points at the three actions every state getter
        // adds, in the order alarm, play/pause, history.
        this.builder = new NotificationCompat.Builder(this,"media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setCancelButtonIntent(pendingQuitIntent)
                .setShowCancelButton(true)
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Builds the stopped state, where the middle button sends INTENT_PLAY. mActions is cleared
     * first because the builder is reused; without that, each call would append three more
     * buttons.
     */
    private NotificationCompat.Builder getPlayNotification(){
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        this.builder.mActions.clear();
        return this.builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Keeps the Play button, since nothing is playing yet, and shows bold "Buffering..." as
     * content info until onPlay swaps in the Pause button.
     */
    private NotificationCompat.Builder getBufferingNotification(){
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        this.builder.mActions.clear();
        return this.builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Builds the playing state: the middle button sends INTENT_PAUSE and the content info reads
     * "Now Playing".
     */
    private NotificationCompat.Builder getPauseNotification(){
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        this.builder.mActions.clear();
        return this.builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Sets only the title, text and large icon, keeping the actions and content info from the last
     * state. The image is null when its download failed.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap image){
        return this.builder.setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(image);
    }

    /**
     * The poller thread calls this, so this notify runs off the main thread.
     */
    private void updateNowPlaying(String title, String artist, Bitmap image){
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, image).build());
    }


    /**
     * Each action is tested on its own, and at most one can match. A null intent, which a
     * START_STICKY restart delivers, or an intent with no action does nothing. START_STICKY asks
     * the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // The context is set again on every command, before any media call, so ConfigSingleton
            // has one even after the service was recreated.
            configSingleton.setParentContext(getBaseContext());

            if (intent.getAction().equals(INTENT_START)) {
                // Shows the stopped-state notification and makes the service foreground at once;
                // the listeners bound just after this change it.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                startUpdaterThread();

                // The listeners are bound only here, so the play/stop notification swaps need an
                // INTENT_START first.
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {

                PlaybackState.Builder playbackstateBuilder = new PlaybackState.Builder();
                // Buffering is announced to the UI and to the session before startMedia, so it
                // shows while the stream connects. onPlay later moves the session to
                // STATE_PLAYING.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                playbackstateBuilder.setState(PlaybackState.STATE_BUFFERING, 0L, 0);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackstateBuilder.build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if (intent.getAction().equals(INTENT_PAUSE)) {
                // This only stops media. The swap back to Play and the STOPPED session state come
                // from the onStop listener.
                configSingleton.stopMedia();
            }

            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // Without INTENT_START, as after a restart with only INTENT_PLAY, there is no updater.
                if (thread != null) {
                    thread.interrupt();
                }
                try{
                    unregisterReceiver(networkStateReceiver);
                    unregisterReceiver(phoneStateReceiver);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // stopForeground(true) removes the notification before stopSelf ends the service.
                // Unlike onTaskRemoved, the process keeps running.
                stopForeground(true);
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * One PlaybackState.Builder is shared by the stop and play listeners. Each one sets the state
     * again before building, so the previous state never leaks through.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackstateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) keeps the notification, now showing Play, but lets the
                // system stop or kill the service while nothing plays.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                playbackstateBuilder.setState(PlaybackState.STATE_STOPPED, 0L, 0);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackstateBuilder.build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                playbackstateBuilder.setState(PlaybackState.STATE_PLAYING, 0L, 0);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackstateBuilder.build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error shows the Play button again. Unlike onStop, it sends no
                // broadcast and leaves the session state unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                // Each audio cut starts its own ReconnectThread, which retries on its own Looper.
                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });
    }

    /**
     * The poller runs on its own thread and Looper, so the network request and image downloads
     * stay off the main thread. The Handler is created after Looper.prepare because new Handler()
     * needs a Looper on the current thread. The first tick fires 5 seconds after start.
     */
    private void startUpdaterThread(){
        thread = new Thread(){

            public void run(){
                Looper.prepare();

                final Handler h = new Handler();
                h.postDelayed(new Runnable(){
                    public void run(){
                        // Once interrupted, the tick that was already due ends the looper instead.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        // While stopped, each tick shows the logo with blank text. While playing,
                        // it fetches NowPlaying and shows the parsed track.
                        if (configSingleton.isPlaying) {
                            JSONObject stats = APIManager.getDataFromServer("NowPlaying");
                            // A failed fetch skips this tick's update, but the tick is still
                            // rescheduled below.
                            if (stats != null) {
                                try {
                                    JSONObject currentTrack = stats.getJSONObject("current_track");
                                    String title = "";
                                    String artist = "";
                                    // A title without " - " is shown whole as the title, with an
                                    // empty artist. Otherwise, "A - B" gives artist "A" and title "B";
                                    // anything after a second separator is dropped.
                                    if (!currentTrack.getString("title").contains(" - ")) {
                                        title = currentTrack.getString("title");
                                    } else {
                                        String[] info = currentTrack.getString("title").split(" - ");
                                        title = info[1];
                                        artist = info[0];
                                    }

                                    // Track artwork is used only when live and the artwork setting
                                    // is present and not "none". Otherwise the logo is shown; for
                                    // example, an artwork setting of "none" gives the logo.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        Bitmap image = getBitmapFromURL(currentTrack.getString("artwork_url_large"));
                                        updateNowPlaying(title, artist, image);
                                    } else {
                                        Bitmap image = getBitmapFromURL(configSingleton.getLogoImage());
                                        updateNowPlaying(title, artist, image);
                                    }

                                    // Sent only after a successful parse and notify, so screens
                                    // that listen reload the track data.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            Bitmap image = getBitmapFromURL(configSingleton.getLogoImage());
                            updateNowPlaying("", "", image);

                        }

                        // Rescheduling stops once onTaskRemoved or INTENT_QUIT interrupts this thread.
                        if(!thread.isInterrupted()){
                            h.postDelayed(this, 5000);
                        }
                    }
                }, 5000);

                // Looper.loop blocks here until a tick calls quit, and then the thread ends.
                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Checks the cache before any network access. On a miss it downloads and decodes the image,
     * stores it under the URL and returns it. Any IOException, including a malformed URL, is
     * printed and returns null, which the caller passes on as the large icon.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            Bitmap bitmap = cache.get(strURL);
            if(bitmap != null){
                return bitmap;
            }

            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(strURL, bitmap);

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses bind requests.
        return null;
    }
}

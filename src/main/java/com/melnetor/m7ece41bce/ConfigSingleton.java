/*
 * Holds one process-wide playback state reached through getInstance: a MediaPlayer for the stream
 * URL resource, four listener slots that the player's callbacks and stopMedia forward to, a sleep
 * CountDownTimer, and getters that read settings from a stored context. setParentContext must run
 * before reconnectMedia or any settings getter, since they dereference that context. startMedia
 * sets the wanted flag and calls reconnectMedia, which creates or resets the player and prepares
 * it asynchronously. stopMedia clears the flag, resets the player and notifies the stop listener.
 * After resetInstance, the next getInstance builds an instance whose fields all start null or
 * false.
 */
package com.melnetor.m7ece41bce;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Shared playback state: the stream's MediaPlayer, the listeners that PlayerService binds to it,
 * the sleep timer and the station's settings.
 */
public class ConfigSingleton {
    /**
     * Created lazily by getInstance and cleared by resetInstance; both are synchronized on the
     * class, so two threads cannot each create an instance between resets.
     */
    private static ConfigSingleton instance;

    // Whether playback is wanted; the player may still be buffering.
    public boolean isPlaying = false;

    /**
     * Set through setParentContext, and MainActivity passes its application context;
     * reconnectMedia and the settings getters throw NullPointerException while it is unset.
     */
    private Context parentContext;
    /**
     * Created by the first reconnectMedia and reset on later tries; only forceStop releases it and
     * sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer; it is set to the full time at start, so a reader sees
     * a value before the first tick.
     */
    private long countDownRemains;

    /**
     * Each slot holds one listener, and a later setter replaces the earlier one; while a slot is
     * null, that event is dropped.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context parentContext) {
        this.parentContext = parentContext;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Asks the player itself, so this is false during buffering even while isPlaying is true.
     */
    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The flag is set before connecting, so getIsMusicPlaying already reports true while the
     * stream buffers.
     */
    public void startMedia() {
        isPlaying = true;
        reconnectMedia();
    }

    /**
     * One fresh try at the stream, prepared asynchronously; the OnPlayMediaListener is called once
     * it plays.
     */
    public void reconnectMedia() {
        // reset returns an existing player to the idle state, so setDataSource can be called
        // again; a new player starts idle.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // start runs before onPlay, so the play listener already sees
                // getMediaPlayerPlaying as true.
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        // A live stream only completes when it is cut.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The flag is cleared before the listener runs, so the listener sees playback as
                // no longer wanted. Returning true marks the error as handled, so the player does
                // not also call the completion listener.
                isPlaying = false;
                if (onConnectionErrorListener != null) {
                    onConnectionErrorListener.onError();
                }
                return true;
            }
        });

        try {
            // prepareAsync returns at once, and onPrepared or onError reports the outcome later.
            // An IOException from setDataSource is only printed, which leaves isPlaying unchanged
            // with no preparation under way.
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets rather than releases the player, so the next startMedia reuses the same player. The
     * stop listener is notified even when no player exists.
     */
    public void stopMedia() {
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Frees the native player without touching isPlaying or the listeners; the next reconnectMedia
     * creates a new player.
     */
    public void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        this.onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        this.onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        this.onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        this.onAudioCutListener = listener;
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image_url);
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * Starts the sleep timer; when it ends, playback stops as the Pause action stops it.
     */
    public void setCountDownTimer(long time, final Context context) {
        // Cancelling first means that setting the timer again leaves only one timer running.
        cancelCountDownTimer();
        countDownRemains = time;
        // Ticks every 1000 ms and stores the remaining time; for example, a 60000 ms timer reads
        // just under 60000 after its first tick, then about a second less on each tick.
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millis) {
                countDownRemains = millis;
            }

            public void onFinish() {
                // The fields are cleared before the pause is sent, so getCountDownTimer reports no
                // timer from then on.
                countDownTimer = null;
                countDownRemains = 0;
                // The stop is routed through PlayerService as a pause intent instead of calling
                // stopMedia directly.
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    /**
     * Does nothing when no timer is set; countDownRemains keeps its last value.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}

package com.melnetor.m7ece41bce;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 seconds on its own Looper and stops retrying once playback resumes
 * or has been stopped.
 * After five attempts without playback, the sixth tick (30 s) stops media for good.
 */
public class ReconnectThread extends Thread{
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    public void run(){
        Looper.prepare();

        // A one-element array, so the anonymous Runnable can increment it.
        final int[] timesTried = {0};
        final Handler h = new Handler();

        h.postDelayed(new Runnable(){
            public void run(){
                // Playing again, or playback was stopped meanwhile.
                if(config.getMediaPlayerPlaying() || !config.getIsMusicPlaying()){
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4){
                    config.stopMedia();
                    config.forceStop();

                    Thread.currentThread().interrupt();
                }

                if(!isInterrupted() && timesTried[0] <= 4){
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                }else{
                    // No more tries, so the looper and the thread end.
                    Looper.myLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }
}

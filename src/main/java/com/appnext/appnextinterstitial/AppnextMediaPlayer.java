package com.appnext.appnextinterstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.appnext.core.AppnextHelperClass;

import java.io.IOException;

public class AppnextMediaPlayer {

    private volatile MediaPlayer mp;
    private volatile boolean     prepared = false;
    private Thread               retry;

    private static AppnextMediaPlayer instance;

    private AppnextMediaPlayer() {

    }

    public static AppnextMediaPlayer getInstance() {
        if (instance == null) {
            instance = new AppnextMediaPlayer();
        }

        return instance;
    }

    public synchronized void setDataSource(final Context context, final Uri uri) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        Thread.dumpStack();
        // A new source replaces the player of the last one, which is released, and ends its retry.
        if (mp != null) {
            mp.release();
            retry.interrupt();
        }

        // Retries the whole setup if the player is not prepared within 15 seconds
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Waits 15000 ms. If neither listener has set prepared by then, the player is
                    // released and the whole setup runs again with a new wait. An interrupt from a
                    // listener or a new source ends the sleep early, so the retry is skipped. The
                    // retry takes the lock, so it never releases a player that setDataSource is
                    // still setting up.
                    sleep(15000);
                    synchronized (AppnextMediaPlayer.this) {
                        if (!prepared && retry == this) {
                            mp.release();
                            setDataSource(context, uri);
                        }
                    }
                } catch (final InterruptedException e) {
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        retry = t;
        t.start();

        AppnextHelperClass.log("setDataSource");
        // Cleared before the new player exists, so isPrepared reports false until this player
        // signals readiness.
        prepared = false;
        mp = new MediaPlayer();
        try {
            mp.setDataSource(context, uri);

        } catch (final IOException e) {
            e.printStackTrace();
            // A player without a source cannot prepare; the timed retry sets it up again.
            return;
        }

        try {
            // prepare() blocks the calling thread until the source is ready or fails. An
            // IOException here leaves prepared false, so only the timed retry can recover.
            mp.prepare();
            prepared = true;
        } catch (final IOException e) {
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                prepared = true;
                AppnextHelperClass.log("onPrepared");
                t.interrupt();
            }
        });

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                AppnextHelperClass.log("loaded " + percent);
                // Full buffering also counts as prepared and cancels the pending retry.
                if (percent == 100) {
                    prepared = true;
                    t.interrupt();
                }
            }
        });

    }

    public MediaPlayer getMediaPlayer() {
        return mp;
    }

    public boolean isPrepared() {
        AppnextHelperClass.log("isPrepared " + prepared);
        return prepared;
    }

    public void setPrepared(final boolean prepared) {
        this.prepared = prepared;
    }

}

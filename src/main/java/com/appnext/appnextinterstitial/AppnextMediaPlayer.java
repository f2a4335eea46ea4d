package com.appnext.appnextinterstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.appnext.core.AppnextHelperClass;

import java.io.IOException;

public class AppnextMediaPlayer {

    private MediaPlayer mp;
    private boolean     prepared = false;

    private static AppnextMediaPlayer instance;

    private AppnextMediaPlayer() {

    }

    public static AppnextMediaPlayer getInstance() {
        if (instance == null) {
            instance = new AppnextMediaPlayer();
        }

        return instance;
    }

    public void setDataSource(final Context context, final Uri uri) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        Thread.dumpStack();

        // Retries the whole setup if the player is not prepared within 15 seconds
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Waits 15000 ms. If neither listener has set prepared by then, the player is
                    // released and the whole setup runs again with a new wait. An interrupt from a
                    // listener ends the sleep early, so the retry is skipped.
                    sleep(15000);
                    if (!prepared) {
                        mp.release();
                        setDataSource(context, uri);
                    }
                } catch (final Exception e) {
                }
            }
        };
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
        }

        try {
            // prepare() blocks the calling thread until the source is ready or fails. An
            // IOException here leaves prepared false, so only the timed retry can recover.
            mp.prepare();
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

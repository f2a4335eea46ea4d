/*
 * Shows the shared toasts by posting them to the main thread, so callers on worker threads can use
 * them.
 */
package com.belnotix.ninja.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts shared by the screens; callable from any thread.
 */
public class ToastUtils {

    private final Context context;

    public ToastUtils(Context context) {
        // The application context is kept, so a posted toast holds no reference to the calling
        // screen.
        this.context = context.getApplicationContext();
    }

    public void showNoInternetToast() {
        // A toast must be created on a thread with a Looper; posting to the main one works from
        // any caller.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "No internet connection. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

package com.appnext.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Downloads an ad type's display settings (a flat JSON object) from the ad server.
 */
public abstract class SettingsManager {

    public interface ConfigCallback {
        void loaded(HashMap<String, String> config);

        void error(String error);
    }

    private volatile HashMap<String, String> config;

    protected abstract String getUrl();

    /** The last downloaded settings, or null before the first download. */
    public HashMap<String, String> getConfig() {
        return config;
    }

    /** Downloads the settings; the callback hears of them, or of the failure, on the main thread. */
    public void downloadConfig(final ConfigCallback callback) {
        AppnextHelperClass.runInBackground(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> settings = new HashMap<String, String>();
                String error = null;
                try {
                    JSONObject json = new JSONObject(AppnextHelperClass.performURLCall(getUrl(), null));
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        settings.put(key, json.getString(key));
                    }
                    config = settings;
                } catch (Exception e) {
                    error = e.toString();
                }
                final HashMap<String, String> loaded = settings;
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.loaded(loaded);
                        } else {
                            callback.error(failure);
                        }
                    }
                });
            }
        });
    }
}

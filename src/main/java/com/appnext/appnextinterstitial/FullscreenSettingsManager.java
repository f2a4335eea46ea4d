/*
 * A lazily created single instance that only gives SettingsManager the download address for the
 * fullscreen ad's settings; the inherited downloadConfig and getConfig fetch and keep them.
 */
package com.appnext.appnextinterstitial;

import com.appnext.core.SettingsManager;

/**
 * The fullscreen (type 1) ad's display settings.
 */
public class FullscreenSettingsManager extends SettingsManager {

    private static FullscreenSettingsManager instance;

    private FullscreenSettingsManager() {

    }

    public static FullscreenSettingsManager getInstance() {
        if (instance == null) {
            instance = new FullscreenSettingsManager();
        }

        return instance;
    }

    @Override
    protected String getUrl() {
        // downloadConfig fetches this address and reads the reply as a flat JSON object of string
        // values.
        return "https://cdn.adsdk.example/tools/sdk/config/fullscreen.json";
    }
}

/*
 * A lazily created single instance that only gives SettingsManager the download address for the
 * rewarded ad's settings; the inherited downloadConfig and getConfig fetch and keep them.
 */
package com.appnext.appnextinterstitial;

import com.appnext.core.SettingsManager;

/**
 * The rewarded ad's display settings.
 */
public class RewardedSettingsManager extends SettingsManager {

    private static RewardedSettingsManager instance;

    private RewardedSettingsManager() {

    }

    public static RewardedSettingsManager getInstance() {
        if (instance == null) {
            instance = new RewardedSettingsManager();
        }

        return instance;
    }

    @Override
    protected String getUrl() {
        // downloadConfig fetches this address and reads the reply as a flat JSON object of string
        // values.
        return "https://cdn.adsdk.example/tools/sdk/config/rewarded.json";
    }
}

package com.appnext.appnextinterstitial;

import com.appnext.core.AppnextAd;

/**
 * An ad whose click link this package reads and extends (the vid it appends).
 */
public class InterstitialAd extends AppnextAd {

    public InterstitialAd(AppnextAd ad) {
        super(ad);
    }

    @Override
    public String getUrlApp() {
        return super.getUrlApp();
    }

    @Override
    public void setUrlApp(String urlApp) {
        super.setUrlApp(urlApp);
    }
}

package com.appnext.core;

import java.util.ArrayList;

/**
 * The ads loaded for one placement, and the end page fetched with them.
 */
public class AdContainer {

    private String placementID;
    private ArrayList<AppnextAd> ads;
    private String html;

    AdContainer(String placementID, ArrayList<AppnextAd> ads) {
        this.placementID = placementID;
        this.ads = ads;
    }

    public String getPlacementID() {
        return placementID;
    }

    public ArrayList<AppnextAd> getAds() {
        return ads;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}

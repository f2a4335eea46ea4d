/*
 * Holds one ad's fields, read from a server JSON object, along with that object's text, so the ad
 * can be turned back into JSON and parsed again later. The JSON constructor uses optString, so
 * absent keys become empty strings. The copy constructor lets subclasses wrap an existing ad with
 * the same values. The click link is the only field that can change after construction.
 */
package com.appnext.core;

import org.json.JSONObject;

/**
 * One ad of the ad server's list (offerWallApi.aspx, type=json). Missing fields read as "".
 */
public class AppnextAd {

    /**
     * Text of the source object; getJSON returns it unchanged even after setUrlApp replaces
     * urlApp, so the two can differ.
     */
    private String json;
    private String bannerID;
    private String adTitle;
    private String adPackage;
    private String urlApp;
    private String urlImpression;
    private String videoUrl;
    private String videoUrlHigh;
    private String videoUrl30Sec;
    private String videoUrlHigh30Sec;

    protected AppnextAd(JSONObject ad) {
        json = ad.toString();
        bannerID = ad.optString("bannerId");
        adTitle = ad.optString("title");
        adPackage = ad.optString("androidPackage");
        urlApp = ad.optString("urlApp");
        urlImpression = ad.optString("pixelImp");
        videoUrl = ad.optString("urlVideo");
        videoUrlHigh = ad.optString("urlVideoHigh");
        videoUrl30Sec = ad.optString("urlVideo30Sec");
        videoUrlHigh30Sec = ad.optString("urlVideo30SecHigh");
    }

    /**
     * Copies field by field; the fields are immutable strings, so sharing them with the source ad
     * is enough.
     */
    protected AppnextAd(AppnextAd ad) {
        json = ad.json;
        bannerID = ad.bannerID;
        adTitle = ad.adTitle;
        adPackage = ad.adPackage;
        urlApp = ad.urlApp;
        urlImpression = ad.urlImpression;
        videoUrl = ad.videoUrl;
        videoUrlHigh = ad.videoUrlHigh;
        videoUrl30Sec = ad.videoUrl30Sec;
        videoUrlHigh30Sec = ad.videoUrlHigh30Sec;
    }

    public String getBannerID() {
        return bannerID;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdPackage() {
        return adPackage;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoUrlHigh() {
        return videoUrlHigh;
    }

    public String getVideoUrl30Sec() {
        return videoUrl30Sec;
    }

    public String getVideoUrlHigh30Sec() {
        return videoUrlHigh30Sec;
    }

    /** The click link, which redirects to the app's market page. */
    protected String getUrlApp() {
        return urlApp;
    }

    protected void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    /**
     * Package-private: AppnextCK.adImpression reads it to request the impression pixel.
     */
    String getUrlImpression() {
        return urlImpression;
    }

    /** The ad as the server sent it. */
    String getJSON() {
        return json;
    }
}

package com.appnext.appnextinterstitial;

import java.util.UUID;

/**
 * What the library's caller sets for the fullscreen and rewarded ads (FullscreenActivity, started
 * with the placement "id" and the "type", 1 = fullscreen, else rewarded): the callbacks it hears,
 * and its ad settings (categories, postback, mute, the install button's text and color).
 */
public class InterstitialManager {

    public interface OnAdError {
        void adError(String error);
    }

    public interface OnVideoEnded {
        void videoEnded();
    }

    public interface OnAdClicked {
        void adClicked();
    }

    public interface OnAdClosed {
        void onAdClosed();
    }

    /** Identifies this run of the app in the ad reports. */
    public static final String session = UUID.randomUUID().toString();

    private static OnAdError onAdError;
    private static OnVideoEnded onVideoEnded;
    private static OnAdClicked onAdClicked;
    private static OnAdClosed onAdClosed;
    private static String categories;
    private static String postback;
    private static boolean mute;
    private static String buttonText = "";
    private static String buttonColor = "";

    public static OnAdError getOnAdError() {
        return onAdError;
    }

    public static void setOnAdError(OnAdError callback) {
        onAdError = callback;
    }

    public static OnVideoEnded getOnVideoEndedCallback() {
        return onVideoEnded;
    }

    public static void setOnVideoEndedCallback(OnVideoEnded callback) {
        onVideoEnded = callback;
    }

    public static OnAdClicked getOnAdClicked() {
        return onAdClicked;
    }

    public static void setOnAdClicked(OnAdClicked callback) {
        onAdClicked = callback;
    }

    public static OnAdClosed getOnAdClosedCallback() {
        return onAdClosed;
    }

    public static void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    /** null = no category filter: ads of every category. */
    public static String getCategories() {
        return categories;
    }

    public static void setCategories(String value) {
        categories = value;
    }

    /** null = no postback parameter. */
    public static String getPostback() {
        return postback;
    }

    public static void setPostback(String value) {
        postback = value;
    }

    /** false = videos play with sound. */
    public static boolean getMute() {
        return mute;
    }

    public static void setMute(boolean value) {
        mute = value;
    }

    /** "" = the install button's text from the downloaded settings. */
    public static String getButtonText() {
        return buttonText;
    }

    public static void setButtonText(String value) {
        buttonText = value;
    }

    /** "" = the install button's color from the downloaded settings. */
    public static String getButtonColor() {
        return buttonColor;
    }

    public static void setButtonColor(String value) {
        buttonColor = value;
    }
}

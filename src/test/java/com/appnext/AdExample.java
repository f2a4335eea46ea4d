/*
 * Drives one ad end to end. Callbacks are registered first, so the later events get printed. The
 * load reply then starts the ad screen from its loaded callback, while the test thread waits for
 * that start, launches the screen and steps the clock through the video. Control alternates
 * between the ad module's callbacks and the host's Looper stepping. Nothing is asserted; output
 * goes to standard out.
 */
package com.appnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.appnext.appnextinterstitial.AdHost;
import com.appnext.appnextinterstitial.FullscreenActivity;
import com.appnext.appnextinterstitial.FullscreenAdsManager;
import com.appnext.appnextinterstitial.InterstitialManager;
import com.appnext.core.AdsManager;
import com.appnext.core.AppnextAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The ad module's example (not a test): with the stand-in ad service running, it loads a placement's
 * ads through FullscreenAdsManager (which caches the first ad's video), then shows the ad by starting
 * FullscreenActivity with "id" and "type" (1 = fullscreen, 2 = rewarded), plays it to the end and
 * prints what the screen shows. Run: mvn -q test -Dtest=AdExample [-Dplacement=my-placement] [-Dtype=2]
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void showAd() {
        final Application app = AdHost.app();
        final String placement = System.getProperty("placement", "example-placement");
        // A non-numeric -Dtype fails here with NumberFormatException.
        final int type = Integer.parseInt(System.getProperty("type", "1"));
        // Callbacks are static, so they also catch events from screens that other code starts.
        InterstitialManager.setOnAdError(error -> System.out.println("Ad error: " + error));
        InterstitialManager.setOnVideoEndedCallback(() -> System.out.println("Video ended"));
        InterstitialManager.setOnAdClosedCallback(() -> System.out.println("Ad closed"));

        // Returns before the reply arrives; the listener runs later, while the main Looper idles
        // inside nextStartedActivity.
        FullscreenAdsManager.getInstance().getAdList(app, placement, new AdsManager.AdListener() {
            @Override
            public void loaded(ArrayList<AppnextAd> ads) {
                for (AppnextAd ad : ads) {
                    System.out.println("Ad " + ad.getBannerID() + ": " + ad.getAdTitle() + " (" + ad.getAdPackage() + ")");
                }
                // NEW_TASK is needed because an Application, not an activity, starts the screen.
                app.startActivity(new Intent(app, FullscreenActivity.class).putExtra("id", placement).putExtra("type", type)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            @Override
            public void error(String error) {
                // On error no activity is started, so nextStartedActivity below times out after 10
                // s.
                System.out.println("No ads: " + error);
            }
        });

        // Waits for the started intent, then gives the screen its surface, player and service
        // until the video plays.
        Activity screen = AdHost.launch(AdHost.nextStartedActivity());
        // At 1.5 s the video is partway, so the first printout shows the playing controls.
        AdHost.play(1500);
        print("Playing", screen);
        // A further 5 s passes the clip's end, so the second printout shows the end page.
        AdHost.play(AdHost.VIDEO_MS);
        print("After the video", screen);
        WebView page = AdHost.view(screen, WebView.class);
        System.out.println("End page: " + (page == null ? "none" : shadowOf(page).getLastLoadedUrl()));
    }

    private static void print(String when, Activity screen) {
        System.out.println(when + ": " + screen.getClass().getSimpleName());
        for (View v : AdHost.views(screen)) {
            // Only visible views with text are printed, which leaves out empty icons and hidden
            // controls.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
            }
        }
    }
}

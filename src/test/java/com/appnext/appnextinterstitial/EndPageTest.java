/*
 * Loads a placement, plays its ad past the end and then acts as the end page's script does. It
 * calls the Java object the WebView exposes as "Appnext" and checks the ad list, the parameters
 * and the click. It then checks that the click opens the store page and reports the click to the
 * server.
 */
package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.appnext.core.AppnextAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EndPageTest {

    @Test
    public void theEndPagesBridgeListsTheAdsAndItsClickOpensTheMarket() throws Exception {
        // Clears ads marked shown by earlier tests in this JVM, so the first ad is picked again.
        FullscreenAdsManager.getInstance().clearShownList();
        ArrayList<AppnextAd> ads = AdHost.load("end-test");
        FullscreenActivity activity = AdHost.show("end-test", 1);
        // A second past the 5 s clip, so the end page is already loaded.
        AdHost.play(AdHost.VIDEO_MS + 1000);

        // what the page's script calls on the "Appnext" bridge
        FullscreenActivity.WebAppInterface bridge = (FullscreenActivity.WebAppInterface)
                shadowOf(AdHost.view(activity, WebView.class)).getJavascriptInterface("Appnext");
        assertEquals(ads.size(), bridge.getAdCount());
        // Index 1 is the second ad, returned as a JSON string.
        JSONObject ad = new JSONObject(bridge.getAdAt(1));
        assertEquals("Budget Buddy", ad.getString("title"));
        assertEquals("end-test", bridge.getParameter("id"));
        // The banner id of the ad whose cached video was just played.
        assertEquals("9101", bridge.getParameter("runcached"));
        // The page sends the video id back with a click, so the test copies it from "tid".
        ad.put("vid", bridge.getParameter("tid"));
        bridge.click(ad.toString());

        assertEquals("market://details?id=com.example.budgetbuddy", AdHost.nextStartedActivity().getDataString());
        AdHost.recorded("/tp12.aspx", "vid=15.12.17.RVSDK&pid=end-test&desc=" + InterstitialManager.session + "&action=FULLSCREEN_install_clicked_additional");
    }
}

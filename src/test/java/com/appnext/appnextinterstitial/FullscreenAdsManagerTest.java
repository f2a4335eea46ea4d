package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appnext.core.AdsManager;
import com.appnext.core.AppnextAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import stubserver.AdService;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdsManagerTest {

    @Test
    public void loadsThePlacementsAdsAndCachesTheFirstUnshownAdsVideo() {
        Application app = AdHost.app();
        FullscreenAdsManager manager = FullscreenAdsManager.getInstance();
        // Starts from an empty shown list, so only the ad marked next counts as shown.
        manager.clearShownList();
        manager.setShown("9101");
        // Nothing is cached before loading, so the placement is not ready.
        assertFalse(manager.isReady(app, "load-test"));

        // The list keeps all three ads, the shown one included.
        assertEquals(3, AdHost.load("load-test").size());

        // 9101 is marked shown, so 9102 is the first ad offered.
        assertEquals("9102", manager.getFirst("load-test").getBannerID());
        File videos = new File(app.getFilesDir(), "data/appnext/videos");
        assertTrue(new File(videos, "budgetbuddy.mp4").length() > 0);
        // Only the first unshown ad's video is fetched; this other file is never written.
        assertFalse(new File(videos, "wordquest.mp4").exists());
        assertTrue(manager.isReady(app, "load-test"));
    }

    @Test
    public void aVideoDownloadCutShortIsNotKeptAsTheCachedVideo() {
        Application app = AdHost.app();
        final ArrayList<String> errors = new ArrayList<>();
        FullscreenAdsManager.getInstance().clearShownList();
        // The server now cuts video downloads short; finally restores it even when waiting times
        // out.
        AdService.dropVideos(true);
        try {
            FullscreenAdsManager.getInstance().getAdList(app, "cut-test", new AdsManager.AdListener() {
                @Override
                public void loaded(ArrayList<AppnextAd> ads) {
                }

                @Override
                public void error(String error) {
                    errors.add(error);
                }
            });
            // The load must fail through error(), not hang.
            AdHost.until(() -> !errors.isEmpty());
        } finally {
            AdService.dropVideos(false);
        }
        File video = new File(app.getFilesDir(), "data/appnext/videos/wordquest.mp4");
        assertFalse(video.exists());
        AdHost.load("cut-test");
        // A full reload writes the whole placeholder body, whose length equals that text's length.
        assertEquals("placeholder video wordquest.mp4".length(), video.length());
    }
}

package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdsManagerTest {

    @Test
    public void loadsThePlacementsAdsAndCachesTheFirstUnshownAdsVideo() {
        Application app = AdHost.app();
        FullscreenAdsManager manager = FullscreenAdsManager.getInstance();
        manager.clearShownList();
        manager.setShown("9101");
        assertFalse(manager.isReady(app, "load-test"));

        assertEquals(3, AdHost.load("load-test").size());

        assertEquals("9102", manager.getFirst("load-test").getBannerID());
        File videos = new File(app.getFilesDir(), "data/appnext/videos");
        assertTrue(new File(videos, "budgetbuddy.mp4").length() > 0);
        assertFalse(new File(videos, "wordquest.mp4").exists());
        assertTrue(manager.isReady(app, "load-test"));
    }
}

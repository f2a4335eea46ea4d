package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallClickTest {

    @Test
    public void installOpensTheMarketAndDownloadServiceStartsTheInstalledApp() throws Exception {
        FullscreenAdsManager.getInstance().clearShownList();
        AdHost.load("install-test");
        FullscreenActivity activity = AdHost.show("install-test", 2);
        // rewarded settings: a countdown of the video's seconds
        assertNotNull(AdHost.text(activity, String.valueOf(AdHost.VIDEO_MS / 1000)));

        // the install button ("Get it" in the rewarded settings) shows once the ad's link resolves to the market
        final TextView install = AdHost.text(activity, "Get it");
        AdHost.until(() -> ((View) install.getParent()).getVisibility() == View.VISIBLE);
        install.performClick();
        assertEquals("market://details?id=com.example.wordquest", AdHost.nextStartedActivity().getDataString());
        AdHost.recorded("/appLink.aspx", "b=9101&p=install-test");

        // DownloadService checks every 10 s whether the package is installed
        AdHost.play(10000);
        assertNull(shadowOf(AdHost.app()).getNextStartedActivity());
        AdHost.install("com.example.wordquest");
        AdHost.play(10000);
        Intent launch = AdHost.nextStartedActivity();
        assertEquals("com.example.wordquest", launch.getComponent().getPackageName());
        AdHost.recorded("/AdminService.asmx/SetOpenV1", "bannerid=9101");
    }
}

/*
 * Covers the install path of a rewarded ad and the download service that waits for the app. The
 * first test plays the ad and clicks its install button, and checks that the store page opens and
 * the click is recorded. It lets the 10 s checks run and expects the app to launch only after it
 * is installed. The second test hands the service a package directly, stops it, and still expects
 * a launch once the app appears.
 */
package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import com.appnext.core.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstallClickTest {

    @Test
    public void installOpensTheMarketAndDownloadServiceStartsTheInstalledApp() throws Exception {
        FullscreenAdsManager.getInstance().clearShownList();
        AdHost.load("install-test");
        // Type 2 selects the rewarded settings.
        FullscreenActivity activity = AdHost.show("install-test", 2);
        // rewarded settings: a countdown of the video's seconds
        assertNotNull(AdHost.text(activity, String.valueOf(AdHost.VIDEO_MS / 1000)));

        // the install button ("Get it" in the rewarded settings) shows once the ad's link resolves to the market
        final TextView install = AdHost.text(activity, "Get it");
        // The button's parent stays hidden until the ad's link resolves to a store page.
        AdHost.until(() -> ((View) install.getParent()).getVisibility() == View.VISIBLE);
        install.performClick();
        assertEquals("market://details?id=com.example.wordquest", AdHost.nextStartedActivity().getDataString());
        // The click is reported with the ad's banner id and the placement.
        AdHost.recorded("/appLink.aspx", "b=9101&p=install-test");

        // DownloadService checks every 10 s whether the package is installed
        AdHost.play(10000);
        // After one 10 s check the app is not installed, so nothing launches.
        assertNull(shadowOf(AdHost.app()).getNextStartedActivity());
        AdHost.install("com.example.wordquest");
        // The next check finds the installed app and starts its launcher activity.
        AdHost.play(10000);
        Intent launch = AdHost.nextStartedActivity();
        assertEquals("com.example.wordquest", launch.getComponent().getPackageName());
        // The open is reported for the same banner.
        AdHost.recorded("/AdminService.asmx/SetOpenV1", "bannerid=9101");
    }

    @Test
    public void anAddPackIntentLaunchesTheAppAfterTheServiceHasStopped() throws Exception {
        // A ResultReceiver with a null Handler delivers results on the sending thread.
        Intent add = new Intent(AdHost.app(), DownloadService.class).putExtra("added_info", DownloadService.ADD_PACK)
                .putExtra("package", "com.example.budgetbuddy").putExtra("receiver", new ResultReceiver(null));
        // Start flags 0 and start id 1, as for a first start.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, add).create().startCommand(0, 1);
        // the IntentService handles the intent on its worker thread, then stops
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[DownloadService]")) {
                // Runs the queued intent on the worker's Looper, since Robolectric does not run it
                // by itself.
                shadowOf(looper).idle();
            }
        }
        // Stopping the service does not cancel the pending check, which still launches the app
        // below.
        service.destroy();
        AdHost.install("com.example.budgetbuddy");
        AdHost.play(10000);
        assertEquals("com.example.budgetbuddy", AdHost.nextStartedActivity().getComponent().getPackageName());
    }
}

/*
 * Covers the ad screen's playback and styling and the shared media player. The first test follows
 * one fullscreen ad from its hidden progress bar through the video's end to the close button. The
 * second sets the static category, button text and button color, then checks both the empty result
 * and the styled install button. The third checks that a new source ends the previous player.
 * Static callbacks and settings live on InterstitialManager, so the tests set and reset them.
 */
package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void playsTheAdWithItsProgressThenTheEndPageAndCloses() {
        // One-element arrays act as counters the lambdas can change.
        final int[] ended = {0};
        final int[] closed = {0};
        InterstitialManager.setOnVideoEndedCallback(() -> ended[0]++);
        InterstitialManager.setOnAdClosedCallback(() -> closed[0]++);
        // Clears ads marked shown by other tests, so this placement's first ad plays.
        FullscreenAdsManager.getInstance().clearShownList();
        AdHost.load("play-test");
        FullscreenActivity activity = AdHost.show("play-test", 1);

        // fullscreen settings: a progress bar shown after 1 s, close shown at once
        ProgressBar progress = AdHost.view(activity, ProgressBar.class);
        // At first the bar is hidden, since fullscreen settings show it only after a second.
        assertEquals(View.GONE, progress.getVisibility());
        AdHost.play(1500);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The maximum is the clip length in ms, so progress counts milliseconds played.
        assertEquals(AdHost.VIDEO_MS, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        assertEquals(0, ended[0]);

        // 1.5 s plus 5 s is past the clip's end.
        AdHost.play(AdHost.VIDEO_MS);
        assertEquals(1, ended[0]);
        // After the video the WebView loads the end page.
        assertEquals("https://cdn.adsdk.example/tools/sdk/rewarded/v14/index.html",
                shadowOf(AdHost.view(activity, WebView.class)).getLastLoadedUrl());
        AdHost.recorded("/tp12.aspx", "action=FULLSCREEN_video_ended");

        // The screen stays open after the video; only the close button ends it.
        assertFalse(activity.isFinishing());
        AdHost.closeButton(activity).performClick();
        assertEquals(1, closed[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callersCategoriesFilterTheAdsAndItsButtonTextAndColorStyleTheInstallButton() {
        final ArrayList<String> errors = new ArrayList<>();
        InterstitialManager.setOnAdError(errors::add);
        try {
            // With no ads in the category, no screen is usable.
            InterstitialManager.setCategories("Weather");
            FullscreenActivity none = Robolectric.buildActivity(FullscreenActivity.class, new Intent(AdHost.app(), FullscreenActivity.class)
                    .putExtra("id", "weather-test").putExtra("type", 1)).setup().get();
            AdHost.until(() -> !errors.isEmpty());
            // Exactly one error, "No ads", and the screen finishes by itself.
            assertEquals("[No ads]", errors.toString());
            assertTrue(none.isFinishing());

            InterstitialManager.setCategories(null);
            InterstitialManager.setButtonText("Play now");
            // A hex color without "#": ff0000 is pure red, which the button's paint must carry.
            InterstitialManager.setButtonColor("ff0000");
            FullscreenAdsManager.getInstance().clearShownList();
            AdHost.load("button-test");
            ShapeDrawable button = (ShapeDrawable) AdHost.text(AdHost.show("button-test", 1), "Play now").getBackground();
            assertEquals(Color.RED, button.getPaint().getColor());
        } finally {
            InterstitialManager.setOnAdError(null);
            InterstitialManager.setCategories(null);
            InterstitialManager.setButtonText("");
            InterstitialManager.setButtonColor("");
        }
    }

    @Test
    public void aNewVideoReleasesThePlayerOfTheLastOne() throws Exception {
        Uri video = Uri.parse(new File(AdHost.app().getFilesDir(), "clip.mp4").getPath());
        // The player accepts the path only once it is registered with a 5 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AdHost.app(), video), new ShadowMediaPlayer.MediaInfo(AdHost.VIDEO_MS, 0));
        AppnextMediaPlayer player = AppnextMediaPlayer.getInstance();
        player.setDataSource(AdHost.app(), video);
        MediaPlayer last = player.getMediaPlayer();
        // Setting a second source must release the first player, which leaves it in END.
        player.setDataSource(AdHost.app(), video);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }
}

package com.appnext.appnextinterstitial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appnext.core.AdsManager;
import com.appnext.core.AppnextAd;
import com.appnext.core.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.AdService;
import stubserver.StubServer;

/**
 * The ad module as its caller and Robolectric (the host) run it: the stand-in server, loading a
 * placement's ads, starting FullscreenActivity, and the host's part (the player knows the cached
 * videos as 5 s clips, the TextureView's surface becomes available, DownloadService binds, an app
 * gets installed), with the main Looper idled while replies arrive.
 */
public class AdHost {

    public static final int VIDEO_MS = 5000;

    public static Application app() {
        StubServer.start();
        return RuntimeEnvironment.getApplication();
    }

    /** Loads the placement's ads through FullscreenAdsManager, which caches the first unshown ad's video. */
    public static ArrayList<AppnextAd> load(String placement) {
        final ArrayList<ArrayList<AppnextAd>> loaded = new ArrayList<>();
        FullscreenAdsManager.getInstance().getAdList(app(), placement, new AdsManager.AdListener() {
            @Override
            public void loaded(ArrayList<AppnextAd> ads) {
                loaded.add(ads);
            }

            @Override
            public void error(String error) {
                throw new AssertionError(error);
            }
        });
        until(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    /** Shows the placement's ad as the library's caller does: FullscreenActivity with "id" and "type". */
    public static FullscreenActivity show(String placement, int type) {
        return launch(new Intent(app(), FullscreenActivity.class).putExtra("id", placement).putExtra("type", type));
    }

    /** Launches a started FullscreenActivity intent and gives it what the device would, until its video plays. */
    public static FullscreenActivity launch(Intent intent) {
        Application app = app();
        // frames come at the Looper clock's pace, as on a device (unpaused, each frame moves the clock)
        ShadowChoreographer.setPaused(true);
        File[] videos = new File(app.getFilesDir(), "data/appnext/videos").listFiles();
        for (File video : videos == null ? new File[0] : videos) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        }
        Intent service = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.buildService(DownloadService.class).create().get().onBind(service));
        final FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        until(() -> view(activity, TextureView.class) != null);
        view(activity, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        until(() -> view(activity, Button.class) != null);
        return activity;
    }

    /** The user installs pkg (an app with a launcher activity). */
    public static void install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Lets ms of (Looper) time pass, in 100 ms steps: the video plays, delays and checks run. */
    public static void play(long ms) {
        for (long passed = 0; passed < ms; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Idles the main Looper, its clock moving a frame at a time, until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the stand-in server has recorded a call that starts with prefix and contains part. */
    public static void recorded(final String prefix, final String part) {
        until(() -> AdService.calls().stream().anyMatch(c -> c.startsWith(prefix) && c.contains(part)));
    }

    /** Every view on the activity's screen, parents first. */
    public static ArrayList<View> views(Activity activity) {
        ArrayList<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            for (int c = 0; all.get(i) instanceof ViewGroup && c < ((ViewGroup) all.get(i)).getChildCount(); c++) {
                all.add(((ViewGroup) all.get(i)).getChildAt(c));
            }
        }
        return all;
    }

    public static <T extends View> T view(Activity activity, Class<T> type) {
        for (View v : views(activity)) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** The close button: the one Button without a text. */
    public static Button closeButton(Activity activity) {
        for (View v : views(activity)) {
            if (v instanceof Button && ((Button) v).getText().length() == 0) {
                return (Button) v;
            }
        }
        return null;
    }

    /** The TextView (or Button) showing text, or null. */
    public static TextView text(Activity activity, String text) {
        for (View v : views(activity)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return (TextView) v;
            }
        }
        return null;
    }
}

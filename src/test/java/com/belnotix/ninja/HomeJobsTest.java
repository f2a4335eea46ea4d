/*
 * Drives the signed-in home screen through Robolectric: the drawer, the home tabs, the header,
 * notification extras, the first-launch guide and the back key. Each test signs a user in with
 * AppDriver's static signIn, launches with the test's driver, then reaches screens through the
 * static helpers here. section, pager and tab read the current BaseActivity through home. Helpers
 * that act on the screen, such as tab, row and pull, call driver.settle after acting and before
 * reading the result. Two helpers read private fields by reflection to do what a device does on
 * its own: firing the refresh listener and fetching the activity that recreate builds.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * JUnit builds a new test instance for each test, so each test starts with its own driver;
     * tests that need a second launch create an extra AppDriver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * section, pager and tab all find Home through this lookup.
     */
    static BaseActivity home(AppDriver driver) {
        return driver.find(BaseActivity.class);
    }

    /**
     * The fragment in the content frame, which the drawer items replace; tests check its class to
     * see which part the drawer opened.
     */
    static Fragment section(AppDriver driver) {
        return home(driver).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static ViewPager pager(AppDriver driver) {
        return (ViewPager) home(driver).findViewById(R.id.home_viewpager);
    }

    /**
     * Casts without checking, so a view that is not a TextView throws ClassCastException.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps Home's tab i and gives the page it shows. */
    static Fragment tab(AppDriver driver, int i) {
        ((ViewGroup) ((ViewGroup) home(driver).findViewById(R.id.home_tab_strip)).getChildAt(0)).getChildAt(i).performClick();
        // Gives the tap time to move the pager before the visible page is looked for.
        driver.settle(1500);
        // Home's pages are child fragments of the section, and the shown page is the one with its
        // user-visible hint set, so the first match is returned; entries are null-checked, and
        // null comes back when no child is marked visible.
        for (Fragment page : section(driver).getChildFragmentManager().getFragments()) {
            if (page != null && page.getUserVisibleHint()) {
                return page;
            }
        }
        return null;
    }

    /** Scrolls the list to a position (the header is position 0) and gives that row. */
    static View row(AppDriver driver, ListView list, int position) {
        list.setSelection(position);
        driver.settle(300);
        // A ListView keeps child views only for rows on screen, so the child index is the position
        // minus the first visible position: position 7 with rows from 5 shown gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Draws a screen's frames for a while, as the device does: a drawer slides only while it is drawn. */
    static void drawFrames(Activity screen) {
        // Drawing into an offscreen bitmap runs the view tree's draw pass without a display.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Twelve frames with 100 ms idled after each give 1.2 seconds of drawing and clock time
        // for the slide.
        for (int i = 0; i < 12; i++) {
            screen.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Pulls a list's refresh layout down with a finger and lets go. */
    static void pull(AppDriver driver, View layout) {
        // All five events share one down time and are stamped 20 ms apart: press at y 10, moves to
        // 30, 150 and 300, release at 300, a 290 pixel drag straight down at x 100.
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 30, 150, 300, 300};
        for (int i = 0; i < ys.length; i++) {
            // The first event is the press, the last the release, and the ones between are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        // The drag alone must have started the spinner; the test fails here if the gesture did not
        // start a refresh.
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // The device tells the listener when the spinner's animation ends, which Robolectric never draws.
        try {
            // mListener is SwipeRefreshLayout's private field for the listener set on it; reading
            // it lets the helper call onRefresh itself.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // An absent or unreadable field surfaces as a test error instead of a silent skip of
            // the refresh.
            throw new IllegalStateException(e);
        }
        // Gives the refresh's work time to run before the caller checks the list.
        driver.settle(1500);
    }

    /** The outside app (browser, share sheet...) the last tap asked Android to open. */
    static Intent opened() {
        // Robolectric queues the intents of started activities; each call takes the next unread
        // one, or null when none is left, so read it once per tap.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Recreates a screen as turning the device does, and gives the new one. */
    static <T extends Activity> T turn(AppDriver driver, T screen) throws ReflectiveOperationException {
        // recreate replaces this instance with a new one; idling the main looper lets the teardown
        // and the new creation run.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps its ActivityController in the private controller field, and that
        // controller's get gives the activity recreate built.
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        @SuppressWarnings("unchecked")
        T again = ((ActivityController<T>) controller.get(shadowOf(screen))).get();
        // Adds the new instance to the driver's activities so its lookups include it.
        driver.activities.add(again);
        return again;
    }

    @Test
    public void drawerOpensEachPart() {
        AppDriver.signIn("Drawer User", "drawer@home.example.com", "9850500001", "91");
        driver.launch();
        driver.tap(R.id.actionbar_menu);
        // The menu tap only asks the drawer to open; the check below passes after the frames are
        // drawn.
        drawFrames(home(driver));
        assertTrue(((DrawerLayout) home(driver).findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // Astrology, Games and News are left before their delayed loads start.
        pager(driver).setCurrentItem(4, false);
        // Each drawer tap swaps the content frame's fragment, and the next assertion reads its
        // class back.
        driver.tap(R.id.drawer_inprogress);
        assertTrue(section(driver) instanceof InProgressFragment);
        driver.tap(R.id.drawer_profile);
        assertTrue(section(driver) instanceof ProfileFragment);
        driver.tap(R.id.drawer_notifications);
        assertTrue(section(driver) instanceof NotificationsFragment);
        driver.tap(R.id.drawer_support);
        assertTrue(section(driver) instanceof SupportFragment);
        driver.tap(R.id.drawer_home);
        assertTrue(section(driver) instanceof HomeFragment);
        // Daily credits and spin start activities instead of changing the section; tap gives back
        // the screen that results.
        assertTrue(driver.tap(R.id.drawer_daily_credits) instanceof DailyCreditsActivity);
        assertTrue(driver.tap(R.id.drawer_spin) instanceof SpinRewardsActivity);
    }

    @Test
    public void notificationExtrasOpenCongratsAndSection() {
        AppDriver.signIn("Congrats User", "congrats@home.example.com", "9850500002", "91");
        // The extras go to the splash screen as a notification tap would send them, and both the
        // congrats screen and the in-progress section must open from them.
        driver.start(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName())
                .putExtra("congrats_title", "Offer completed").putExtra("congrats_value", "₹3").putExtra("congrats_text", "Well done")
                .putExtra("congrats_desc", "QuickChat installed").putExtra("congrats_image", "").putExtra("added", "3")
                .putExtra("screen", "inprogress"));
        CongratsActivity congrats = driver.find(CongratsActivity.class);
        // The window's texts in order are the title, value, text and description extras, then the
        // three button labels, so this pins both the mapping and the order.
        assertEquals("[Offer completed, ₹3, Well done, QuickChat installed, Redeem, Rate us, Share]",
                AppDriver.texts(congrats.getWindow().getDecorView()).toString());
        // The screen extra set to inprogress picks the section shown under the congrats screen.
        assertTrue(section(driver) instanceof InProgressFragment);
    }

    @Test
    public void firstLaunchShowsGuideUntilItsOk() {
        AppDriver.signIn("Guide User", "guide@home.example.com", "9850500003", "44");
        driver.launch();
        // Launch stops on the guide for this sign-in.
        GuideActivity guide = driver.find(GuideActivity.class);
        // Five taps of next walk the guide's five pictures, the fifth tap ending it.
        for (int i = 0; i < 5; i++) {
            driver.tap(R.id.guide_next);
        }
        assertTrue(guide.isFinishing());
        // The guide's result is handed to home before the preference is read, and first_launch is
        // expected to be false by then.
        driver.deliverResult(guide, home(driver));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("first_launch", true));
    }

    @Test
    public void backReturnsToOffersThenLeaves() throws Exception {
        AppDriver.signIn("Back User", "back@home.example.com", "9850500004", "91");
        driver.launch();
        BaseActivity base = home(driver);
        // Index 3 of the tab strip is Games.
        assertTrue(tab(driver, 3) instanceof GamesFragment);
        // Turned on Games, Home gets its pages back from the saved state; a sign tile still moves it to Astrology.
        base = turn(driver, base);
        driver.settle(1000);
        // pos is the pager index the broadcast asks for; the assertion expects index 4 to be
        // applied on the recreated screen.
        base.sendBroadcast(new Intent("offers-home").putExtra("pos", 4).putExtra("astro-click", 5));
        driver.settle(500);
        assertEquals(4, pager(driver).getCurrentItem());
        // The first back, off page 0, returns to page 0 and keeps the activity; only back on page
        // 0 finishes it.
        base.onBackPressed();
        driver.settle(500);
        assertEquals(0, pager(driver).getCurrentItem());
        assertFalse(base.isFinishing());
        base.onBackPressed();
        driver.settle(500);
        assertTrue(base.isFinishing());

        // Back right after a turn, before Home has set up its pages, leaves too.
        AppDriver again = new AppDriver();
        again.launch();
        base = turn(again, home(again));
        base.onBackPressed();
        again.settle(500);
        assertTrue(base.isFinishing());
    }

    @Test
    public void homeTabsHeaderBannerAndDailyPopupOnce() {
        AppDriver.signIn("Tabs User", "tabs@home.example.com", "9850500005", "91");
        driver.launch();
        // The daily-credits popup opens over home on launch, and its message carries the credit
        // amount.
        assertEquals("Claim your daily credits of ₹1.0 today!", text(driver.find(PopUpActivity.class).findViewById(R.id.popup_msg)));
        Class<?>[] pages = {AllOffersFragment.class, ContestFragment.class, QuizFragment.class, GamesFragment.class,
                AstrologyFragment.class, NewsFragment.class};
        // Tabs are visited from the last index down, so the first tap jumps from page 0 to the far
        // end and each later tap moves one page left.
        for (int i = pages.length - 1; i >= 0; i--) {
            assertEquals(pages[i], tab(driver, i).getClass());
        }
        // tap gives back the activity a view opens: the wallet header opens the balance screen.
        assertTrue(driver.tap(R.id.header_wallet_layout) instanceof BalanceActivity);
        // amt_count shows the amount with a space after the rupee sign, unlike the format
        // HomeScreenTest expects in wallet_balance.
        assertEquals("₹ 5.0", text(home(driver).findViewById(R.id.amt_count)));
        assertTrue(driver.tap(R.id.amt_count_layout) instanceof ReferActivity);
        // A second launch finds home but no popup, so the popup is not shown again for this state.
        AppDriver again = new AppDriver();
        again.launch();
        assertTrue(again.find(BaseActivity.class) != null);
        assertNull(again.find(PopUpActivity.class));
    }
}

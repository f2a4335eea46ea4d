/*
 * Exercises the earning features of the signed-in home screen under Robolectric: the offers list
 * and its tiles, offer details by type, retention offers, the win, quiz, games, astrology and news
 * tabs, daily credits and the spin wheel. Each test signs a user in with AppDriver.signIn,
 * launches, and walks the screens with AppDriver and with helpers shared from HomeJobsTest. Those
 * helpers reach home, its pager and tabs, list rows, pull-to-refresh and the last opened intent.
 * Offer data is read from the list's wrapped adapter, while taps go to laid-out rows. Server
 * effects show in balances, offer counts and shifted days. Several tests end by changing the saved
 * password so the server refuses requests and the app returns to Login.
 */
package com.belnotix.ninja;

import static com.belnotix.ninja.HomeJobsTest.home;
import static com.belnotix.ninja.HomeJobsTest.opened;
import static com.belnotix.ninja.HomeJobsTest.pager;
import static com.belnotix.ninja.HomeJobsTest.pull;
import static com.belnotix.ninja.HomeJobsTest.row;
import static com.belnotix.ninja.HomeJobsTest.tab;
import static com.belnotix.ninja.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belnotix.ninja.datamodels.Offer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EarningJobsTest {

    private final AppDriver driver = new AppDriver();

    private ListView offersList() {
        return (ListView) home(driver).findViewById(R.id.offers_gridview);
    }

    /**
     * The list's adapter is a HeaderViewListAdapter; the wrapped adapter holds only the Offer
     * items, so its indexes skip the header rows.
     */
    private ListAdapter offers() {
        return ((HeaderViewListAdapter) offersList().getAdapter()).getWrappedAdapter();
    }

    /** Taps the offer at a list position and gives the screen it opens. */
    private Activity openOffer(int position) {
        // Row positions run one above the wrapped adapter's indexes: position 4 is the offer at
        // index 3 in the order asserted in the first test.
        row(driver, offersList(), position).findViewById(R.id.offer_view).performClick();
        return driver.settle(1500);
    }

    /** Taps a screen's button that loads the offer's link in its hidden WebView, lets the page load, and gives the URL handed on. */
    private String loadLink(Activity screen, int button) {
        // The WebView's successful page-load callbacks run before the tap; the screen must then
        // hand on a VIEW intent and finish itself.
        shadowOf((WebView) screen.findViewById(R.id.web_view)).performSuccessfulPageLoadClientCallbacks();
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = opened();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(screen.isFinishing());
        // Lets home come back on top before the caller opens the next offer.
        driver.settle(500);
        return view.getDataString();
    }

    /**
     * Finds an offer by name in the wrapped adapter and parses its user count as an int; an
     * unknown name fails with that name as the message.
     */
    private int users(String offer) {
        for (int i = 0; i < offers().getCount(); i++) {
            Offer o = (Offer) offers().getItem(i);
            if (offer.equals(o.getOfferName())) {
                return Integer.parseInt(o.getOfferCount());
            }
        }
        throw new AssertionError(offer);
    }

    /**
     * Formats each step row as "text progress/max", e.g. a first step at 0 of 1 reads "Install and
     * open 0/1", and joins them as a list.
     */
    private static String progress(Activity retention) {
        List<String> rows = new ArrayList<String>();
        ViewGroup steps = (ViewGroup) retention.findViewById(R.id.download_offer_steps);
        for (int i = 0; i < steps.getChildCount(); i++) {
            ProgressBar bar = (ProgressBar) steps.getChildAt(i).findViewById(R.id.retain_view_progress);
            rows.add(text(steps.getChildAt(i).findViewById(R.id.progress_text)) + " " + bar.getProgress() + "/" + bar.getMax());
        }
        return rows.toString();
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * Registers a package with Robolectric's package manager, so the app's checks see it
     * installed; no broadcast is sent by this alone.
     */
    private static void install(String pkg) {
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void offersListShowsAdsAndTilesThatOpenTheirTabs() {
        AppDriver.signIn("Tiles User", "tiles@home.example.com", "9850500011", "91");
        driver.launch();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < offers().getCount(); i++) {
            Offer o = (Offer) offers().getItem(i);
            rows.add(o.getOfferName() == null ? o.getOfferType().toString() : o.getOfferName());
        }
        // Offers without a name are listed by their type; this order fixes which row each position
        // below opens.
        assertEquals("[win, quiz, games, Visit FoodMart, QuickChat, astrology, Share CashNinja, news, AD_G, ShopZone, NewsDaily]", rows.toString());

        // Position 8 is the news tile, index 7 above; its link opens a news detail for the
        // featured title and moves the pager to page 5.
        View news = row(driver, offersList(), 8);
        String featured = text(news.findViewById(R.id.link_desc));
        news.findViewById(R.id.link_view).performClick();
        Activity detail = driver.settle(1500);
        assertEquals(5, pager(driver).getCurrentItem());
        assertEquals(featured, text(detail.findViewById(R.id.news_detail_title)));
        // Finishing the detail and pressing back on home brings the list back for the next tile.
        detail.finish();
        home(driver).onBackPressed();
        driver.settle(1500);

        ((ViewGroup) row(driver, offersList(), 6).findViewById(R.id.link_signs)).getChildAt(2).performClick();
        Activity sign = driver.settle(1500);
        assertEquals(4, pager(driver).getCurrentItem());
        assertEquals("Gemini", text(sign.findViewById(R.id.zodiac_title)));
        sign.finish();
        home(driver).onBackPressed();
        driver.settle(1500);

        View games = row(driver, offersList(), 3);
        String game = text(games.findViewById(R.id.link_desc));
        games.findViewById(R.id.link_view).performClick();
        Activity play = driver.settle(1500);
        assertEquals(3, pager(driver).getCurrentItem());
        // The expected url is looked up by the tile's title in the games tab list, then compared
        // with the url handed to the game screen.
        ListAdapter list = ((ListView) home(driver).findViewById(R.id.games_listview)).getAdapter();
        String url = null;
        for (int i = 0; i < list.getCount(); i++) {
            if (((JSONObject) list.getItem(i)).optString("title").equals(game)) {
                url = ((JSONObject) list.getItem(i)).optString("url");
            }
        }
        assertEquals(url, ((GameFullScreenActivity) play).getIntent().getStringExtra("url"));
        play.finish();
        home(driver).onBackPressed();
        driver.settle(1500);

        // The first tile only switches the pager to page 1.
        row(driver, offersList(), 1).findViewById(R.id.link_view).performClick();
        driver.settle(500);
        assertEquals(1, pager(driver).getCurrentItem());
    }

    @Test
    public void offerDetailActsByTypeAndRefreshShowsRecordedClicks() {
        AppDriver.signIn("Detail User", "detail@home.example.com", "9850500012", "91");
        driver.launch();
        // Counts are read before any click so that the refresh below shows which clicks the server
        // recorded.
        int[] before = {users("Visit FoodMart"), users("QuickChat"), users("ShopZone")};

        // Positions 4, 5 and 10 are click, install and register offers; each button label matches
        // the type and each link is handed on as a VIEW intent.
        Activity click = openOffer(4);
        assertEquals("CLICK", text(click.findViewById(R.id.detail_offer_install)));
        assertEquals("https://www.rewards-app.example/go/101", loadLink(click, R.id.detail_offer_install));
        Activity install = openOffer(5);
        assertEquals("INSTALL", text(install.findViewById(R.id.detail_offer_install)));
        assertEquals("https://www.rewards-app.example/go/102", loadLink(install, R.id.detail_offer_install));
        Activity register = openOffer(10);
        assertEquals("REGISTER", text(register.findViewById(R.id.detail_offer_install)));
        assertEquals("https://www.rewards-app.example/go/104", loadLink(register, R.id.detail_offer_install));

        // The share offer shows progress toward five friends as five image slots and sends a text
        // share instead of opening a link.
        Activity share = openOffer(7);
        assertEquals("0 friends took offer. 5 more to go.", text(share.findViewById(R.id.share_images_text)));
        assertEquals(5, ((ViewGroup) share.findViewById(R.id.share_images_layout)).getChildCount());
        share.findViewById(R.id.detail_offer_install).performClick();
        Intent send = opened();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://www.rewards-app.example/i/share", send.getStringExtra(Intent.EXTRA_TEXT));
        share.finish();

        row(driver, offersList(), 0);
        // After a pull, the click and install offers each count one more user, while the register
        // offer keeps its count.
        pull(driver, home(driver).findViewById(R.id.refresh_layout));
        assertEquals("[" + (before[0] + 1) + ", " + (before[1] + 1) + ", " + before[2] + "]",
                "[" + users("Visit FoodMart") + ", " + users("QuickChat") + ", " + users("ShopZone") + "]");
        assertFalse(AppDriver.server().cleartextPaths.contains("/appv1/app_click.php"));
        // QuickChat gets installed: Android's PACKAGE_ADDED reloads the list without its offer; meanwhile the list must
        // be told its rows are gone, or its next layout throws ("the content of the adapter has changed but ListView
        // did not receive a notification").
        install("com.example.quickchat");
        AppDriver.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.quickchat")));
        assertEquals(offersList().getAdapter().getCount(), offersList().getCount());
        driver.settle(1500);
        // The reload drops the installed offer, so eleven offers become ten.
        assertEquals(10, offers().getCount());

        // Offline, a pull's spinner stops; an offer's screen whose request fails (the saved password no longer
        // matches) sends the user to sign in again.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home(driver).findViewById(R.id.refresh_layout);
        prefs().putBoolean("network_state", false).commit();
        pull(driver, refresh);
        assertFalse(refresh.isRefreshing());
        prefs().putBoolean("network_state", true).putString("password", "changed").commit();
        // Opening the register offer with the changed password ends on Login.
        assertTrue(openOffer(10) instanceof LoginActivity);
    }

    @Test
    public void retentionOfferRunsThroughInProgress() {
        String id = AppDriver.signIn("Retain User", "retain@home.example.com", "9850500013", "91");
        driver.launch();
        driver.tap(R.id.drawer_inprogress);
        // A fresh user has nothing in progress, so the empty view shows.
        assertTrue(driver.view(R.id.empty_view).isShown());

        driver.tap(R.id.drawer_home);
        Activity retention = openOffer(11);
        assertTrue(retention instanceof AppRetentionActivity);
        // The retention offer lists two steps, both at zero, and a "29p" reward.
        assertEquals("[Install and open 0/1, Keep it for 3 days 0/3]", progress(retention));
        assertEquals("29p", text(retention.findViewById(R.id.btn_amount)));
        assertEquals("https://www.rewards-app.example/go/105", loadLink(retention, R.id.install_btn));

        driver.tap(R.id.drawer_inprogress);
        ListView inProgress = (ListView) driver.view(R.id.offers_listview);
        // After its link is opened, the offer appears in the In-progress list.
        assertTrue(AppDriver.texts(inProgress).contains("NewsDaily"));
        driver.view(R.id.spl_offers_btn).performClick();
        assertEquals("https://www.rewards-app.example/special", opened().getDataString());

        // After shifting the server two days, reopening the row shows both steps full: 1/1 and
        // 3/3.
        AppDriver.server().shiftDays(2);
        row(driver, inProgress, 1).performClick();
        retention = driver.settle(1500);
        assertEquals("[Install and open 1/1, Keep it for 3 days 3/3]", progress(retention));
        retention.onBackPressed();
        // A pull after completion empties the list, and the "29p" reward shows as 0.29 in the
        // server balance.
        pull(driver, driver.view(R.id.swipe_container));
        assertTrue(driver.view(R.id.empty_view).isShown());
        assertEquals("0.29", AppDriver.server().balance(id));

        // Offline, or when the request fails (the saved password no longer matches), a pull's spinner stops.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) driver.view(R.id.swipe_container);
        prefs().putBoolean("network_state", false).commit();
        pull(driver, refresh);
        assertFalse(refresh.isRefreshing());
        prefs().putBoolean("network_state", true).putString("password", "changed").commit();
        pull(driver, refresh);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void retentionOfAnAppInstalledAtSignUpIsNotEligible() {
        // The package is installed before registering, so the offer for it counts as installed at
        // sign-up.
        install("com.example.newsdaily");
        driver.launch();
        driver.tap(R.id.login_register);
        driver.fillRegister("United States", "Ria Sen", "installed@home.example.com", "secret", "2015550155");

        // Opening the retention offer ends on a refusal pop-up, and no retention screen stays
        // open.
        assertTrue(openOffer(11) instanceof PopUpActivity);
        assertEquals("Hello! You have already installed this app and hence you are not eligible to claim this offer. Please check other offers.",
                text(driver.top().findViewById(R.id.popup_msg)));
        assertNull(driver.find(AppRetentionActivity.class));
    }

    @Test
    public void winTabShowsContestsAndRecordsLikeAndRateOnce() {
        AppDriver.signIn("Win User", "win@home.example.com", "9850500014", "91");
        driver.launch();
        View win = tab(driver, 1).getView();
        List<String> texts = AppDriver.texts(win);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Share contest", "Install contest", "Like contest", "Ravi K", "Anita S")));
        // The like contest opens its page once; the second tap opens nothing because the like was
        // recorded.
        win.findViewById(R.id.contest_btn3).performClick();
        assertEquals("https://www.facebook.com/100000000000000", opened().getDataString());
        win.findViewById(R.id.contest_btn3).performClick();
        assertNull(opened());
        // Rating opens the store page, and after a settle its contest row is hidden.
        win.findViewById(R.id.contest_btn4).performClick();
        assertTrue(opened().getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        driver.settle(1000);
        assertFalse(win.findViewById(R.id.layout4).isShown());
        win.findViewById(R.id.contest_btn1).performClick();
        // The share contest opens ReferActivity; the install contest then switches the pager to
        // page 0.
        assertTrue(driver.settle(1000) instanceof ReferActivity);
        driver.top().finish();
        win.findViewById(R.id.contest_btn2).performClick();
        driver.settle(500);
        assertEquals(0, pager(driver).getCurrentItem());

        // A new driver relaunches the app; the hidden rate row and the refused second like persist
        // across the new screens.
        AppDriver again = new AppDriver();
        again.launch();
        win = tab(again, 1).getView();
        assertFalse(win.findViewById(R.id.layout4).isShown());
        win.findViewById(R.id.contest_btn3).performClick();
        assertNull(opened());

        // With a changed password the contest request is refused: the page stops loading and signs out.
        pager(again).setCurrentItem(3, false);
        again.settle(1000);
        // The password changes while page 3 is shown; the move back to page 2 then ends on Login
        // with the contest spinner hidden.
        prefs().putString("password", "changed").commit();
        pager(again).setCurrentItem(2, false);
        again.settle(1500);
        assertFalse(home(again).findViewById(R.id.contest_progressbar).isShown());
        assertTrue(again.top() instanceof LoginActivity);
    }

    @Test
    public void quizAnswerIsCheckedByTheServer() {
        AppDriver.signIn("Quiz User", "quiz@home.example.com", "9850500015", "91");
        driver.launch();
        View quiz = tab(driver, 2).getView();
        // The first quiz shows its question and four options; option B is right and adds ₹5.0 to
        // the wallet.
        assertEquals("[What is the capital of India?, A. Mumbai, B. New Delhi, C. Kolkata, D. Chennai]", AppDriver.texts(quiz).toString());
        quiz.findViewById(R.id.quiz_option_b).performClick();
        driver.settle(1000);
        assertEquals("Correct! ₹5.0 added to your wallet", text(quiz.findViewById(R.id.quiz_result)));
        assertEquals("₹5.0", text(home(driver).findViewById(R.id.wallet_balance)));

        // A second launch shows the next question; a wrong answer leaves the balance at ₹5.0.
        AppDriver again = new AppDriver();
        again.launch();
        quiz = tab(again, 2).getView();
        assertEquals("How many days are in a leap year?", text(quiz.findViewById(R.id.quiz_question)));
        quiz.findViewById(R.id.quiz_option_a).performClick();
        again.settle(1000);
        assertEquals("Wrong answer", text(quiz.findViewById(R.id.quiz_result)));
        assertEquals("₹5.0", text(home(again).findViewById(R.id.wallet_balance)));
        assertFalse(AppDriver.server().cleartextPaths.contains("/appv1/quiz_submitv2.php"));
    }

    @Test
    public void gamesAstrologyAndNewsOpenTheirItems() {
        AppDriver.signIn("Content User", "content@home.example.com", "9850500016", "91");
        driver.launch();
        ListView games = (ListView) tab(driver, 3).getView().findViewById(R.id.games_listview);
        // texts() walks the visible views, so each game gives its title and then its Play button.
        assertEquals("[Fruit Slice, Play, Puzzle Blocks, Play, Car Race, Play]", AppDriver.texts(games).toString());
        // The second row's button opens the full-screen game with that game's url.
        games.getChildAt(1).findViewById(R.id.inst_btn).performClick();
        Activity game = driver.settle(1000);
        assertEquals("https://www.app.example/games/blocks", game.getIntent().getStringExtra("url"));
        game.finish();

        // The Leo block opens the sign screen with its title and reading.
        tab(driver, 4).getView().findViewById(R.id.leo_block).performClick();
        Activity sign = driver.settle(1000);
        assertEquals("Leo", text(sign.findViewById(R.id.zodiac_title)));
        assertTrue(text(sign.findViewById(R.id.zodiac_desc)).startsWith("Your work gets noticed today. "));
        sign.finish();

        ListView news = (ListView) tab(driver, 5).getView().findViewById(R.id.news_list);
        List<String> titles = new ArrayList<String>();
        // Items are built from the adapter rather than from laid-out rows, so off-screen articles
        // count too; rows whose news_view is not visible are skipped.
        for (int i = 0; i < news.getAdapter().getCount(); i++) {
            View item = news.getAdapter().getView(i, null, news);
            if (item.findViewById(R.id.news_view).getVisibility() == View.VISIBLE) {
                titles.add(text(item.findViewById(R.id.news_title)));
            }
        }
        assertEquals("[Monsoon arrives early, Cricket: home side wins series, New metro line opens, Fuel prices cut, "
                + "Film festival begins, Startup raises funds, Heatwave warning]", titles.toString());
        // getChildAt(1) is the second laid-out row, so the article opened is the second title.
        news.getChildAt(1).findViewById(R.id.news_view).performClick();
        Activity article = driver.settle(1000);
        assertEquals("Cricket: home side wins series", text(article.findViewById(R.id.news_detail_title)));
        assertEquals("A last-over finish sealed the series 2-1.", text(article.findViewById(R.id.news_detail_desc)));
        article.finish();

        // With a changed password each page's request is refused: the page stops loading and signs out.
        pager(driver).setCurrentItem(1, false);
        driver.settle(1000);
        for (int page : new int[]{3, 5}) {
            // The email is saved again before each page because a refused sign-in clears it, as
            // the account tests show.
            prefs().putString("email", "content@home.example.com").putString("password", "changed").commit();
            pager(driver).setCurrentItem(page, false);
            assertTrue(driver.settle(1500) instanceof LoginActivity);
            driver.top().finish();
            // Every pager child is checked for either spinner; a page with neither passes.
            ViewGroup pages = pager(driver);
            for (int i = 0; i < pages.getChildCount(); i++) {
                View spinner = pages.getChildAt(i).findViewById(R.id.news_progressbar);
                spinner = spinner != null ? spinner : pages.getChildAt(i).findViewById(R.id.astrology_progressbar);
                assertFalse(spinner != null && spinner.isShown());
            }
        }
    }

    @Test
    public void dailyCreditsClaimOncePerDay() {
        String id = AppDriver.signIn("Daily User", "daily@home.example.com", "9850500017", "91");
        driver.launch();
        Activity daily = driver.tap(R.id.drawer_daily_credits);
        // The first claim pays ₹1.0 and updates the balance on both the daily screen and home.
        Activity popup = driver.tap(R.id.play_win1);
        assertEquals("Congrats! ₹1.0 added to your wallet", text(popup.findViewById(R.id.popup_msg)));
        assertEquals("₹1.0", text(daily.findViewById(R.id.wallet_balance)));
        assertEquals("₹1.0", text(home(driver).findViewById(R.id.wallet_balance)));
        driver.tap(R.id.popup_ok);
        driver.tap(R.id.play_win2);
        // A second claim on the same day is refused with a toast.
        assertEquals("Already claimed for today. Comeback tomorrow", ShadowToast.getTextOfLatestToast());

        driver.tap(R.id.actionbar_menu);
        // Reset so that the toast read below must come from this later visit.
        ShadowToast.reset();
        driver.tap(R.id.drawer_daily_credits);
        driver.tap(R.id.play_win3);
        assertEquals("Already claimed for today. Comeback tomorrow", ShadowToast.getTextOfLatestToast());
        // The server balance confirms that only one credit was paid.
        assertEquals("1.0", AppDriver.server().balance(id));
    }

    @Test
    public void spinPaysTheSliceItStopsOnOncePerDay() {
        AppDriver.signIn("Spin User", "spin@home.example.com", "9850500018", "91");
        driver.launch();
        Activity spin = driver.tap(R.id.drawer_spin);
        int[] slices = {R.id.spin_text1, R.id.spin_text2, R.id.spin_text3, R.id.spin_text4, R.id.spin_text5, R.id.spin_text6,
                R.id.spin_text7, R.id.spin_text8};
        List<String> amounts = new ArrayList<String>();
        for (int slice : slices) {
            amounts.add(text(spin.findViewById(slice)));
        }
        // Eight slices are listed in order, starting with ₹0.1.
        assertEquals("[₹0.1, ₹0.25, ₹0.5, ₹1, ₹0.2, ₹2, ₹0.75, ₹5]", amounts.toString());
        // The wheel turns in real time; Stop at 190-196 degrees adds 180, so it stops 10-16 degrees into the first slice.
        ShadowChoreographer.setPaused(true);
        View button = spin.findViewById(R.id.spin_btn);
        button.performClick();
        // Advances the Looper in 10 ms steps until the wheel passes 190 degrees, then taps Stop.
        while (spin.findViewById(R.id.spin_wheel).getRotation() < 190) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        button.performClick();
        Activity popup = driver.settle(3000);
        // Stopping in the first slice pays ₹0.1, the first listed amount.
        assertEquals("Congrats! You won ₹0.1", text(popup.findViewById(R.id.popup_msg)));
        assertEquals("₹0.1", text(home(driver).findViewById(R.id.wallet_balance)));

        popup.finish();
        popup = driver.tap(R.id.drawer_spin);
        // Opening the spin again on the same day shows a refusal pop-up.
        assertEquals("You have already spun the wheel today. Please come back tomorrow.", text(popup.findViewById(R.id.popup_msg)));
        assertFalse(AppDriver.server().cleartextPaths.contains("/appv1/add_spinner.php"));

        // The next day, a reward the server refuses (the saved password no longer matches) sends the user to sign in again.
        AppDriver.server().shiftDays(1);
        popup.finish();
        spin = driver.tap(R.id.drawer_spin);
        prefs().putString("password", "changed").commit();
        // Two taps start and stop the wheel; the server refuses the reward and the app goes to
        // Login.
        spin.findViewById(R.id.spin_btn).performClick();
        spin.findViewById(R.id.spin_btn).performClick();
        assertTrue(driver.settle(3500) instanceof LoginActivity);
    }
}

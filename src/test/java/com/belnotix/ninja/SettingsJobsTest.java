/*
 * Walks the drawer's settings screens and the smaller screens around them with Robolectric:
 * profile editing, notification toggles, support tabs, terms, the congrats screen, the guide and
 * the popup. Tests sign a user in, launch through AppDriver, read views by id through the driver,
 * and check what the app saved in the default shared preferences or the intents it sent. tapOut
 * pairs a click with Robolectric's queue of started activities, so it reads the intent that click
 * started only if nothing earlier left one unread. Some tests set state before launch, such as the
 * country code at sign-in or the installed version code, to reach other branches.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences of the test application, where the assertions read the app's
     * saved profile and share text.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AppDriver driver = new AppDriver();

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /** Taps a view that hands over to another app; gives the intent it sent. */
    private Intent tapOut(int id) {
        // performClick runs the click handler at once; Robolectric queues the activity it starts
        // instead of opening another app.
        driver.view(id).performClick();
        // Null if the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean on(int toggle) {
        // Throws ClassCastException if the id is not a CompoundButton.
        return ((CompoundButton) driver.view(toggle)).isChecked();
    }

    @Test
    public void profileShowsSavedDetailsAndUpdateSavesThem() {
        AppDriver.signIn("Pro File", "profile@settings.example.com", "9707070001", "91");
        driver.launch();
        // leaving Profile, then Support's FAQ, before their delayed setup runs
        driver.view(R.id.drawer_profile).performClick();
        driver.view(R.id.drawer_support).performClick();
        // 600 ms on Support, then 1000 ms on Home, lets the delayed work of the screens left
        // behind come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        driver.view(R.id.drawer_home).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        driver.tap(R.id.drawer_profile);
        // This sign-in has no birth date yet, so the dob field is empty.
        assertEquals(Arrays.asList("Pro File", "9707070001", "profile@settings.example.com", ""), Arrays.asList(text(R.id.settings_uname),
                text(R.id.settings_mobileno), text(R.id.settings_email), text(R.id.settings_dob)));

        driver.tap(R.id.settings_dob);
        // Tapping the dob field opens a DatePickerDialog, which is the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar min = Calendar.getInstance(), max = Calendar.getInstance();
        min.setTimeInMillis(picker.getDatePicker().getMinDate());
        max.setTimeInMillis(picker.getDatePicker().getMaxDate());
        // Calendar months count from 0, so 0 is January and 11 is December: the earliest date is
        // the first day of a fixed year and the latest is the last day of the year 18 years before
        // now.
        assertEquals(Arrays.asList(1941, 0, 1), Arrays.asList(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH)));
        assertEquals(Arrays.asList(Calendar.getInstance().get(Calendar.YEAR) - 18, 11, 31),
                Arrays.asList(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH)));
        // Month 4 is May in the zero-based months; pressing OK writes the date back as a month
        // name, a two-digit day and the year.
        picker.updateDate(1990, 4, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle(100);
        assertEquals("May 05, 1990", text(R.id.settings_dob));
        ((Spinner) driver.view(R.id.settings_occ)).setSelection(2);
        ((Spinner) driver.view(R.id.settings_inc)).setSelection(1);
        ((Spinner) driver.view(R.id.settings_city)).setSelection(2);
        // Update stores the picked date and the three spinner choices; the indices map to the
        // saved labels, e.g. occupation index 2 to Employed and income index 1 to the lowest band.
        driver.tap(R.id.update_btn);
        assertEquals(Arrays.asList("May 05, 1990", "Less than 3 Lac PA", "Employed", "Bangalore"), Arrays.asList(prefs.getString("dob", ""),
                prefs.getString("income", ""), prefs.getString("occupation", ""), prefs.getString("city", "")));

        // A new sign-in takes dob, income and occupation from the server and shows them.
        AppDriver again = new AppDriver();
        again.launch();
        again.tap(R.id.drawer_profile);
        assertEquals("May 05, 1990", ((TextView) again.view(R.id.settings_dob)).getText().toString());
        // Spinners are checked by their selected labels, so the server's saved values must map
        // back to the same entries.
        assertEquals("Employed", ((Spinner) again.view(R.id.settings_occ)).getSelectedItem());
        assertEquals("Less than 3 Lac PA", ((Spinner) again.view(R.id.settings_inc)).getSelectedItem());
    }

    @Test
    public void notificationTogglesShowAndSaveTheServerSettings() {
        AppDriver.signIn("Noti Fy", "notify@settings.example.com", "9707070002", "91");
        driver.launch();
        // This sign-in's server settings have all four notifications on.
        driver.tap(R.id.drawer_notifications);
        assertTrue(on(R.id.toggle_daily_credits) && on(R.id.toggle_new_offers) && on(R.id.toggle_offers_credits) && on(R.id.toggle_referal_credits));
        // Only new offers is switched off, so the later checks see whether one change is kept
        // without touching the others.
        driver.tap(R.id.toggle_new_offers);

        // Leaving for home and coming back rebuilds the notifications screen, so the toggles must
        // come from saved settings, not from the old views.
        driver.tap(R.id.drawer_home);
        driver.tap(R.id.drawer_notifications);
        assertFalse(on(R.id.toggle_new_offers));
        assertTrue(on(R.id.toggle_daily_credits) && on(R.id.toggle_offers_credits) && on(R.id.toggle_referal_credits));
    }

    @Test
    public void supportTabsShowFeedbackFaqTermsAndAbout() {
        AppDriver.signIn("Sup Port", "support@settings.example.com", "9707070003", "91");
        driver.launch();
        driver.tap(R.id.drawer_support);
        // The tab strip's first child holds one view per tab; texts collects their labels in
        // order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) driver.view(R.id.support_tab_strip)).getChildAt(0);
        assertEquals(Arrays.asList("Feedback", "FAQ", "T&C", "About"), AppDriver.texts(tabs));

        // Feedback wraps an email intent in a chooser; the email itself sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = tapOut(R.id.feedback_btn);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String details = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body ends with lines built from Build fields, the app version and the signed-in
        // email, each on its own line.
        assertTrue(details, details.endsWith("\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.PRODUCT + ")\nApp Version: 1.0\n"
                + "Android Version: " + Build.VERSION.RELEASE + "\nemail: support@settings.example.com"));

        // Tab 1 is the FAQ, loaded into a WebView with loadDataWithBaseURL, which the shadow
        // records.
        tabs.getChildAt(1).performClick();
        driver.settle(1000);
        assertTrue(shadowOf((WebView) driver.view(R.id.faq_content)).getLastLoadDataWithBaseURL().data.contains("Paytm Cash"));
        tabs.getChildAt(2).performClick();
        driver.settle(1000);
        assertTrue(text(R.id.tnc_content).startsWith("By registering with or using the CashNinja app you agree to these terms."));
        // Tab 3, About, shows the app name and version string.
        tabs.getChildAt(3).performClick();
        driver.settle(1000);
        assertEquals("Cash Ninja", text(R.id.about_app_name));
        assertEquals("Version 1.0", text(R.id.about_version));
    }

    @Test
    public void termsLinkShowsTermsPrivacyOpensBrowserAndSwipeCloses() {
        // No sign-in here, so launch stops on login, whose register link leads to registration and
        // its terms link.
        driver.launch();
        driver.tap(R.id.login_register);
        driver.tap(R.id.registration_tc);
        TermsNConditionsActivity terms = driver.find(TermsNConditionsActivity.class);
        assertTrue(text(R.id.tnc_content).startsWith("By registering with or using the CashNinja app you agree to these terms."));
        Intent browser = tapOut(R.id.tnc_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.rewards-site.example/privacypolicy.php", browser.getDataString());

        assertFalse(terms.isFinishing());
        // A horizontal swipe from x 2 at the left edge to x 300, at a fixed y of 200 over 100 ms,
        // must finish the terms screen; the events go to the activity's dispatchTouchEvent as a
        // finger's would.
        long t = SystemClock.uptimeMillis();
        terms.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 200, 0));
        terms.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
        terms.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 200, 0));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void congratsShowsItsExtrasAndItsButtonsAct() {
        String id = AppDriver.signIn("Con Grats", "congrats@settings.example.com", "9707070004", "91");
        // As the push notification's tap opens the app.
        driver.start(new Intent(app, SplashScreenActivity.class).putExtra("screen", "").putExtra("congrats_title", "Offer complete")
                .putExtra("congrats_text", "added to your wallet").putExtra("congrats_value", "₹10")
                .putExtra("congrats_desc", "You completed Visit FoodMart").putExtra("congrats_image", "drawable://" + R.drawable.popup_verified));
        CongratsActivity congrats = driver.find(CongratsActivity.class);
        // The first four texts in the window are the title, value, text and description, an order
        // unlike the one the extras were put in.
        assertEquals(Arrays.asList("Offer complete", "₹10", "added to your wallet", "You completed Visit FoodMart"),
                AppDriver.texts(congrats.getWindow().getDecorView()).subList(0, 4));
        assertNotNull(((ImageView) congrats.findViewById(R.id.congrats_pic)).getDrawable());

        // The recharge button opens the redeem screen.
        driver.tap(R.id.congrats_recharge_btn);
        assertNotNull(driver.find(RedeemActivity.class));
        assertEquals("https://play.google.com/store/apps/details?id=com.belnotix.ninja", tapOut(R.id.congrats_rate_btn).getDataString());
        // The share text is the invite_text preference, a space, and an invite link that ends in
        // CN followed by the id signIn returned.
        Intent share = tapOut(R.id.congrats_share_btn);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(prefs.getString("invite_text", "") + " http://www.rewards-app.example/i/CN" + id, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guideNextStepsThroughFivePicturesToGotIt() {
        AppDriver.signIn("Gui De", "guide@settings.example.com", "9707070005", "91");
        driver.launch();
        GuideActivity guide = driver.find(GuideActivity.class);
        // guide_viewpager is an ImageView here; the shadow's created-from resource id tells which
        // picture it shows.
        ImageView picture = (ImageView) guide.findViewById(R.id.guide_viewpager);
        int[] pictures = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4, R.drawable.guide5};
        for (int i = 0; i < pictures.length; i++) {
            assertEquals(pictures[i], shadowOf(picture.getDrawable()).getCreatedFromResId());
            // The button reads NEXT on the first four pictures and GOT IT on the fifth, and the
            // fifth tap finishes the guide.
            assertEquals(i == 4 ? "GOT IT" : "NEXT", text(R.id.guide_next));
            driver.tap(R.id.guide_next);
        }
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void guideOutsideIndiaShowsTheOtherPicturesAndSkipEndsIt() {
        // Country code 1 instead of 91 gives a guide whose first picture is guide6, not guide1.
        AppDriver.signIn("Sk Ip", "skip@settings.example.com", "2015550105", "1");
        driver.launch();
        GuideActivity guide = driver.find(GuideActivity.class);
        assertEquals(R.drawable.guide6, shadowOf(((ImageView) guide.findViewById(R.id.guide_viewpager)).getDrawable()).getCreatedFromResId());
        // Skip ends at the first picture with the same RESULT_OK as stepping through to the end.
        driver.tap(R.id.guide_skip);
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void popupOkOpensTheStorePageOrTheSpinScreen() {
        // The installed app is older than the server's app_version, so Splash shows the update popup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
        AppDriver.signIn("Pop Up", "popup@settings.example.com", "9707070006", "91");
        driver.launch();
        // The update popup is found before its OK is tapped, since that tap finishes it.
        PopUpActivity update = driver.find(PopUpActivity.class);
        assertEquals("Please install the new version of CashNinja App.", text(R.id.popup_msg));
        // OK opens the app's store page and closes the popup.
        Intent store = tapOut(R.id.popup_ok);
        assertEquals("https://play.google.com/store/apps/details?id=com.belnotix.ninja", store.getDataString());
        assertTrue(update.isFinishing());

        // SpinRewardsActivity sends "spin" only when the wheel stops exactly on a slice border, which no run can aim at:
        // the popup is opened here as it opens it.
        driver.start(new Intent(app, PopUpActivity.class).putExtra("spin", true)
                .putExtra("text", "Ugh! Unable to decide, please spin again").putExtra("icon", R.drawable.popup_oops));
        // With the spin extra set, OK opens the spin screen.
        driver.tap(R.id.popup_ok);
        assertNotNull(driver.find(SpinRewardsActivity.class));
    }
}

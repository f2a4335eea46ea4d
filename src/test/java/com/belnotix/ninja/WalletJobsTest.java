/*
 * Drives the wallet screens against the HTTP server that AppDriver runs and checks both what the
 * screens show and the balance that AppDriver.server() reports. Each test first calls wallet(),
 * which signs in a fresh user, credits a starting balance, launches the app and opens
 * BalanceActivity. It then taps through redeem, recharge or refer screens and compares the texts,
 * errors or list entries it finds. post() writes server state directly, as another client would.
 * The id field links the signed-in user to the server-side balance checks.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnotix.ninja.datamodels.RechargeHistoryItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Wallet jobs: balance, redeem, recharge, PayPal, Paytm, Amazon, histories, refer. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * Server id of the user the current test signed in, set by wallet() or referShows and read by
     * the server balance checks and post(); JUnit makes a new instance for each test, so it never
     * carries over between tests.
     */
    private String id;

    /** Signs in a new user with that balance, launches the app and opens the wallet header. */
    private AppDriver wallet(String tag, String mobile, String cc, float balance) {
        id = AppDriver.signIn("User " + tag, tag + "@wallet.example", mobile, cc);
        // The credit is made before launch, so the balance is already on the server when the app
        // starts; its reason string comes back later as the "Welcome bonus" entry of the wallet
        // history.
        AppDriver.server().credit(id, balance, "Welcome bonus");
        AppDriver d = new AppDriver();
        d.launch();
        // tap returns the activity that ends up on top, so this asserts the header opened
        // BalanceActivity before any test goes on.
        assertEquals(BalanceActivity.class, d.tap(R.id.header_wallet_layout).getClass());
        return d;
    }

    private static String text(AppDriver d, int id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    private static String error(AppDriver d, int id) {
        return String.valueOf(((TextView) d.view(id)).getError());
    }

    /**
     * Flattens an adapter for equality checks: a RechargeHistoryItem becomes its mobile, amount
     * and status joined by spaces, and any other item, such as a spinner string, becomes its
     * toString.
     */
    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            items.add(item instanceof RechargeHistoryItem ? ((RechargeHistoryItem) item).getMobile() + " "
                    + ((RechargeHistoryItem) item).getAmount() + " " + ((RechargeHistoryItem) item).getStatus() : item.toString());
        }
        return items;
    }

    /**
     * Presses back on the top activity, then settles for 300 ms so the caller gets the activity
     * now on top.
     */
    private static Activity back(AppDriver d) {
        d.top().onBackPressed();
        return d.settle(300);
    }

    /** Posts to the stand-in server as another client would (state the test builds on). */
    private static JSONObject post(String endpoint, String... pairs) throws Exception {
        // Pairs come as name, value, name, value; an odd count throws on pairs[i + 1]. Only the
        // values are URL-encoded, so names must already be form-safe.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("stub.addr", "127.0.0.1")
                + "/appv1/" + endpoint + ".php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole response as one token; an empty
            // body makes next() throw NoSuchElementException instead of returning an empty JSON
            // object.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void balanceShowsServerPointsAndOpensRedeemAndHistories() {
        // With 20 points credited, the screen must show it as ₹20.0 and as 20 points, because this
        // user's country code is 91.
        AppDriver d = wallet("balance", "9000060001", "91", 20f);
        List<String> texts = AppDriver.texts(d.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("₹20.0", "20 points",
                "Points are all the credits you have earned so far: 20 points.")));
        assertEquals(RedeemActivity.class, d.tap(R.id.balance_recharge_button).getClass());
        assertEquals(BalanceActivity.class, back(d).getClass());
        assertEquals(WalletHistoryActivity.class, d.tap(R.id.balance_history_button).getClass());
        assertEquals(BalanceActivity.class, back(d).getClass());
        assertEquals(RedeemHistoryActivity.class, d.tap(R.id.recharge_history_button).getClass());
    }

    @Test
    public void redeemShowsTheOptionsAndAmountsTheServerGives() {
        // Country code 1: the PayPal and Amazon options are shown and the Paytm and recharge
        // blocks are hidden, the reverse of what the 91 users in the other tests get.
        AppDriver d = wallet("redeem", "9000060002", "1", 30f);
        d.tap(R.id.balance_recharge_button);
        assertTrue(d.view(R.id.paypal_redeem).isShown() && d.view(R.id.amazon_redeem).isShown());
        assertFalse(d.view(R.id.paytm_redeem).isShown() || d.view(R.id.recharge_block).isShown());
        d.tap(R.id.paypal_btn);
        assertEquals(Arrays.asList("$ 5", "$ 10", "$ 25"), items(((Spinner) d.view(R.id.select_amount)).getAdapter()));
        back(d);
        d.tap(R.id.amazon_btn);
        Spinner amazon = (Spinner) d.view(R.id.select_amount);
        // With a balance of 30, Amazon lists no amount, only "Not enough balance", and the spinner
        // is disabled, whereas PayPal offers $5, $10 and $25 for the same balance.
        assertEquals(Arrays.asList("Not enough balance"), items(amazon.getAdapter()));
        assertFalse(amazon.isEnabled());
    }

    @Test
    public void rechargeFindsTheOperatorDebitsTheServerAndShowsInRedeemHistory() {
        AppDriver d = wallet("recharge", "9000060003", "91", 50f);
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.recharge_btn);
        Spinner operators = (Spinner) d.view(R.id.network_spinner);
        assertEquals(Arrays.asList("Select Operator", "Airtel", "Jio", "Vodafone", "BSNL"), items(operators.getAdapter()));
        // The settle after typing gives the operator lookup time to finish; the test expects Jio
        // to be selected for this number.
        d.type(R.id.recharge_mobile_edt, "7012345678");
        d.settle(1000);
        assertEquals("Jio", operators.getSelectedItem());
        d.type(R.id.recharge_amount_edt, "20");
        d.tap(R.id.recharge_send);
        // Waits at most five seconds, one settle at a time, for the result popup, and stops as
        // soon as it is on top.
        for (int i = 0; i < 5 && !(d.top() instanceof PopUpActivity); i++) {
            d.settle(1000);
        }
        assertEquals("Recharge of ₹20.0 for 7012345678 is successful", text(d, R.id.popup_msg));
        // Balance 50 minus a recharge of 20 gives 30.0 on the server, and the popup,
        // BalanceActivity and the BaseActivity underneath must all show ₹30.0 afterwards.
        assertEquals("30.0", AppDriver.server().balance(id));
        d.tap(R.id.popup_ok);
        assertEquals("₹30.0", text(d, R.id.wallet_balance));
        assertEquals("₹30.0", ((TextView) d.find(BaseActivity.class).findViewById(R.id.wallet_balance)).getText().toString());
        d.tap(R.id.header_wallet_layout);
        d.tap(R.id.recharge_history_button);
        // The newest redeem-history entry must be this recharge, with its status Success.
        assertEquals("Jio:\n7012345678 20.0 Success", items(((ListView) d.view(R.id.recharge_list)).getAdapter()).get(0));
    }

    @Test
    public void rechargeChecksShowTheirErrorsAndSendNothing() {
        // Each tap below breaks exactly one rule, so the order of the checks is visible: empty
        // amount, then a 5-digit mobile, then a number with no operator, shown as a toast rather
        // than a field error.
        AppDriver d = wallet("rechargecheck", "9000060004", "91", 15f);
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.recharge_btn);
        d.tap(R.id.recharge_send);
        assertEquals("Enter amount", error(d, R.id.recharge_amount_edt));
        d.type(R.id.recharge_amount_edt, "12");
        d.type(R.id.recharge_mobile_edt, "98123");
        d.tap(R.id.recharge_send);
        assertEquals("Enter a valid mobile number", error(d, R.id.recharge_mobile_edt));
        d.type(R.id.recharge_mobile_edt, "1112345678");
        d.tap(R.id.recharge_send);
        assertEquals("Please choose your network operator", ShadowToast.getTextOfLatestToast());
        d.type(R.id.recharge_mobile_edt, "9812345678");
        d.settle(1000);
        // A lone "." is rejected like an empty amount rather than parsed.
        d.type(R.id.recharge_amount_edt, ".");
        d.tap(R.id.recharge_send);
        assertEquals("Enter amount", error(d, R.id.recharge_amount_edt));
        d.type(R.id.recharge_amount_edt, "20");
        d.tap(R.id.recharge_send);
        // With balance 15, an amount of 20 fails the balance check, and 5 then fails the ₹10.0
        // minimum.
        assertEquals("You do not have enough balance", error(d, R.id.recharge_amount_edt));
        d.type(R.id.recharge_amount_edt, "5");
        d.tap(R.id.recharge_send);
        assertEquals("Minimum recharge amount is ₹10.0", error(d, R.id.recharge_amount_edt));
        // After all these rejected taps the send button must still be enabled.
        assertTrue(d.view(R.id.recharge_send).isEnabled());
    }

    @Test
    public void paypalAndAmazonRedeemAListedAmountOrShowTheError() {
        AppDriver d = wallet("paypal", "9000060005", "1", 60f);
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.paypal_btn);
        ((Spinner) d.view(R.id.select_amount)).setSelection(1);
        // The spinner was set to index 1, which is "$ 10" for this balance, so 60 becomes 50.0.
        d.type(R.id.email_id, "payme@example.com");
        d.tap(R.id.submit_btn);
        assertEquals("Your request to redeem $10.0 to PayPal has been received", text(d, R.id.popup_msg));
        assertEquals("50.0", AppDriver.server().balance(id));
        d.tap(R.id.popup_ok);
        // Amazon is submitted without choosing an amount and redeems the whole remaining $50.0,
        // leaving 0.0; for this country code the header shows it as $0.0.
        d.tap(R.id.amazon_btn);
        d.type(R.id.email_id, "gift@example.com");
        d.tap(R.id.submit_btn);
        assertEquals("Your request to redeem $50.0 to Amazon has been received", text(d, R.id.popup_msg));
        assertEquals("0.0", AppDriver.server().balance(id));
        d.tap(R.id.popup_ok);
        assertEquals("$0.0", text(d, R.id.wallet_balance));
        back(d);
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.paypal_btn);
        d.type(R.id.email_id, "payme@example.com");
        // With a zero balance PayPal offers no amount, so the submit shows amount_error and the
        // server balance stays at 0.0.
        d.tap(R.id.submit_btn);
        assertTrue(d.view(R.id.amount_error).isShown());
        assertEquals("0.0", AppDriver.server().balance(id));
    }

    @Test
    public void paytmTransfersAndDebitsTheServer() {
        AppDriver d = wallet("paytm", "9000060006", "91", 100f);
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.paytm_btn);
        assertEquals("Note: Minimum transfer amount is Rs 50", text(d, R.id.min_amount_txt));
        d.type(R.id.enter_amount, "60.5");
        d.type(R.id.email_id, "paytm@example.com");
        d.type(R.id.mobile, "9812345678");
        d.tap(R.id.submit_btn);
        assertEquals("Your request to redeem ₹60.5 to Paytm has been received", text(d, R.id.popup_msg));
        // Decimal amounts are accepted: 100 minus 60.5 leaves 39.5.
        assertEquals("39.5", AppDriver.server().balance(id));
    }

    @Test
    public void paytmChecksShowTheirErrorsAndSendNothing() {
        // Balance 70: 80 fails the balance check, 40 passes it but fails the ₹50 minimum only
        // after the phone number is valid, and the server balance never moves.
        AppDriver d = wallet("paytmcheck", "9000060007", "91", 70f);
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.paytm_btn);
        d.tap(R.id.submit_btn);
        assertEquals("Enter amount you want to redeem", error(d, R.id.enter_amount));
        d.type(R.id.enter_amount, "80");
        d.type(R.id.email_id, "not-an-email");
        d.tap(R.id.submit_btn);
        assertEquals("Enter a valid email", error(d, R.id.email_id));
        d.type(R.id.email_id, "paytm@example.com");
        d.tap(R.id.submit_btn);
        assertEquals("You do not have enough balance", error(d, R.id.enter_amount));
        d.type(R.id.enter_amount, ".");
        d.tap(R.id.submit_btn);
        assertEquals("Enter amount you want to redeem", error(d, R.id.enter_amount));
        d.type(R.id.enter_amount, "40");
        d.type(R.id.mobile, "12345");
        d.tap(R.id.submit_btn);
        assertEquals("Enter a valid phone number", error(d, R.id.mobile));
        d.type(R.id.mobile, "9812345678");
        d.tap(R.id.submit_btn);
        assertEquals("Minimum transfer amount should be ₹50", error(d, R.id.enter_amount));
        assertEquals("70.0", AppDriver.server().balance(id));
    }

    @Test
    public void paypalAndAmazonStartedWithoutAmountsShowTheError() {
        for (Class<?> screen : Arrays.asList(PaypalActivity.class, AmazonActivity.class)) {
            AppDriver d = new AppDriver();
            // Opens each screen directly with a null "amounts" extra and no signed-in user; the
            // submit must show the amount error instead of failing.
            d.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("amounts", (String[]) null));
            d.tap(R.id.submit_btn);
            assertTrue(d.view(R.id.amount_error).isShown());
        }
    }

    @Test
    public void failedRechargeAndRedeemsFreeTheScreenOrSignOut() {
        AppDriver d = wallet("failed", "9000060010", "91", 100f);
        // These are the same default preferences the app reads its saved credentials from, so
        // editing them here changes what the next request sends.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(d.top());
        d.tap(R.id.balance_recharge_button);
        d.tap(R.id.recharge_btn);
        d.type(R.id.recharge_mobile_edt, "7012345678");
        d.settle(1000);
        d.type(R.id.recharge_amount_edt, "20");
        // Without a saved id or password the server answers "No such user", with no balance.
        prefs.edit().remove("password").remove("id").commit();
        d.tap(R.id.recharge_send);
        d.settle(5000);
        // After the failed recharge the send button must be enabled again and no dialog left
        // showing.
        assertTrue(d.view(R.id.recharge_send).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A changed password: the server answers 401.
        prefs.edit().putString("password", "changed").putString("id", id).commit();
        back(d);
        d.tap(R.id.paytm_btn);
        d.type(R.id.enter_amount, "60");
        d.type(R.id.email_id, "paytm@example.com");
        d.type(R.id.mobile, "9812345678");
        d.tap(R.id.submit_btn);
        // A 401 from the Paytm submit sends the user to LoginActivity, while PaytmActivity stays
        // in the stack with its submit enabled.
        assertEquals(LoginActivity.class, d.top().getClass());
        assertTrue(d.find(PaytmActivity.class).findViewById(R.id.submit_btn).isEnabled());
        // Saves an email as well before the Amazon attempt, which must also end on LoginActivity.
        prefs.edit().putString("email", "failed@wallet.example").putString("password", "changed").commit();
        assertEquals(AmazonActivity.class, d.tap(R.id.amazon_btn).getClass());
        d.type(R.id.email_id, "gift@example.com");
        d.tap(R.id.submit_btn);
        assertEquals(LoginActivity.class, d.top().getClass());
        // None of the three failed attempts debited the server: the balance is still 100.0.
        assertEquals("100.0", AppDriver.server().balance(id));
    }

    @Test
    public void historiesListTheServersEntriesNewestFirst() throws Exception {
        AppDriver d = wallet("history", "9000060008", "91", 100f);
        // These two entries are created on the server after launch, so the history screens must
        // fetch them when they open.
        post("recharge_success", "id", id, "mobile", "9812345678", "amount", "20", "operator", "AT");
        post("redeem_options", "id", id, "mobile", "9898989898", "amount", "50", "type", "paytm", "email", "h@example.com");
        d.tap(R.id.recharge_history_button);
        // Redeem history is newest first, and the Paytm request is still Pending there, although
        // the wallet history lists its debit as Success.
        assertEquals(Arrays.asList("Paytm:\n9898989898 50.0 Pending", "Airtel:\n9812345678 20.0 Success"),
                items(((ListView) d.view(R.id.recharge_list)).getAdapter()));
        back(d);
        d.tap(R.id.balance_history_button);
        assertEquals(Arrays.asList("Debit:\nPaytm 9898989898 50.0 Success", "Debit:\nAirtel 9812345678 20.0 Success",
                "Credit:\nWelcome bonus 100.0 Success"), items(((ListView) d.view(R.id.recharge_list)).getAdapter()));
    }

    @Test
    public void referShowsServerCountsAndSharesTheLink() throws Exception {
        id = AppDriver.signIn("User refer", "refer@wallet.example", "9000060009", "91");
        // Registers a second account whose referer is "CN" followed by this user's id, then
        // verifies it with a second post; launching only after both posts lets the refer screen
        // count it.
        String friend = post("cash_registerv2", "uname", "Friend", "email", "friend@wallet.example", "pass", "secret",
                "mobile", "2025550109", "country_code", "1", "referer", "CN" + id).getString("id");
        post("verifycodev1", "id", friend, "code", "");
        AppDriver d = new AppDriver();
        d.launch();
        // One verified friend gives a friend count of 1 and ₹5.0 earned, and the refer link ends
        // in the same "CN" + id value.
        assertEquals(ReferActivity.class, d.tap(R.id.amt_count_layout).getClass());
        String link = "http://www.app-backend.example/i/CN" + id;
        assertEquals("1", text(d, R.id.friends_count));
        assertEquals("₹5.0", text(d, R.id.amount_added));
        assertEquals(link, text(d, R.id.referlink_text));
        assertEquals("Earn ₹5.0 for every friend who joins with your link", text(d, R.id.wrongans_line1));

        String invite = "Earn money with CashNinja: complete offers and recharge your mobile for free! " + link;
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so before install() the WhatsApp and Facebook rows must show their
        // "not installed" toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Whatsapp not installed", share(d, R.id.invite_whtsapp_refer));
        assertEquals("Facebook not installed", share(d, R.id.invite_fb_refer));
        install("com.whatsapp");
        install("com.facebook.katana");
        // Once installed, WhatsApp gets the full invite text while Facebook gets only the link;
        // the general share row sets no package, so its package prints as null.
        assertEquals("com.whatsapp " + invite, share(d, R.id.invite_whtsapp_refer));
        assertEquals("com.facebook.katana " + link, share(d, R.id.invite_fb_refer));
        assertEquals("null " + invite, share(d, R.id.invite_app_refer));

        // The copy row must put the link on the clipboard and show a toast.
        d.tap(R.id.refer_copy_link);
        ClipboardManager clip = (ClipboardManager) d.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getText().toString());
        assertEquals("Referrer Link copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a share row: gives "package text" of the share it sends, or the toast it shows. */
    private static String share(AppDriver d, int id) {
        // Clears earlier toasts, so a toast from before this click can't be returned as this row's
        // result.
        ShadowToast.reset();
        d.view(id).performClick();
        // A null intent means no activity was started, and the toast is the result instead.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getPackage() + " " + sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void install(String pkg) throws Exception {
        // Registers a fake share activity under the package, so intents aimed at that package
        // resolve.
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // The filter needs CATEGORY_DEFAULT, because startActivity matches implicit intents only
        // against activities whose filters include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
    }
}

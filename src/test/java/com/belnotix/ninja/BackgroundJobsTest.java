/*
 * Checks the app's broadcast-driven work under Robolectric: push messages that start a service,
 * the install referrer, package removals and connectivity changes. push() plays a push message
 * through the receiver and the service it starts, settling through AppDriver until the service
 * stops itself. It returns the notification posted under id 4004, or null. Each test then asserts
 * on the default SharedPreferences, on screens the driver holds, on server balances, and on the
 * uninstalled-apps table read through DBAdapter.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belnotix.ninja.db.DBAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AppDriver driver = new AppDriver();

    /** GCM delivers a message: the broadcast reaches GcmBroadcastReceiver, the host runs the service it starts. */
    private Notification push(String userId, boolean notify, String wallet) throws Exception {
        // The message carries the target user id, whether to notify, the new wallet value, and the
        // texts that the notification and the congrats screen show.
        JSONObject message = new JSONObject().put("id", userId).put("is_notif", notify).put("wallet", wallet)
                .put("title", "Offer complete").put("text", "Visit FoodMart paid you").put("congrats_title", "Congrats!")
                .put("congrats_text", "added to your wallet").put("added", "10").put("congrats_desc", "You completed Visit FoodMart")
                .put("image", "https://www.rewards-app.example/img/congrats.png").put("screen", "home");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must hand the work to GcmIntentService; only the next started service is
        // checked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the test builds the service
        // from the captured intent and delivers one start command.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // Settles in 100 ms steps, at most 100 times, until the service stops itself; the final
        // settle lets posted main-thread work finish.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            driver.settle(100);
        }
        driver.settle(300);
        // Null when nothing was posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4004);
    }

    @Test
    public void pushMessageNotifiesUpdatesTheBalanceAndItsTapShowsCongrats() throws Exception {
        String id = AppDriver.signIn("Push Me", "push@settings.example.com", "9707070010", "91");
        driver.launch();
        // The wallet value 25.5 is saved as the balance and shown with a rupee sign on home.
        Notification notification = push(id, true, "25.5");
        assertEquals("Offer complete", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Visit FoodMart paid you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("25.5", prefs.getString("balance", ""));
        assertEquals("₹25.5", ((TextView) driver.find(BaseActivity.class).findViewById(R.id.wallet_balance)).getText().toString());

        // Sending the content intent opens the congrats screen with the message's title and its
        // added amount, "10".
        notification.contentIntent.send();
        driver.settle(3000);
        CongratsActivity congrats = driver.find(CongratsActivity.class);
        assertEquals("Congrats!", ((TextView) congrats.findViewById(R.id.act_actionbar_text)).getText().toString());
        assertEquals("₹10", ((TextView) congrats.findViewById(R.id.congrats_text)).getText().toString());
    }

    @Test
    public void pushWithoutNotifOnlyUpdatesTheBalanceAndOneForAnotherUserChangesNothing() throws Exception {
        AppDriver.signIn("Push Two", "push2@settings.example.com", "9707070011", "91");
        String other = AppDriver.server().createUser("Push Three", "push3@settings.example.com", "secret", "9707070012", "91");
        // A message for another user posts nothing and leaves the balance unset.
        assertNull(push(other, true, "99"));
        assertNull(prefs.getString("balance", null));
        // With is_notif false nothing is posted, yet the wallet value 7.5 is still saved for the
        // signed-in user.
        assertNull(push(prefs.getString("id", ""), false, "7.5"));
        assertEquals("7.5", prefs.getString("balance", null));
    }

    @Test
    public void installReferrerIsStoredReportedAndSentWithRegistration() {
        String referrer = AppDriver.server().createUser("Ref Errer", "referrer@settings.example.com", "secret", "2015550120", "1");
        // The referrer is "CN" followed by the referring user's id, and it is saved unchanged.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "CN" + referrer));
        driver.settle(1000);
        assertEquals("CN" + referrer, prefs.getString("referrer", ""));

        driver.launch();
        driver.tap(R.id.login_register);
        // Registering after the referrer was stored credits the referring user, whose server
        // balance then reads 5.0.
        driver.fillRegister("United States", "New Friend", "friend@settings.example.com", "secret", "2015550121");
        driver.settle(3000);
        assertNotNull(driver.find(BaseActivity.class));
        assertEquals("5.0", AppDriver.server().balance(referrer));
    }

    @Test
    public void networkChangeWritesStateAndReportsUninstalledApps() {
        AppDriver.signIn("Net Work", "network@settings.example.com", "9707070013", "91");
        long now = System.currentTimeMillis() / 1000;
        // deliver() sends each removal to every manifest receiver that matches; only the package
        // ending in "updated" is flagged as replacing.
        for (String pkg : new String[]{"com.example.gone", "com.example.left", "com.example.updated"}) {
            AppDriver.deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg))
                    .putExtra(Intent.EXTRA_REPLACING, pkg.endsWith("updated")));
        }
        // One open DBAdapter serves both reads and is closed at the end.
        DBAdapter db = new DBAdapter(app).open();
        Cursor rows = db.getUninstalledApps();
        // an update removes no app: only the two uninstalls are stored, with the time in seconds
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("com.example.gone", rows.getString(rows.getColumnIndex("pkg_name")));
        // now is taken in seconds before the removals, so a stored timestamp within 60 of it
        // proves seconds, not milliseconds.
        assertTrue(Math.abs(rows.getLong(rows.getColumnIndex("timestamp")) - now) < 60);
        rows.close();

        // A connectivity change sets network_state to true and leaves the uninstalled-apps table
        // empty.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        driver.settle(1500);
        assertTrue(prefs.getBoolean("network_state", false));
        rows = db.getUninstalledApps();
        assertEquals(0, rows.getCount());
        rows.close();
        db.close();
    }
}

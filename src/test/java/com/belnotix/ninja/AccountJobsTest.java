/*
 * Drives the app's account screens end to end under Robolectric through an AppDriver, which
 * launches activities, taps and types into views and follows each activity the app starts.
 * AppDriver.server() supplies the server whose users, codes and balances the tests seed and read
 * back. Each test first seeds server users or saved credentials, then launches from the splash
 * screen. It asserts on the activity AppDriver reports on top, on field errors and on the default
 * SharedPreferences. The private helpers compose these steps: openRegister and registerIndian
 * reach Register and the mobile-verification screen, and openResetLink and formSignIn drive the
 * password-reset flow.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty
     * activity list; that list is what top(), find() and view() search, newest first.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Reads the same default SharedPreferences the app writes, so tests can check saved fields
     * such as username, id, mobile and password.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The text of a view the user can see. */
    private String text(int id) {
        // Fails when the view exists but is hidden, so a message the user cannot see never passes
        // as shown text.
        assertTrue(driver.view(id).isShown());
        return ((TextView) driver.view(id)).getText().toString();
    }

    /**
     * Gives the TextView's error as a String, or null when none is set; unlike text(), it does not
     * require the view to be shown.
     */
    private String error(int id) {
        CharSequence error = ((TextView) driver.view(id)).getError();
        return error == null ? null : error.toString();
    }

    /** From the launcher, nobody signed in: Login, then its link to Register. */
    private void openRegister() {
        driver.launch();
        driver.tap(R.id.login_register);
    }

    /** Registers an Indian user from the launcher: the app then asks for the mobile's code. */
    private void registerIndian(String email, String mobile) {
        openRegister();
        // India is chosen because registering there leads to mobile verification rather than home;
        // the assertion confirms the verify screen is on top.
        driver.fillRegister("India", "Asha Rao", email, "secret", mobile);
        assertTrue(driver.top() instanceof VerifyMobileActivity);
    }

    @Test
    public void loginWithRightPasswordOpensHome() {
        // createUser takes name, email, password, mobile and country code; with no saved
        // credentials, launch() stops on Login.
        AppDriver.server().createUser("Login User", "login@account.example.com", "secret", "9740400001", "91");
        assertTrue(driver.launch() instanceof LoginActivity);
        driver.type(R.id.login_email, "login@account.example.com");
        driver.type(R.id.login_password, "secret");
        driver.tap(R.id.login_button);
        // A successful sign-in opens BaseActivity and saves the user's name under "username".
        assertNotNull(driver.find(BaseActivity.class));
        assertEquals("Login User", prefs().getString("username", ""));
    }

    @Test
    public void loginRefusalsAndServerCodes() {
        String banned = AppDriver.server().createUser("Banned User", "banned@account.example.com", "secret", "9740400002", "91");
        AppDriver.server().setFlags(banned, true, true);
        String unverified = AppDriver.server().createUser("Mail User", "mail@account.example.com", "secret", "9740400003", "91");
        AppDriver.server().setFlags(unverified, false, false);
        driver.launch();

        // Tapping with both fields empty puts an error on each field.
        driver.tap(R.id.login_button);
        assertEquals("Enter your email", error(R.id.login_email));
        assertEquals("Enter your password", error(R.id.login_password));

        driver.type(R.id.login_email, "banned@account.example.com");
        driver.type(R.id.login_password, "wrong");
        // A wrong password keeps Login on top and shows the refusal on the password field.
        assertTrue(driver.tap(R.id.login_button) instanceof LoginActivity);
        assertEquals("Invalid email or password", error(R.id.login_password));

        driver.type(R.id.login_password, "secret");
        // The right password for this account opens a pop-up instead of home.
        assertTrue(driver.tap(R.id.login_button) instanceof PopUpActivity);
        assertEquals("Oops! You are banned from CashNinja App.", text(R.id.popup_msg));

        driver.type(R.id.login_email, "mail@account.example.com");
        driver.tap(R.id.login_button);
        // This account gets an alert asking for email verification, and BaseActivity never opens.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please verify your email"));
        assertNull(driver.find(BaseActivity.class));
    }

    @Test
    public void registerOutsideIndiaLandsOnHome() {
        openRegister();
        // The country spinner starts on India with +91 shown; choosing the United States below
        // switches the shown code to +1.
        assertEquals("India", ((Spinner) driver.view(R.id.signup_country)).getSelectedItem());
        assertEquals("+91", text(R.id.registration_code));
        driver.fillRegister("United States", "Sam Lee", "sam@account.example.com", "secret", "2015550123");
        assertEquals("+1", text(R.id.registration_code));
        assertNotNull(driver.find(BaseActivity.class));
        // Registering outside India skips mobile verification, and the new user's server balance
        // reads 10.0.
        assertEquals("10.0", AppDriver.server().balance(prefs().getString("id", "")));
    }

    @Test
    public void registerShowsEachFieldsError() {
        // with the server down the country list fails: its loading dialog goes and the screen stays usable
        driver.launch();
        AppDriver.server().stop();
        driver.tap(R.id.login_register);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppDriver.server().createUser("Taken User", "taken@account.example.com", "secret", "9740400005", "91");
        // openRegister launches again, and launch() calls AppDriver.server(), so the registrations
        // below reach a server.
        openRegister();
        // Each fillRegister call reuses the open Register screen and changes one field of an
        // otherwise valid set, so exactly one error shows at a time; "R2D2" fails on its digits.
        driver.fillRegister("India", "R2D2", "r2@account.example.com", "secret", "9740400006");
        assertEquals("Numeric and Special characters are not allowed", text(R.id.error_name));
        driver.fillRegister("India", "Artoo", "r2@i4", "secret", "9740400006");
        assertEquals("Enter valid email address", text(R.id.error_email));
        driver.fillRegister("India", "Artoo", "r2@account.example.com", "abc", "9740400006");
        assertEquals("Password should at least have 4 characters", text(R.id.error_pwd));
        driver.fillRegister("India", "Artoo", "r2@account.example.com", "secret", "974040");
        assertEquals("Enter a valid phone number", text(R.id.error_mobile));
        // Both duplicates are checked against the account seeded above: first its email, then its
        // mobile.
        driver.fillRegister("India", "Artoo", "taken@account.example.com", "secret", "9740400006");
        assertEquals("Email already registered", text(R.id.error_email));
        driver.fillRegister("India", "Artoo", "r2@account.example.com", "secret", "9740400005");
        assertEquals("Mobile number already registered", text(R.id.error_mobile));
        // None of these refusals leaves the Register screen.
        assertTrue(driver.top() instanceof RegisterActivity);
    }

    @Test
    public void verifyMobileWithServerCodeOpensHome() {
        registerIndian("verify@account.example.com", "9740400007");
        String code = AppDriver.server().lastCode("9740400007");
        // Picks a code that cannot match: if the server sent "1234" the test types "4321",
        // otherwise "1234".
        driver.type(R.id.otp_edt, code.equals("1234") ? "4321" : "1234");
        driver.tap(R.id.submit_btn);
        assertEquals("Wrong Code Entered", error(R.id.otp_edt));

        driver.type(R.id.otp_edt, code);
        // The right code opens a confirmation pop-up; tapping OK there reaches home.
        assertTrue(driver.tap(R.id.submit_btn) instanceof PopUpActivity);
        assertEquals("Congrats, Your mobile is verified.", text(R.id.popup_msg));
        driver.tap(R.id.popup_ok);
        assertNotNull(driver.find(BaseActivity.class));
    }

    @Test
    public void resendWaitsForItsCountdownAndSmsFillsTheCode() {
        registerIndian("resend@account.example.com", "9740400008");
        String first = AppDriver.server().lastCode("9740400008");
        // Right after sending, the button shows a countdown and is not clickable, so the tap sends
        // nothing: lastCode still returns the very same String object.
        assertTrue(text(R.id.resend_btn).startsWith("Resend("));
        assertFalse(driver.view(R.id.resend_btn).isClickable());
        driver.tap(R.id.resend_btn);
        assertSame(first, AppDriver.server().lastCode("9740400008"));

        // Advancing the main Looper's clock by 30 seconds runs the countdown out; after that the
        // label reads plain "Resend" and a tap sends again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Resend", text(R.id.resend_btn));
        driver.tap(R.id.resend_btn);
        // a newly sent code, even when its digits happen to repeat
        String second = AppDriver.server().lastCode("9740400008");
        assertNotSame(first, second);

        // Delivers an SMS Retriever broadcast whose message holds the second code; the app fills
        // the code field from it, and the screen then ends on a pop-up.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your CashNinja code is " + second + " FA+9qCX9VSu"));
        assertTrue(driver.settle(1500) instanceof PopUpActivity);
        assertEquals(second, text(R.id.otp_edt));
    }

    @Test
    public void editMobileSavesNewNumberAndAsksForItsCode() {
        AppDriver.server().createUser("Other User", "other@account.example.com", "secret", "9740400009", "91");
        registerIndian("edit@account.example.com", "9740400010");
        // The edit screen opens prefilled with the number just registered.
        driver.tap(R.id.edit_btn);
        assertEquals("9740400010", text(R.id.edit_mobile_edt));

        driver.type(R.id.edit_mobile_edt, "97404");
        driver.tap(R.id.edit_verify_btn);
        // A five-digit number fails local validation; the next attempt uses the seeded account's
        // number and is refused as taken.
        assertEquals("Enter a valid number", error(R.id.edit_mobile_edt));
        driver.type(R.id.edit_mobile_edt, "9740400009");
        driver.tap(R.id.edit_verify_btn);
        assertEquals("Mobile Already exists", error(R.id.edit_mobile_edt));

        driver.type(R.id.edit_mobile_edt, "9740400011");
        // A valid unused number returns to the verify screen, is saved under "mobile", and the
        // server sends a code for it.
        assertTrue(driver.tap(R.id.edit_verify_btn) instanceof VerifyMobileActivity);
        assertEquals("9740400011", prefs().getString("mobile", ""));
        assertNotNull(AppDriver.server().lastCode("9740400011"));
        // still unverified: Splash's sign-in (server code 2) leads to the verify screen again
        assertTrue(new AppDriver().launch() instanceof VerifyMobileActivity);
        // with the server down the country list fails: its loading dialog goes
        AppDriver.server().stop();
        driver.tap(R.id.edit_btn);
        // The latest dialog is the edit screen's loading dialog, so isShowing() being false means
        // it was dismissed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a country whose name holds a hyphen can be chosen
        AppDriver.server();
        // AppDriver.server() was called again just above after the stop, and this
        // EditMobileActivity is started directly; start() returns once settle() finds no further
        // activity.
        Spinner countries = (Spinner) driver.start(new Intent(RuntimeEnvironment.getApplication(), EditMobileActivity.class))
                .findViewById(R.id.country_spinner);
        // Selecting position 3 and settling lets the spinner's selection handling run; the
        // assertion shows the hyphenated name stays the chosen item.
        countries.setSelection(3);
        driver.settle(200);
        assertEquals("Guinea-Bissau", countries.getSelectedItem());
    }

    /** Opens a user's reset link, as the browser hands it to the app. */
    private Activity openResetLink(String id) {
        // The browsable VIEW intent carries the user's id as the query parameter of the reset URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rewards-server.example/reset?id=" + id))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving against the manifest fills in the component, which AppDriver.start() needs
        // because it loads the activity class from intent.getComponent().
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
                .activityInfo.getComponentName());
        return driver.start(link);
    }

    /** Signs in from the open Login screen's form. */
    private void formSignIn(String email, String password) {
        driver.type(R.id.login_email, email);
        driver.type(R.id.login_password, password);
        driver.tap(R.id.login_button);
    }

    @Test
    public void resetPasswordLinkSavesTheLinkedUsersNewPassword() {
        String id = AppDriver.server().createUser("Reset User", "reset@account.example.com", "secret", "9740400012", "91");
        // A different user is signed in so the test can show that the link resets the linked
        // account, not the saved one.
        AppDriver.signIn("Other User", "other@account.example.com", "9740400014", "91");
        driver.launch();
        assertTrue(openResetLink(id) instanceof DeepLinkActivity);

        driver.type(R.id.forgot_password_edt, "newpass");
        // The confirmation differs by one letter, so the mismatch error is set and the screen
        // stays.
        driver.type(R.id.forgot_confirm_password_edt, "newpas");
        driver.tap(R.id.forgot_submit_btn);
        assertEquals("Passwords don't match", error(R.id.forgot_confirm_password_edt));

        driver.type(R.id.forgot_confirm_password_edt, "newpass");
        // Matching passwords are saved and the flow returns to Login.
        assertTrue(driver.tap(R.id.forgot_submit_btn) instanceof LoginActivity);
        // the signed-in user's password is unchanged
        formSignIn("other@account.example.com", "newpass");
        assertEquals("Invalid email or password", error(R.id.login_password));
        formSignIn("reset@account.example.com", "newpass");
        // Signing in as the linked user with the new password succeeds and saves that user's id.
        assertEquals(id, prefs().getString("id", ""));

        // the same user, signed in, resets again: the new password signs in on the first try
        openResetLink(id);
        driver.type(R.id.forgot_password_edt, "newer");
        driver.type(R.id.forgot_confirm_password_edt, "newer");
        // The second reset runs while the linked user is the saved one and again returns to Login.
        assertTrue(driver.tap(R.id.forgot_submit_btn) instanceof LoginActivity);
        formSignIn("reset@account.example.com", "newer");
        // The saved password is the newest one, after a single sign-in attempt.
        assertEquals("newer", prefs().getString("password", ""));
    }

    @Test
    public void refusedSavedCredentialsSignOut() {
        AppDriver.signIn("Stale User", "stale@account.example.com", "9740400013", "91");
        // the password was changed elsewhere since this sign-in
        prefs().edit().putString("password", "old-password").commit();
        // The server refuses the saved pair, so the app clears the saved email and shows Login
        // instead of home.
        assertTrue(driver.launch() instanceof LoginActivity);
        assertEquals("", prefs().getString("email", ""));
        assertNull(driver.find(BaseActivity.class));
    }
}

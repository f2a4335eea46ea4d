/*
 * Launch screen that plays a three-stage logo animation, then either signs in with stored
 * credentials or opens the login screen. Extras in the launch intent, present when "screen" is
 * set, are kept in fields and forwarded unchanged to the home screen. While the animation plays,
 * InternetTest resolves the server host on a background thread and records the result in
 * network_state. login posts the credentials and branches on the reply's success code. Code 1
 * stores the profile and goes home or to an update popup, code 2 goes to mobile verification, and
 * codes 3 and 5 show a ban popup or an email-verification dialog.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.belnotix.ninja.constants.AppConstants;
import com.belnotix.ninja.materialdialogs.MaterialDialog;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * Loaded in onCreate and chained by listeners, so each stage starts when the previous one
     * ends.
     */
    Animation zoomin, zoomout;
    Animation appear;
    /**
     * Holds the reporter registered for this activity at the start of onCreate.
     */
    private ExceptionReporter reporter;
    /**
     * These extras default to empty and are set only when the launch intent has "screen". gotoHome
     * passes all seven on to the home screen.
     */
    String screen = "";
    String image = "";
    String congratsDesc = "";
    private String added = "";
    private String congratsValue = "";
    private String congratsText = "";
    private String congratsTitle = "";
    private Tracker mTracker;

    /**
     * Holds the stored credentials read by checkLogin and the profile written after a login.
     */
    SharedPreferences sharedPreferences;
    ImageView splashIc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CashNinjaApp) getApplicationContext()).csdfve36();
        // Registered before the rest of setup, so later failures in onCreate happen with the
        // reporter already in place.
        reporter  = ExceptionReporter.register(SplashScreenActivity.this);

        if (getIntent().hasExtra("screen")) {
            // Bundle.getString returns null for any of these keys that is absent, and that null is
            // then forwarded by gotoHome.
            screen = getIntent().getExtras().getString("screen");
            image = getIntent().getExtras().getString("congrats_image");
            added = getIntent().getExtras().getString("added");
            congratsValue = getIntent().getExtras().getString("congrats_value");
            congratsDesc = getIntent().getExtras().getString("congrats_desc");
            congratsText = getIntent().getExtras().getString("congrats_text");
            congratsTitle = getIntent().getExtras().getString("congrats_title");
        }
        try {

            // The theme is applied before setContentView so the inflated layout uses it.
            setTheme(R.style.Theme1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_splash_screen);
        splashIc = (ImageView) findViewById(R.id.splash_ic);
        try {
            // getActionBar can return null when the theme has no action bar; the resulting
            // exception is caught and printed.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must be set before InternetTest starts, because its background work writes to these
        // preferences.
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        // Runs alongside the animation; nothing here waits for it, and checkLogin does not read
        // network_state.
        new InternetTest().execute();

        zoomin = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        zoomout = AnimationUtils.loadAnimation(this, R.anim.zoomout);
        appear = AnimationUtils.loadAnimation(this, R.anim.appear);

        // The first stage is attached here. Its end listener below starts the zoom-in, which then
        // starts the zoom-out.
        findViewById(R.id.to_animate).setAnimation(appear);

        // appear -> zoom in -> zoom out -> login check
        appear.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.to_animate).startAnimation(zoomin);
            }
        });

        zoomin.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.to_animate).startAnimation(zoomout);
            }
        });

        zoomout.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The login check waits until all three stages have finished.
                checkLogin();
            }
        });

    }

    @Override
    protected void onResume() {
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        // The screen view is sent on each resume.
        mTracker.setScreenName("Splash");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    /**
     * A login is tried only when both email and password are stored and non-empty; otherwise the
     * user goes to the login screen.
     */
    protected void checkLogin() {

        if (!sharedPreferences.getString("email", "").equals("")
                && !sharedPreferences.getString("password", "").equals("")) {
            login(sharedPreferences.getString("email", ""), sharedPreferences
                    .getString("password", ""));
        } else {
            goToLoginScreen();
        }

    }

    private void goToLoginScreen() {
        // finish removes the splash so that Back from the login screen does not return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();

    }

    /**
     * The stored email is sent as the username field. The timeout comes from AppConstants, and
     * only the params pass through AuthUtils; the client gets no auth headers here.
     */
    protected void login(String username, String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        client.setTimeout(AppConstants.SERVER_TIMEOUT);

        client.post("https://www.rewards-host.example/appv1/loginv1.php", new AuthUtils(SplashScreenActivity.this).setExtraAuth(params),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] raw) {
                        JSONObject obj;
                        String rep = null;

                        try {
                             // If decoding fails, rep stays null and the reply is ignored without
                             // navigation.
                             rep = new ResponseHelper(SplashScreenActivity.this).getJSON(new String(raw,"UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (rep != null) {

                            try {

                                obj = new JSONObject(rep);


                                // Each code leads to a different screen. Any exception in reading
                                // or storing fields is caught below and only printed.
                                switch (obj.getInt("success")) {
                                    case 1:
                                        // All values are put before one commit. A missing key
                                        // throws JSONException before the commit, so nothing is
                                        // saved and no screen opens.
                                        SharedPreferences.Editor edt = sharedPreferences.edit();
                                        edt.putInt("videos", obj.getInt("video_count"));
                                        edt.putBoolean("contest",obj.getBoolean("contest"));
                                        edt.putString("contest_url",obj.getString("contest_url"));
                                        // amount_type is URL-decoded before storing; the spin
                                        // wheel later uses it as the prefix on its labels.
                                        edt.putString("amount_type", URLDecoder.decode(obj.getString("amount_type"), "UTF-8"));
                                        edt.putBoolean("spinner_show",obj.getBoolean("spinner_show"));
                                        edt.putString("bonus_amount",obj.getString("bonus_amount"));
                                        edt.putBoolean("video",obj.getBoolean("video"));
                                        edt.putBoolean("daily_popup",obj.getBoolean("popup_show"));
                                        edt.putString("popup_text",obj.getString("popup_text"));
                                        edt.putString("username", obj.getString("username"));
                                        // The stored password is replaced by the server's value,
                                        // which checkLogin sends on the next launch.
                                        edt.putString("password", obj.getString("password"));
                                        edt.putString("country_code", obj.getString("country_code"));
                                        edt.putString("mobile", obj.getString("mobilenumber"));
                                        edt.putString("email", obj.getString("email"));
                                        edt.putString("income", obj.getString("income"));
                                        edt.putString("dob", obj.getString("dob"));
                                        edt.putString("gender", obj.getString("gender"));
                                        edt.putString("occupation", obj.getString("occupation"));
                                        edt.putString("id", obj.getString("userid"));
                                        edt.putString("balance", obj.getString("balance"));
                                        String txt=obj.getString("invite_text");

                                        edt.putString("video_text", obj.getString("video_text"));
                                        edt.putString("invite_text",txt);
                                        edt.putBoolean("first_launch", obj.getBoolean("first_launch"));

                                        edt.commit();

                                        // Compares the server's app_version with the installed
                                        // versionCode. For example, server 12 against installed 11
                                        // shows the update popup with the play extra and keeps the
                                        // splash open. Equal or higher installed versions go home.
                                        if(obj.getInt("app_version")>getAppVersion())
                                            startActivity(new Intent(SplashScreenActivity.this,
                                                PopUpActivity.class).putExtra("play", true)
                                            .putExtra("text", "Please install the new version of CashNinja App.")
                                            .putExtra("icon",R.drawable.popup_update));
                                        else
                                        gotoHome();
                                        break;
                                    case 2:
                                        // mobile number not verified yet
                                        SharedPreferences.Editor edt1 = sharedPreferences.edit();

                                        // Only identity and balance fields are stored for an
                                        // unverified mobile, without the other profile settings of
                                        // case 1.
                                        edt1.putString("username", obj.getString("username"));
                                        edt1.putString("password", obj.getString("password"));
                                        edt1.putString("id", obj.getString("userid"));
                                        edt1.putString("mobile", obj.getString("mobilenumber"));
                                        edt1.putString("email", obj.getString("email"));
                                        edt1.putString("balance", obj.getString("balance"));
                                        edt1.putBoolean("first_launch", obj.getBoolean("first_launch"));

                                        edt1.commit();

                                        gotoVerifyScreen();
                                        break;

                                    case 3:
                                        // Shows the ban popup; the splash is not finished.
                                        startActivity(new Intent(SplashScreenActivity.this,
                                                PopUpActivity.class)
                                                .putExtra("text", "Oops! You are banned from CashNinja App.")
                                                .putExtra("icon",R.drawable.popup_band));
                                        break;
                                    case 5:
                                        // The dialog's OK dismisses it and closes the splash; the
                                        // negative callback does nothing.
                                        new MaterialDialog.Builder(SplashScreenActivity.this)
                                                .content("Please verify your email address by clicking on link sent to your email.")
                                                .positiveText("OK")
                                                .callback(new MaterialDialog.Callback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onNegative(MaterialDialog dialog) {

                                                    }
                                                })
                                                .build()
                                                .show();
                                        break;
                                    default:
                                        // Any other code, including 0 or 4, goes to
                                        // onLoginRefused.
                                        onLoginRefused();
                                        break;
                                }

                            } catch (JSONException e) {

                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] raw,
                                          Throwable error) {
                        // A 401 is handed to AuthUtils. Every other failure, including a timeout,
                        // shows the no-internet toast and leaves the splash open.
                        if(statusCode==401)
                        {
                            new AuthUtils(SplashScreenActivity.this).on401Error();
                        }
                        else {
                            new ToastUtils(SplashScreenActivity.this).showNoInternetToast();
                        }
                    }
                });
    }

    /**
     * Empty here, so a refused login leaves the splash displayed. Subclasses can override it as a
     * protected hook.
     */
    protected void onLoginRefused() {
    }

    protected void gotoVerifyScreen() {

        // Opened after case 2 has stored the user's id and mobile; finish removes the splash from
        // the back stack.
        startActivity(new Intent(SplashScreenActivity.this,
                VerifyMobileActivity.class));
        finish();
    }

    /**
     * Returns the installed package's versionCode, used in the update check after login.
     */
    protected int getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionCode;

    }

    protected void gotoHome() {
        // Opens the home screen with the launch extras carried through; finish keeps Back from
        // returning to the splash.
        startActivity(new Intent(this, BaseActivity.class)
                .putExtra("congrats_title", congratsTitle)
                .putExtra("congrats_text", congratsText)
                .putExtra("congrats_value", congratsValue)
                .putExtra("added", added)
                .putExtra("congrats_image", image)
                .putExtra("screen", screen)
                .putExtra("congrats_desc", congratsDesc));
        finish();
    }

    /**
     * Resolves the server's host name on a background thread so the network lookup does not block
     * the UI thread.
     */
    private class InternetTest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences.Editor edt = sharedPreferences.edit();

            InetAddress ipAddr = null;
            try {
                // A blocking DNS lookup; an unresolvable host throws UnknownHostException.
                ipAddr = InetAddress.getByName("rewards-host.example");
                // An empty string form records false and shows the toast; any other result records
                // true.
                if (ipAddr.toString().equals("")) {
                    edt.putBoolean("network_state", false);
                    new ToastUtils(SplashScreenActivity.this).showNoInternetToast();

                } else {

                    edt.putBoolean("network_state", true);
                }
            } catch (UnknownHostException e) {
                // A failed lookup records false without the toast.
                edt.putBoolean("network_state", false);
                e.printStackTrace();
            }
            // One commit after either branch saves network_state.
            edt.commit();

            return null;
        }

    }

}

/*
 * Shows a daily prize wheel: on creation it posts the stored id and mobile to a status endpoint,
 * and if the reply allows a spin it fills eight labels with prize amounts and reveals the layout.
 * The spin button works in two steps: the first tap starts a long linear rotation, and the second
 * hides the button and eases the wheel a further 180 degrees. After a delay, the final angle is
 * mapped to one of the eight amounts and passed to addReward. addReward posts that amount,
 * broadcasts and stores the returned balance, then shows a result popup. Both requests go through
 * AuthUtils; a 401 failure goes to its handler and any other failure shows a no-internet toast.
 */
package com.belnotix.ninja;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinRewardsActivity extends Activity {


    /**
     * Default preferences: id, mobile and amount_type are read from it, and addReward writes the
     * new balance back to it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Starts false and is set on the first tap, choosing start versus stop. It is never reset,
     * because the stop branch hides the button.
     */
    private boolean spinning = false;
    /**
     * The rotated view; its rotation when the delayed check runs decides the prize.
     */
    View wheel;
    /**
     * Labels whose order matches amounts index 0 to 7, which is also the order of the 45-degree
     * slices checked when the wheel stops.
     */
    TextView text1, text2, text3, text4, text5, text6, text7, text8;



    @Override
    protected void onResume() {
        super.onResume();
        // Sends a screen view each time the activity resumes, not only on first creation.
        Tracker t = ((CashNinjaApp) getApplication()).getDefaultTracker();

        // Set screen name.
        t.setScreenName("Spin rewards");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spinwheel);
        wheel = findViewById(R.id.spin_wheel);


        text1=(TextView) findViewById(R.id.spin_text1);
        text2=(TextView) findViewById(R.id.spin_text2);
        text3=(TextView) findViewById(R.id.spin_text3);
        text4=(TextView) findViewById(R.id.spin_text4);
        text5=(TextView) findViewById(R.id.spin_text5);
        text6=(TextView) findViewById(R.id.spin_text6);
        text7=(TextView) findViewById(R.id.spin_text7);
        text8=(TextView)findViewById(R.id.spin_text8);
        // Fetched before the request because both the request params and the response callbacks
        // read it.
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // Empty strings are sent when id or mobile has not been stored yet.
        params.put("id", sharedPreferences.getString("id", ""));
        params.put("mobile", sharedPreferences.getString("mobile", ""));

        // The client and the params both pass through AuthUtils before the post. The callback runs
        // later, so the layout stays hidden until a reply arrives.
        new AuthUtils(SpinRewardsActivity.this).getAuthHeaderClient(client)
                .post("https://www.rewards-host.example/appv1/status_spinner.php",new AuthUtils(SpinRewardsActivity.this).setExtraAuth(params),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] raw) {
                        try {
                            // The body is decoded as UTF-8 and passed through
                            // ResponseHelper.getJSON before parsing. Any failure in this block is
                            // caught below and only printed, which leaves the root hidden. This
                            // includes a missing key or fewer than eight amounts.
                            JSONObject obj = new JSONObject(new ResponseHelper(SpinRewardsActivity.this).getJSON(new String(raw,"UTF-8")));
                            // When success is not 1, nothing further happens and the layout stays
                            // hidden.
                            if (obj.getInt("success")==1) {
                                // Status 0 allows a spin. Any other status goes to the
                                // already-spun popup branch.
                                if (obj.getInt("status")==0) {

                                    // Declared final so the click listener and the delayed
                                    // runnable can read the same array later.
                                    final JSONArray amounts = obj
                                            .getJSONArray("amounts");

                                    // Each label is the stored amount_type prefix, URL-decoded at
                                    // login, followed by the raw amount string.
                                    text1.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(0));
                                    text2.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(1));
                                    text3.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(2));
                                    text4.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(3));
                                    text5.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(4));
                                    text6.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(5));
                                    text7.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(6));
                                    text8.setText(sharedPreferences.getString("amount_type", "") + amounts.getString(7));


                                    // The root is revealed only after all eight labels are filled.
                                    findViewById(R.id.root).setVisibility(View.VISIBLE);

                                    // The listener is attached only when a spin is allowed, so the
                                    // button does nothing otherwise.
                                    findViewById(R.id.spin_btn).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
                                        public void onClick(View v) {
                                            // Created on the UI thread inside the click, so the
                                            // delayed runnable also runs on the UI thread.
                                            final Handler handler = new Handler();
                                            if(!spinning) {

                                                ((TextView)findViewById(R.id.spin_btn)).setText("STOP");
                                                spinning=true;


                                                    // 360,000,000 degrees over 1,000,000,000 ms is 0.36
                                                    // degrees per ms, one full turn per second, running
                                                    // until the second tap. Both products fit in an int.
                                                    wheel.animate()
                                                            .rotationBy(360 * 1000 * 1000)
                                                            .setDuration(1000 * 1000 * 1000)
                                                            .setInterpolator(new LinearInterpolator());
                                        }
                                            else
                                            {

                                                // Hiding the button means this stop branch can run
                                                // only once.
                                                findViewById(R.id.spin_btn).setVisibility(View.GONE);
                                                // Adds 180 degrees to the current angle over 2000
                                                // ms, slowing to a halt.
                                                wheel.animate()
                                                        .rotationBy(180)
                                                        .setDuration(2000)
                                                        .setInterpolator(new DecelerateInterpolator());
                                                // The 3000 ms delay is longer than the 2000 ms ease,
                                                // so the rotation is read after the wheel has
                                                // settled.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {

                                                            float rotated;

                                                            // getRotation keeps growing with each turn, so it is
                                                            // reduced modulo 360 below. If reading it throws,
                                                            // the runnable returns without a reward.
                                                            try {
                                                                rotated = wheel.getRotation();
                                                            } catch (Exception e) {
                                                                return;
                                                            }

                                                            // Offset by half a segment so each 45-degree slice maps to one amount
                                                            float rotate = (float) (((360 - (rotated % 360))+22.5) % 360);

                                                            // rotate is the reversed angle shifted half a slice.
                                                            // For example, a rotation of 1000 gives 1000 % 360 =
                                                            // 280 and 360 − 280 = 80; adding 22.5 gives 102.5,
                                                            // so amounts[2] wins. A rotation of 0 gives 382.5 %
                                                            // 360 = 22.5, so amounts[0] wins.
                                                            try {
                                                                // All bounds are strict, so an angle exactly on a
                                                                // boundary falls to the else branch. For example, a
                                                                // rotation of 337.5 gives exactly 45. The else
                                                                // branch shows the spin-again popup and closes the
                                                                // screen without any reward.
                                                                if (rotate > 0 && rotate < 45)
                                                                    addReward(amounts.getString(0));
                                                                else if (rotate > 45 && rotate < 90)
                                                                    addReward(amounts.getString(1));
                                                                else if (rotate > 90 && rotate < 135)
                                                                    addReward(amounts.getString(2));
                                                                else if (rotate > 135 && rotate < 180)
                                                                    addReward(amounts.getString(3));
                                                                else if (rotate > 180 && rotate < 225)
                                                                    addReward(amounts.getString(4));
                                                                else if (rotate > 225 && rotate < 270)
                                                                    addReward(amounts.getString(5));
                                                                else if (rotate > 270 && rotate < 315)
                                                                    addReward(amounts.getString(6));
                                                                else if (rotate > 315 && rotate < 360)
                                                                    addReward(amounts.getString(7));
                                                                else
                                                                {startActivity(new Intent(SpinRewardsActivity.this,
                                                                        PopUpActivity.class).putExtra("spin", true)
                                                                        .putExtra("text", "Ugh! Unable to decide, please spin again")
                                                                        .putExtra("icon", R.drawable.popup_oops));
                                                                    // Closes the wheel so that backing out of the popup
                                                                    // does not return to a stopped wheel.
                                                                    finish();}

                                                            }catch (Exception e)
                                                            {

                                                                // If reading the chosen amount throws, no reward is
                                                                // requested and the screen stays with the button
                                                                // hidden.
                                                                return;
                                                            }



                                                        } catch (Exception e) {


                                                        }
                                                    }
                                                }, 3000);
                                            }
                                        }
                                    });


                                } else {

                                    // Reached when status is not 0. The popup explains the spin is
                                    // used up, and the wheel screen is closed.
                                    startActivity(new Intent(SpinRewardsActivity.this,
                                            PopUpActivity.class)
                                            .putExtra("text", "You have already spun the wheel today. Please come back tomorrow.")
                                            .putExtra("icon", R.drawable.popup_oops));
                                    finish();
                                }
                            }
                        } catch (Exception e) {

                            // Only logged; the user sees an empty, hidden layout.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] raw, Throwable error) {
                        // A 401 is handed to AuthUtils. Any other failed status, including
                        // timeouts, shows the no-internet toast.
                        if (statusCode == 401) new AuthUtils(SpinRewardsActivity.this).on401Error();
                        else new ToastUtils(SpinRewardsActivity.this).showNoInternetToast();
                    }
                });

    }




    /**
     * Posts the id, mobile and won amount. On success it takes the new balance from the reply,
     * announces and stores it, shows the server's message in a popup and closes the wheel. It is
     * called once per stop from the delayed runnable.
     */
    private void addReward(final String amount)
    {


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("id", sharedPreferences.getString("id", ""));
        params.put("mobile", sharedPreferences.getString("mobile", ""));
        // The raw amount string from the array is sent, without the amount_type prefix shown on
        // the label.
        params.put("amount", amount);

        new AuthUtils(SpinRewardsActivity.this).getAuthHeaderClient(client)
                .post("https://www.rewards-host.example/appv1/add_spinner.php", new AuthUtils(SpinRewardsActivity.this).setExtraAuth(params),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] raw) {
                        try {
                            // The reply must contain amount, the new balance, and msg, the popup
                            // text.
                            JSONObject obj = new JSONObject(new ResponseHelper(SpinRewardsActivity.this).getJSON(new String(raw, "UTF-8")));

                            // Other screens listening for the "wallet" action receive the balance
                            // as a float. The same value is then kept as a string under balance.
                            sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(obj.getString("amount"))));
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("balance", obj.getString("amount"));
                            // commit writes synchronously before the popup opens.
                            editor.commit();

                            // Compares the stored country_code with "91" only to choose between
                            // two popup icons.
                            boolean inIndia= PreferenceManager
                                    .getDefaultSharedPreferences(SpinRewardsActivity.this.getApplicationContext())
                                    .getString("country_code", "").equals("91");

                            startActivity(new Intent(SpinRewardsActivity.this,PopUpActivity.class)
                                    .putExtra("text",obj.getString("msg"))
                                    .putExtra("icon",inIndia?R.drawable.dialy_credits:R.drawable.dialy_credits2));



                            // Closing here means the popup is shown over whatever screen was below
                            // the wheel.
                            finish();


                        } catch (JSONException e) {

                            // A malformed reply leaves the wheel screen open with the button
                            // already hidden.
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] raw, Throwable error) {
                        // Same failure handling as the status request: 401 goes to AuthUtils,
                        // anything else shows the toast.
                        if (statusCode == 401) new AuthUtils(SpinRewardsActivity.this).on401Error();
                        else new ToastUtils(SpinRewardsActivity.this).showNoInternetToast();
                    }
                });
    }
}

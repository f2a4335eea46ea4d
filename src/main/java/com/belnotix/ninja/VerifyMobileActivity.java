/*
 * Handles the one-time-code step of mobile verification. A code reaches sendCode in one of two
 * ways. The submit button sends it only when the field holds exactly 4 characters. An "sms"
 * broadcast carrying "code" fills the field and submits at once. On success, sendCode saves a set
 * of server values to preferences, unregisters the SMS receiver and opens PopUpActivity. Resend is
 * locked by a 30-second countdown, and callResend restarts that countdown before posting the id
 * and mobile. Both requests first check the stored "network_state" flag.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONObject;

public class VerifyMobileActivity extends Activity {

    TextView editBtn, submitBtn;
    public TextView resendBtn;
    SharedPreferences sharedPreferences;
    public EditText waitingInput;
    /**
     * Unlike the submit button, this path sends the code with no length check. Missing extras make
     * getExtras() return null and throw.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String codeToEnter = intent.getExtras().getString("code");
            waitingInput.setText(codeToEnter);
            sendCode();
        }
    };
    /**
     * Holds the seconds left on the resend countdown. onTick updates it, onFinish sets it to 0,
     * and 0 is the only value that lets resend run.
     */
    private int countDown = 30;
    private CountDownTimer countDownTimer;
    private Tracker mTracker;
    private ExceptionReporter reporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reporter = ExceptionReporter.register(this);
        setTheme(R.style.Theme1);
        setContentView(R.layout.activity_verify_mobile);
        // Asks Play services' SmsRetriever to start listening for an SMS. The returned Task is not
        // observed here.
        SmsRetriever.getClient(this).startSmsRetriever();
        findViewById(R.id.enter_mobile_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "enter mobile" text acts like the back button.
                onBackPressed();
            }
        });
        waitingInput = (EditText) findViewById(R.id.otp_edt);
        editBtn = (TextView) findViewById(R.id.edit_btn);
        submitBtn = (TextView) findViewById(R.id.submit_btn);
        resendBtn = (TextView) findViewById(R.id.resend_btn);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Registered after waitingInput is assigned, so a broadcast cannot reach a null field.
        registerReceiver(smsReceiver, new IntentFilter("sms"));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly 4 characters are required: "123" and "12345" both show the error instead
                // of sending.
                if (waitingInput.getText().toString().length() == 4) {
                    sendCode();
                } else {
                    waitingInput.setError("Enter valid otp");
                }
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VerifyMobileActivity.this, EditMobileActivity.class));
                // Finishing means going back from the edit screen does not return here.
                finish();
            }
        });

        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during the countdown do nothing. startCountDown also makes the button
                // unclickable until onFinish.
                if (countDown == 0)
                    callResend();
            }
        });
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startCountDown();
    }

    @Override
    protected void onDestroy() {
       try{
           // The success path of sendCode may already have unregistered the receiver. A second
           // unregister throws IllegalArgumentException, which is caught here.
           unregisterReceiver(smsReceiver);
       }catch (Exception e) {
           e.printStackTrace();
       }
        // Cancelling stops pending ticks from updating the resend button after destroy. onCreate
        // always starts a timer, so countDownTimer is set.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Verify Mobile");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }


    protected void sendCode() {
        // If the flag is false or absent, only the no-internet toast is shown and no request is
        // sent.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient postClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", sharedPreferences.getString("id", ""));
            requestParams.put("code", waitingInput.getText().toString());
            postClient = new AuthUtils(getApplicationContext()).getAuthHeaderClient(postClient);
            postClient.post("https://www.rewards-site.example/appv1/verifycodev1.php", new AuthUtils(this).setExtraAuth(requestParams), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = null;
                            try {
                                response = new ResponseHelper(VerifyMobileActivity.this).getJSON(new String(responseBody, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Any value other than 1 marks the code as wrong. A missing
                                    // "success" key throws and is caught below.
                                    if (jsonObject.getInt("success") == 1) {
                                        String text = jsonObject.getString("invite_text");
                                        // Each getX throws JSONException on a missing key before
                                        // commit is reached. In that case none of these values are
                                        // saved and no popup opens.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("contest", jsonObject.getBoolean("contest"));
                                        editor.putString("contest_url", jsonObject.getString("contest_url"));
                                        editor.putString("invite_text", text);
                                        editor.putBoolean("to_show_popup", true);
                                        editor.putBoolean("spinner_show", jsonObject.getBoolean("spinner_show"));
                                        editor.putString("bonus_amount", jsonObject.getString("bonus_amount"));
                                        editor.putString("balance", jsonObject.getString("balance"));
                                        editor.putString("image_50", jsonObject.getString("image_50"));
                                        editor.putString("image_10", jsonObject.getString("image_10"));
                                        editor.putInt("videos", jsonObject.getInt("video_count"));
                                        editor.putString("video_text", jsonObject.getString("video_text"));
                                        editor.putBoolean("first_launch", true);
                                        // commit writes synchronously, so the popup and later
                                        // screens read the new values.
                                        editor.commit();
                                        // Stops late SMS broadcasts from submitting again.
                                        // onDestroy's try absorbs the repeat unregister.
                                        unregisterReceiver(smsReceiver);
                                        startActivity(new Intent(VerifyMobileActivity.this, PopUpActivity.class).putExtra("mobile", true).putExtra("text", "Congrats, Your mobile is verified.").putExtra("icon", R.drawable.popup_verified));
                                    } else {
                                        waitingInput.setError("Wrong Code Entered");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A 401 goes to the shared AuthUtils handler. Every other failure,
                            // including server errors, shows the no-internet toast.
                            if (statusCode == 401) {
                                new AuthUtils(VerifyMobileActivity.this).on401Error();
                            } else
                                new ToastUtils(VerifyMobileActivity.this).showNoInternetToast();

                        }
                    }

            );
        } else {
            new ToastUtils(this).showNoInternetToast();
        }
    }

    protected void callResend() {
        if (sharedPreferences.getBoolean("network_state", false)) {
            // callResend is reached only when countDown is 0, after the previous timer has
            // finished. The button is locked again before the request, whatever its outcome.
            countDown = 30;
            startCountDown();
            AsyncHttpClient postClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", sharedPreferences.getString("id", ""));
            requestParams.put("mobile", sharedPreferences.getString("mobile", ""));
            postClient = new AuthUtils(getApplicationContext()).getAuthHeaderClient(postClient);
            postClient.post("https://www.rewards-site.example/appv1/resendv1.php", new AuthUtils(this).setExtraAuth(requestParams), new AsyncHttpResponseHandler() {
                        // The response body of a successful resend is ignored.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (statusCode == 401) {
                                new AuthUtils(VerifyMobileActivity.this).on401Error();
                            } else
                                new ToastUtils(VerifyMobileActivity.this).showNoInternetToast();

                        }
                    }

            );
        } else {
            new ToastUtils(this).showNoInternetToast();
        }
    }

    private void startCountDown() {
        countDown = 30;

        resendBtn.setAlpha(0.6f);
        resendBtn.setClickable(false);
        // Runs 30 × 1000 = 30000 ms with a tick every 1000 ms. Integer division truncates, so
        // 29,400 ms left shows "Resend(29)".
        countDownTimer = new CountDownTimer(countDown * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // This local shadows the field, so the next line names the outer field explicitly.
                int countDown = (int) (millisUntilFinished / 1000);
                VerifyMobileActivity.this.countDown = countDown;
                resendBtn.setText("Resend" + "(" + countDown + ")");
            }

            public void onFinish() {
                // No local shadows the field here, so this clears the activity's countDown and
                // unlocks the resend check.
                countDown = 0;
                resendBtn.setText("Resend");
                resendBtn.setAlpha(1.0f);
                resendBtn.setClickable(true);
            }
        }.start();
    }

}

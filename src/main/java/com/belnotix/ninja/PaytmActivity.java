/*
 * Redeems wallet balance to Paytm from a typed amount, email and mobile number. The submit handler
 * validates these against the stored balance and the "paytm_min" extra, disables the button, and
 * posts them to the redeem endpoint. On success the returned balance is broadcast as "wallet" and
 * saved as "balance", the fields are cleared, and PopUpActivity shows the server message before
 * this activity finishes; on failure the button is enabled again. A receiver registered in
 * onCreate and unregistered in onDestroy keeps the header balance in step with "wallet"
 * broadcasts.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class PaytmActivity extends Activity {

    private ImageView homeMenuIcon;
    private TextView actionbarTitle;

    private RelativeLayout walletLayout;
    private TextView walletText;

    private SharedPreferences sharedPreferences;
    private Tracker mTracker;

    /**
     * Minimum redeemable amount taken from the "paytm_min" extra and compared against the parsed
     * amount on submit.
     */
    int paytmMin;

    /**
     * Refreshes the header from the float "wallet_balance" extra of each "wallet" broadcast, this
     * activity's own included. Exceptions such as a missing bundle are only logged.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(bundle.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    public void onDestroy () {
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and before the views exist, and released only in
        // onDestroy.
        registerReceiver(walletReceiver,new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme1);
        setContentView(R.layout.activity_paytm);

        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getExtras() must be non-null. Bundle.getInt returns 0 when "paytm_min" is absent, so in
        // that case any amount of 0 or more passes the minimum check.
        paytmMin = getIntent().getExtras().getInt("paytm_min");

        ((TextView) findViewById(R.id.min_amount_txt)).setText("Note: Minimum transfer amount is Rs "+paytmMin);

        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
        homeMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaytmActivity.this.startActivity(new Intent(PaytmActivity.this,BalanceActivity.class));
                PaytmActivity.this.overridePendingTransition(R.anim.pull_in_top,0);
            }
        });
        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order: numeric amount, email, amount within balance, phone,
                // then minimum. Only the first failing check gets an error message.
                if(((EditText)findViewById(R.id.enter_amount)).getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
                if(isEmailValid(((EditText)findViewById(R.id.email_id)).getText().toString())) {
                    // Compares as floats: amount "25.5" against a stored balance of "25.50" passes
                    // because both parse to 25.5. With no stored balance the limit is 0.00, so
                    // only a zero amount passes.
                    if (Float.parseFloat(((EditText) findViewById(R.id.enter_amount)).getText().toString()) <= Float.parseFloat(sharedPreferences.getString("balance", "0.00"))) {
                    // The try spans the phone check, the minimum check and the request call. Any
                    // exception thrown there, for example Long.parseLong on an empty or non-digit
                    // mobile, is reported as the phone error.
                    try {
                        // Parsing drops leading zeros before the length test. "9876543210" passes
                        // with 10 digits, while "0987654321" becomes 987654321 and fails.
                        if(isPhoneValid(Long.parseLong(((EditText) findViewById(R.id.mobile)).getText().toString()))) {
                            // With paytmMin 50, an amount of "49.9" gets the minimum error and
                            // "50" goes on to the request.
                            if(Float.parseFloat(((EditText) findViewById(R.id.enter_amount)).getText().toString())>=paytmMin) {

                                // prevent double requests for transfer
                                findViewById(R.id.submit_btn).setClickable(false);
                                // A failed request enables the button again, and a successful
                                // response finishes the activity.
                                findViewById(R.id.submit_btn).setEnabled(false);

                                // Sends the three fields as typed; the parsed floats above are
                                // used only for the checks.
                                redeemToPaytm(((EditText) findViewById(R.id.email_id)).getText().toString(),((EditText) findViewById(R.id.enter_amount)).getText().toString(),((EditText) findViewById(R.id.mobile)).getText().toString());
                            } else {
                                (((EditText) findViewById(R.id.enter_amount))).setError("Minimum transfer amount should be "+sharedPreferences.getString("amount_type","")+paytmMin);
                            }
                        } else {
                            (((EditText) findViewById(R.id.mobile))).setError("Enter a valid phone number");
                        }
                    } catch(Exception e) {
                        (((EditText) findViewById(R.id.mobile))).setError("Enter a valid phone number");
                    }
                    } else {
                        ((EditText) findViewById(R.id.enter_amount)).setError("You do not have enough balance");
                    }
                } else {
                    (((EditText) findViewById(R.id.email_id))).setError("Enter a valid email");
                }
                } else {
                    ((EditText) findViewById(R.id.enter_amount)).setError("Enter amount you want to redeem");
                }

            }
        });


        actionbarTitle.setText("Redeem to Paytm");
        // Shows the stored balance in parsed float form, so "12.50" appears as "12.5" after the
        // amount_type prefix.
        walletText.setText(sharedPreferences.getString("amount_type","") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
        ((TextView) findViewById(R.id.reddem_bal)).setText(sharedPreferences.getString("amount_type","") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
    }

    private void redeemToPaytm(String email, String amount, String mobile) {
        // Posts the preference id with the entered mobile, amount and email under type "paytm".
        // Auth headers and the final params come from AuthUtils.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id",sharedPreferences.getString("id", ""));
        params.put("mobile",mobile);
        params.put("amount", amount);
        params.put("type", "paytm");
        params.put("email", email);


        new AuthUtils(PaytmActivity.this).getAuthHeaderClient(client).post("https://www.redeem-api.example/appv1/redeem_options.php",new AuthUtils(PaytmActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 and passed through ResponseHelper.getJSON;
                    // amount, msg and success are the fields read.
                    JSONObject jsonObject = new JSONObject(new ResponseHelper(PaytmActivity.this).getJSON(new String(responseBody, "UTF-8")));

                    // The new balance is broadcast first, then stored with a synchronous commit
                    // before the popup opens.
                    PaytmActivity.this.sendBroadcast(new Intent("wallet").putExtra("wallet_balance",Float.parseFloat(jsonObject.getString("amount"))));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("balance", jsonObject.getString("amount"));
                    editor.commit();

                    ((EditText) findViewById(R.id.email_id)).setText("");
                    ((EditText) findViewById(R.id.enter_amount)).setText("");
                    ((EditText) findViewById(R.id.mobile)).setText("");


                    boolean isInd = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code", "").contains("91");
                    // success above 1 gives popup_oops; otherwise a country_code containing "91"
                    // selects dialy_credits and anything else selects dialy_credits2. For example,
                    // success 1 with country_code "+91" gives dialy_credits.
                    PaytmActivity.this.startActivity(new Intent(PaytmActivity.this,PopUpActivity.class).putExtra("text",jsonObject.getString("msg")).putExtra("icon", jsonObject.getInt("success")>1?R.drawable.popup_oops:isInd?R.drawable.dialy_credits:R.drawable.dialy_credits2));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    findViewById(R.id.submit_btn).setClickable(true);
                    findViewById(R.id.submit_btn).setEnabled(true);
                    new ToastUtils(PaytmActivity.this).showNoInternetToast();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The button is re-enabled before the error handling so a retry is possible. A 401
                // goes to AuthUtils.on401Error and other statuses show the toast.
                findViewById(R.id.submit_btn).setClickable(true);
                findViewById(R.id.submit_btn).setEnabled(true);
                if (statusCode == 401)
                    new AuthUtils(PaytmActivity.this).on401Error();
                else
                    new ToastUtils(PaytmActivity.this).showNoInternetToast();
            }
        });
    }

    /**
     * True only when the value's decimal text is exactly 10 characters long. The caller has
     * already parsed the field, so leading zeros are gone by this point.
     */
    protected boolean isPhoneValid(long phone) {
            try {
                return (Long.toString(phone).length()==10);
            } catch(Exception e) {
                return false;
            }
    }

    @Override
    protected void onResume() {
        // Sends a "Paytm" screen-view hit on every resume.
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Paytm");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    protected boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
}

/*
 * Redeems wallet balance to a PayPal email. The caller passes the allowed amounts as a string
 * array extra, and these fill a spinner. The submit button posts the chosen amount and a validated
 * email to the redeem endpoint. A successful reply carries the new balance, which is broadcast
 * under the "wallet" action and saved as "balance" in default preferences; PopUpActivity then
 * shows the server message and this activity finishes. The header starts from the stored balance
 * and follows "wallet" broadcasts through a receiver registered in onCreate and unregistered in
 * onDestroy.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PaypalActivity extends Activity {

    private ImageView homeMenuIcon;
    private TextView actionbarTitle;

    private RelativeLayout walletLayout;
    private TextView walletText;

    /**
     * Raw amount strings from the "amounts" extra. The submit handler sends the entry at the
     * spinner's position, so spinner items must stay in the same order as this array.
     */
    String amounts[];

    private Spinner spinner;

    private SharedPreferences sharedPreferences;
    private Tracker mTracker;

    /**
     * Updates the header on every "wallet" broadcast, including the one redeemToPaypal sends
     * itself. The catch also covers an intent without extras, where bundle is null and the call
     * throws.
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
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the layout is set, and paired with unregisterReceiver in onDestroy.
        registerReceiver(walletReceiver,new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme1);
        setContentView(R.layout.activity_paypal);

        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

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
        spinner = (Spinner)findViewById(R.id.select_amount);



        actionbarTitle.setText("Redeem to Paypal");
        // Parsing the stored string as a float normalizes its text, so a stored "12.50" shows as
        // "12.5" after the amount_type prefix. With no stored balance it shows "0.0".
        walletText.setText(sharedPreferences.getString("amount_type","") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
        ((TextView) findViewById(R.id.reddem_bal)).setText(sharedPreferences.getString("amount_type","") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));

        // The starting intent must carry extras, because getExtras() is dereferenced directly. A
        // missing "amounts" key leaves the array null, no adapter is set, and submit shows the
        // amount error.
        amounts = this.getIntent().getExtras().getStringArray("amounts");
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaypalActivity.this.startActivity(new Intent(PaypalActivity.this,BalanceActivity.class));
                PaypalActivity.this.overridePendingTransition(R.anim.pull_in_top,0);
            }
        });
        if(amounts!=null) {
            // An empty array still gets a one-item placeholder so the spinner is not blank. Submit
            // never reads the placeholder, since the click handler checks amounts.length first.
            if(amounts.length == 0) {
                String spinnerArray[] = new String[1];
                spinnerArray[0] = "Not enough balance";
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(PaypalActivity.this, android.R.layout.simple_spinner_item, spinnerArray);
                spinner.setAdapter(spinnerArrayAdapter);
            } else {
                String spinnerArray[] = new String[amounts.length];
                for (int i = 0; i < amounts.length; i++) {
                    // Each label is amount_type, a space, then the raw amount: with prefix P and
                    // amount "10" the label is "P 10". Only the raw "10" is sent on submit.
                    spinnerArray[i] = sharedPreferences.getString("amount_type", "") + " " + amounts[i];
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(PaypalActivity.this, android.R.layout.simple_spinner_item, spinnerArray);
                spinner.setAdapter(spinnerArrayAdapter);
            }
        }
        spinner.setSelection(0);
        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid email shows no message and sends no request. Only the amounts check
                // has a visible error.
                if(amounts!=null && amounts.length>0) {
                    if(isEmailValid(((EditText) findViewById(R.id.email_id)).getText().toString())) {
                        redeemToPaypal(((EditText) findViewById(R.id.email_id)).getText().toString(), amounts[spinner.getSelectedItemPosition()]);
                    }
                } else {
                    findViewById(R.id.amount_error).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the action bar menu icon end here, closing the screen with a
        // slide-out animation.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    public void onDestroy () {
        unregisterReceiver(walletReceiver);
       super.onDestroy();
     }

    @Override
    protected void onResume() {
        // Sends a "Paypal" screen-view hit on every resume, not only on first creation.
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Paypal");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
    private void redeemToPaypal(String email,String amount) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id",sharedPreferences.getString("id", ""));
        params.put("mobile","");
        params.put("amount", amount);
        params.put("type", "paypal");
        params.put("email", email);


        // The client with auth headers and the final params both come from AuthUtils. Mobile is
        // sent as an empty string for the paypal type.
        new AuthUtils(PaypalActivity.this).getAuthHeaderClient(client).post("https://www.redeem-api.example/appv1/redeem_options.php",new AuthUtils(PaypalActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 and passed through ResponseHelper.getJSON
                    // before parsing. The fields read are amount, msg and success.
                    JSONObject jsonObject = new JSONObject(new ResponseHelper(PaypalActivity.this).getJSON(new String(responseBody, "UTF-8")));

                    // The new balance is broadcast for any open header and then stored with
                    // commit, which writes synchronously, so screens opened next read the updated
                    // value.
                    PaypalActivity.this.sendBroadcast(new Intent("wallet").putExtra("wallet_balance",Float.parseFloat(jsonObject.getString("amount"))));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("balance", jsonObject.getString("amount"));
                    editor.commit();

                    boolean isInd = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code", "").contains("91");
                    // success above 1 gives popup_oops; otherwise the icon depends on whether
                    // country_code contains "91". For example, success 2 gives popup_oops for any
                    // country, and success 1 with country_code "+91" gives dialy_credits.
                    PaypalActivity.this.startActivity(new Intent(PaypalActivity.this,PopUpActivity.class).putExtra("text",jsonObject.getString("msg")).putExtra("icon", jsonObject.getInt("success")>1?R.drawable.popup_oops:isInd?R.drawable.dialy_credits:R.drawable.dialy_credits2));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply shows the no-internet toast. The encoding catch only logs,
                    // since UTF-8 is always supported by Java.
                    new ToastUtils(PaypalActivity.this).showNoInternetToast();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 401 goes to AuthUtils.on401Error; any other failure status shows the
                // no-internet toast.
                if (statusCode == 401)
                    new AuthUtils(PaypalActivity.this).on401Error();
                else
                    new ToastUtils(PaypalActivity.this).showNoInternetToast();
            }
        });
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

/*
 * Lets the user top up a mobile number from the stored wallet balance. onCreate registers a
 * receiver for "wallet" broadcasts and binds the views, then after 500 ms loads the operator list
 * from the server. That list fills the spinner and the parallel operators/operatorCodes arrays and
 * sets minimumAmount. Typing a tenth digit sends the number's first four digits to the server, and
 * the reply preselects the matching spinner entry by name. The button validates the input and
 * calls recharge(), which posts after a random delay, stores and broadcasts the returned balance,
 * and opens a popup with the server's message.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
  //WIDGETS
  ScrollView rechargeMain;
  MaterialishProgressWheel progressBar;
  PhoneNumberEdit mobileEdt;
  Spinner networkSpinner;
  EditText rechargeAmount;
  Button rechargeBtn;
  private RelativeLayout walletLayout;
  TextView walletText, actionbarTitle;
  ImageView homeMenuIcon;
  //VARIABLES
  private int phoneIdx;
  private String phone;
  /**
   * Smallest accepted recharge; stays 0 until loadNetworks gets a success reply, and is
   * overwritten on each later successful load.
   */
  private double minimumAmount;
  /**
   * Refreshes the header balance when a "wallet" broadcast carries a float "wallet_balance" extra;
   * recharge() sends one itself after a top-up, so this activity's own receiver also fires. A null
   * extras bundle or other exception is printed and ignored.
   */
  private BroadcastReceiver walletReceiver= new BroadcastReceiver(){
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        Bundle results=intent.getExtras();
        walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(results.getFloat("wallet_balance")));
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  /**
   * Parallel arrays indexed like the spinner: operators holds the text before the first '-' of
   * each server entry and operatorCodes the text after it, e.g. "Name-XY" gives "Name" and "XY".
   * An entry without '-' gets an operatorCodes value of "". Both stay null until loadNetworks
   * succeeds.
   */
  protected String[] operators, operatorCodes;
  //CURSORS
  private Cursor cursor;
  //OBJECTS
  private ProgressDialog dialog;
  private SharedPreferences sharedPreferences;
  private Tracker mTracker;
  @Override
  public void onBackPressed() {
    finish();
    // Called after finish() so the slide-out animation applies to this closing activity.
    overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
  }
  @Override
  public void onDestroy() {
    // Pairs with the registration at the start of onCreate; the receiver lives for the whole
    // activity lifetime, not just while it is resumed.
    unregisterReceiver(walletReceiver);
    super.onDestroy();
  }
  @Override
  protected void onResume() {
    // Get tracker.
    mTracker = ((CashNinjaApp)getApplication()).getDefaultTracker();
    // Set screen name.
    mTracker.setScreenName("Recharge");
    // Send a screen view.
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    super.onResume();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before any view exists; a broadcast arriving before walletText is bound throws
    // inside onReceive, and that exception is caught there.
    registerReceiver(walletReceiver, new IntentFilter("wallet"));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_recharge);
    //HIDE ACTION BAR
    try{
      // getActionBar() returns null when the theme has no action bar; the resulting exception is
      // caught so layout setup continues.
      getActionBar().hide();
    }
    catch (Exception e){
      e.printStackTrace();
    }
    actionbarTitle=(TextView)findViewById(R.id.actionbar_text);
    sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    walletLayout=(RelativeLayout)findViewById(R.id.header_wallet_layout);
    walletText=(TextView)findViewById(R.id.wallet_balance);
    homeMenuIcon =(ImageView)findViewById(R.id.actionbar_menu);
    rechargeMain=(ScrollView)findViewById(R.id.recharge_main) ;
    progressBar=(MaterialishProgressWheel)findViewById(R.id.recharge_progressbar);
    mobileEdt=(PhoneNumberEdit)findViewById(R.id.recharge_mobile_edt);
    networkSpinner=(Spinner)findViewById(R.id.network_spinner);
    rechargeAmount=(EditText)findViewById(R.id.recharge_amount_edt);
    rechargeBtn=(Button)findViewById(R.id.recharge_send);
    // Everything that makes the form usable runs only inside this runnable, 500 ms after onCreate:
    // the operator request, the header text, every listener, and swapping the progress wheel for
    // rechargeMain. Until then the button has no click listener.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        loadNetworks();
        actionbarTitle.setText("Recharge");
        // The Float round trip normalises the stored string after the amount_type prefix, e.g.
        // "12.5" shows as 12.5 and "10" as 10.0.
        walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
        walletLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startActivity(new Intent(RechargeActivity.this, BalanceActivity.class));
            overridePendingTransition(R.anim.pull_in_top, 0);
          }
        });
        rechargeMain.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        rechargeBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Checks run in order: numeric amount, 10-digit number, operator chosen, amount within
            // balance, amount at least the minimum. Only the first failure is reported.
            if (rechargeAmount.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
              // The length test here duplicates isPhoneValid, which checks only the same
              // 10-character length.
              if (mobileEdt.getText().toString().length()==10 && isPhoneValid(mobileEdt.getText().toString())) {
                // Position 0 counts as no choice, so the first operator sent by the server serves
                // as a placeholder and can never be submitted.
                if (networkSpinner.getSelectedItemPosition() > 0) {
                  // Both sides are parsed as floats, e.g. amount "50" against a stored balance of
                  // "40.00" fails here and shows the balance error.
                  if (Float.parseFloat(rechargeAmount.getText().toString()) <= Float.parseFloat(sharedPreferences.getString("balance", "0.00"))) {
                    // minimumAmount is set with the operator list, which the check above needs.
                    if (Float.parseFloat(rechargeAmount.getText().toString()) >= minimumAmount)
                      recharge();
                    else {
                      rechargeAmount.requestFocus();
                      rechargeAmount.setError("Minimum recharge amount is ₹" + minimumAmount);
                    }
                  }
                  else {
                    rechargeAmount.requestFocus();
                    rechargeAmount.setError("You do not have enough balance");
                  }
                }
                else
                  Toast.makeText(RechargeActivity.this, "Please choose your network operator",Toast.LENGTH_LONG).show();
              }
              else {
                mobileEdt.requestFocus();
                mobileEdt.setError("Enter a valid mobile number");
              }
            }
            else {
              rechargeAmount.requestFocus();
              rechargeAmount.setError("Enter amount");
            }
          }
        });
        mobileEdt.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit that leaves exactly 10 characters, so replacing a digit in a full
            // number triggers another lookup.
            if (s.length()==10)
              checkNetwork();
          }
          @Override
          public void afterTextChanged(Editable s) {
          }
        });
        homeMenuIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
          }
        });
      }
    },500);
  }
  /**
   * All inputs are copied into params before the form is cleared, because the fields and spinner
   * are reset immediately afterwards. The button stays disabled and a non-cancelable dialog stays
   * up until one of the response callbacks re-enables and dismisses them. Any exception thrown
   * while building the request is caught and dropped without feedback.
   */
  private void recharge() {
    try {
      // When "network_state" is false, only the no-internet toast is shown and the form keeps its
      // values.
      if (sharedPreferences.getBoolean("network_state", false)) {
        final AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("id", sharedPreferences.getString("id",""));
        params.put("mobile", mobileEdt.getText().toString());
        params.put("amount", rechargeAmount.getText().toString());
        // The spinner position indexes operatorCodes directly; the click handler has already
        // ensured it is above 0.
        params.put("operator", operatorCodes[networkSpinner.getSelectedItemPosition()]);
        mobileEdt.setText("");
        rechargeAmount.setText("");
        networkSpinner.setSelection(0);
        rechargeBtn.setEnabled(false);
        dialog = new ProgressDialog(RechargeActivity.this);
        dialog.setTitle("Please Wait");
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
        // The request is posted after getRandom() milliseconds, while the dialog is already
        // showing.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            new AuthUtils(RechargeActivity.this).getAuthHeaderClient(client).post("https://www.app-backend.example/appv1/recharge_success.php", new AuthUtils(RechargeActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                rechargeBtn.setEnabled(true);
                dialog.dismiss();
                String response_string=null;
                try {
                  response_string=new ResponseHelper(RechargeActivity.this).getJSON(new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                }
                // A null result from ResponseHelper means nothing is parsed; the dialog is already
                // dismissed and the user sees no popup.
                if (response_string!=null){
                  try {
                    JSONObject jsonObject= new JSONObject(response_string);
                    walletText.setText(sharedPreferences.getString("amount_type", "") + jsonObject.getString("amount"));
                    // The new balance is shown, broadcast to every "wallet" receiver, and saved as
                    // the "balance" string that the click handler's balance check reads next time.
                    sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(jsonObject.getString("amount"))));
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putString("balance", jsonObject.getString("amount"));
                    editor.commit();
                    String c_code=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code", "");
                    boolean indian=false;
                    if (c_code.contains("91"))
                      indian=true;
                    // Popup icon: a "success" value above 1 gives the oops drawable whatever the
                    // country. Otherwise the drawable depends on whether the stored country code
                    // contains "91", e.g. success 1 with "+91" gives dialy_credits.
                    startActivity(new Intent(RechargeActivity.this, PopUpActivity.class).putExtra("text", jsonObject.getString("msg")).putExtra("icon", jsonObject.getInt("success")>1?R.drawable.popup_oops:indian ? R.drawable.dialy_credits :R.drawable.dialy_credits2));
                  }
                  catch (JSONException e) {
                    e.printStackTrace();
                  }

                }
              }
              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                rechargeBtn.setEnabled(true);
                dialog.dismiss();
                // A 401 is handed to AuthUtils.on401Error; every other failure status shows the
                // no-internet toast.
                if (statusCode==401)
                  new AuthUtils(RechargeActivity.this).on401Error();
                else
                  new ToastUtils(RechargeActivity.this).showNoInternetToast();
              }
            });
          }
        },getRandom());
      } else
        new ToastUtils(this).showNoInternetToast();
    }
    catch (Exception e){}
  }
  // Random delay of 0 to 4 seconds
  private long getRandom() {
    SecureRandom r=new SecureRandom();
    r.setSeed(new Date().getTime());
    return r.nextInt(5)*1000;
  }
  /**
   * Sends only the first four characters of the number, which is safe because the text watcher
   * calls this only at length 10. On success == 1, it selects the spinner entry named before the
   * first '-' of "operator" and moves focus to the amount. If operators is still null, getPosition
   * throws, the inner catch absorbs it, and the spinner is left unchanged. Failures are ignored.
   */
  private void checkNetwork(){
    if (sharedPreferences.getBoolean("network_state", false)) {
      final AsyncHttpClient client = new AsyncHttpClient();
      final RequestParams params = new RequestParams();
      params.put("id", sharedPreferences.getString("id",""));
      params.put("number", mobileEdt.getText().toString().substring(0, 4));
      new AuthUtils(RechargeActivity.this).getAuthHeaderClient(client).post("https://www.app-backend.example/appv1/network.php", new AuthUtils(RechargeActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
          String response_string=null;
          try {
            response_string=new ResponseHelper(RechargeActivity.this).getJSON(new String(responseBody, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          if (response_string!=null) {
            try {
              JSONObject jsonObject= new JSONObject(response_string);
              if (jsonObject.getInt("success") ==1) {
                try {
                  networkSpinner.setSelection(getPosition(jsonObject.getString("operator").split("-")[0]), true);
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
                rechargeAmount.requestFocus();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
      });
    }
    else
      new ToastUtils(RechargeActivity.this).showNoInternetToast();
  }
  /**
   * Linear search that returns the first match. A missing name returns 0, the same as a match at
   * index 0.
   */
  protected int getPosition(String name) {
    int pos=0;
    for (int i=0; i<operators.length ; i++)
      if (name.equals(operators[i])) {
        pos = i;
        break;
      }
    return pos;
  }
  /**
   * Every key is read with a get* call, so a missing "recharge_amount", "recharge_down" or
   * "operators" throws JSONException. That skips the rest of the block, including the adapter. A
   * down message is only displayed; the form is not disabled.
   */
  protected void loadNetworks(){
    //LOAD OPERATORS
    if (sharedPreferences.getBoolean("network_state", false)) {
      AsyncHttpClient client = new AsyncHttpClient();
      RequestParams params = new RequestParams();
      params.put("id", sharedPreferences.getString("id",""));
      new AuthUtils(RechargeActivity.this).getAuthHeaderClient(client).post("https://www.app-backend.example/appv1/operators.php", new AuthUtils(RechargeActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
          String response_string=null;
          try {
            response_string=new ResponseHelper(RechargeActivity.this).getJSON(new String(responseBody, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          if (response_string!=null) {
            try {
              JSONObject jsonObject= new JSONObject(response_string);
              if (jsonObject.getInt("success") ==1) {
                minimumAmount=jsonObject.getDouble("recharge_amount");
                if (jsonObject.getBoolean("recharge_down")) {
                  findViewById(R.id.recharge_error).setVisibility(View.VISIBLE);
                  ((TextView)findViewById(R.id.recharge_error)).setText(jsonObject.getString("down_message"));
                }
                JSONArray jsonArray=jsonObject.getJSONArray("operators");
                operators=new String[jsonArray.length()];
                operatorCodes=new String[jsonArray.length()];
                for (int i=0 ; i<jsonArray.length();i++) {
                  try {
                    operators[i] = jsonArray.getString(i).split("-")[0];
                    operatorCodes[i] = jsonArray.getString(i).split("-")[1];
                  }
                  catch (Exception e){
                    operatorCodes[i]="";
                    e.printStackTrace();
                  }
                }
                //CREATE ADAPTER
                networkSpinner.setAdapter(new ArrayAdapter<>(RechargeActivity.this, R.layout.spinner_text_view, operators));
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
      });
    }
    else
      new ToastUtils(this).showNoInternetToast();
  }
  /**
   * Tests only the length: exactly 10 characters gives true. A null phone throws inside the try
   * and returns false.
   */
  protected boolean isPhoneValid(String phone) {
    try {
      if (phone.length() == 10)
        return true;
      else
        return false;
    }
    catch (Exception e){
      return false;
    }
  }
}

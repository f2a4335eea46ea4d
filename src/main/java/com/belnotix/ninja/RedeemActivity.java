/*
 * Shows the wallet balance and the redemption options the server enables. onCreate binds the
 * header and shows the stored balance, then posts a details request. The reply toggles the PayPal,
 * Paytm, Amazon and recharge sections, stores the allowed PayPal and Amazon amounts and the Paytm
 * minimum, and reveals the main layout. Buttons open the history screens and the per-method
 * activities, passing those stored values as intent extras. A "wallet" broadcast receiver keeps
 * the header balance current while the activity exists.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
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

public class RedeemActivity extends Activity {
  //WIDGETS
  private RelativeLayout walletLayout;
  private TextView walletText, actionbarTitle;
  private ImageView homeMenuIcon;
  private MaterialishProgressWheel progressBar;
  //VARIABLES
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
  };;
  /**
   * Set only by the details response; until it arrives, paytmMin is 0 and both arrays are null,
   * and those are the values the buttons pass on.
   */
  private int paytmMin;
  private String[] paypalArray, amazonArray;
  //OBJECTS
  private SharedPreferences sharedPreferences;
  private Tracker mTracker;
  @Override
  public void onBackPressed() {
    finish();
    overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
  }
  @Override
  public void onDestroy() {
    unregisterReceiver(walletReceiver);
    super.onDestroy();
  }
  @Override
  protected void onResume() {
    // Get tracker.
    mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
    // Set screen name.
    mTracker.setScreenName("Redeem");
    // Send a screen view.
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    super.onResume();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerReceiver(walletReceiver, new IntentFilter("wallet"));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_redeem);
    //HIDE ACTION BAR
    try{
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
    homeMenuIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reuses onBackPressed so the menu icon and the back key close the screen with the same
        // transition.
        onBackPressed();
      }
    });
    progressBar=(MaterialishProgressWheel) findViewById(R.id.redeem_progressbar);
        actionbarTitle.setText("Redeem");
        // The stored balance string goes through Float, e.g. "10" is shown as 10.0 after the
        // amount_type prefix, both in the header and in redeem_bal.
        walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
        ((TextView)findViewById(R.id.redeem_bal)).setText(sharedPreferences.getString("amount_type", "") +Float.parseFloat(sharedPreferences.getString("balance","0.00")));
        //SEND REQUEST
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams= new RequestParams();
        requestParams.put("id", sharedPreferences.getString("id",""));
        // Unlike RechargeActivity, this request is sent without checking the "network_state"
        // preference.
        new AuthUtils(RedeemActivity.this).getAuthHeaderClient(client).post("https://www.app-backend.example/appv1/redeem_details.php", new AuthUtils(RedeemActivity.this).setExtraAuth(requestParams), new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
              // The helper's output goes straight into JSONObject. Any missing key or parse
              // failure throws before the last two lines, so the progress wheel keeps showing and
              // redeem_main stays hidden.
              JSONObject jsonObject =new JSONObject(new ResponseHelper(RedeemActivity.this).getJSON(new String(responseBody, "UTF-8")));
              // Each boolean flag shows or hides its own section; the "normal" flag controls
              // recharge_block.
              if (jsonObject.getBoolean("paypal"))
                findViewById(R.id.paypal_redeem).setVisibility(View.VISIBLE);
              else
                findViewById(R.id.paypal_redeem).setVisibility(View.GONE);
              if (jsonObject.getBoolean("paytm"))
                findViewById(R.id.paytm_redeem).setVisibility(View.VISIBLE);
              else
                findViewById(R.id.paytm_redeem).setVisibility(View.GONE);
              if (jsonObject.getBoolean("amazon"))
                findViewById(R.id.amazon_redeem).setVisibility(View.VISIBLE);
              else
                findViewById(R.id.amazon_redeem).setVisibility(View.GONE);
              if (jsonObject.getBoolean("normal"))
                findViewById(R.id.recharge_block).setVisibility(View.VISIBLE);
              else
                findViewById(R.id.recharge_block).setVisibility(View.GONE);
              // JSON arrays are copied into String[] so they can be passed as string-array intent
              // extras.
              JSONArray paypalAmounts=jsonObject.getJSONArray("paypal_amount");
              paypalArray=new String[paypalAmounts.length()];
              for (int i=0; i<paypalAmounts.length(); i++)
                paypalArray[i]=paypalAmounts.getString(i);
              JSONArray amazonAmounts=jsonObject.getJSONArray("amazon_amount");
              amazonArray=new String[amazonAmounts.length()];
              for (int i=0; i<amazonAmounts.length(); i++)
                amazonArray[i]=amazonAmounts.getString(i);
              paytmMin=jsonObject.getInt("paytm_minimum");
              progressBar.setVisibility(View.GONE);
              findViewById(R.id.redeem_main).setVisibility(View.VISIBLE);
            }
            catch (JSONException | UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
          }
        });

    findViewById(R.id.wallet_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(RedeemActivity.this, WalletHistoryActivity.class));
        overridePendingTransition(R.anim.pull_in_top, 0);
      }
    });
    findViewById(R.id.redeem_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(RedeemActivity.this, RedeemHistoryActivity.class));
        overridePendingTransition(R.anim.pull_in_top, 0);
      }
    });
    findViewById(R.id.recharge_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(RedeemActivity.this, RechargeActivity.class));
        overridePendingTransition(R.anim.pull_in_top,0);
      }
    });
    findViewById(R.id.paytm_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Sent as an int extra "paytm_min"; it is 0 if the details reply has not yet been parsed.
        startActivity(new Intent(RedeemActivity.this, PaytmActivity.class).putExtra("paytm_min", paytmMin));
        overridePendingTransition(R.anim.pull_in_top,0);
      }
    });
    findViewById(R.id.paypal_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the server's PayPal amounts under "amounts"; it is null if the details reply has
        // not yet been parsed.
        startActivity(new Intent(RedeemActivity.this, PaypalActivity.class).putExtra("amounts", paypalArray));
        overridePendingTransition(R.anim.pull_in_top,0);
      }
    });
    findViewById(R.id.amazon_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(RedeemActivity.this, AmazonActivity.class).putExtra("amounts", amazonArray));
        overridePendingTransition(R.anim.pull_in_top,0);
      }
    });
  }
}

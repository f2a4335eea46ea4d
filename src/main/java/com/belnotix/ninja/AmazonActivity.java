/*
 * Lets the user redeem wallet balance to an email address. It shows the stored balance and fills a
 * spinner from the "amounts" string array in the launching intent. It validates the email and
 * posts a redeem request. On success the server's new balance is broadcast with action "wallet"
 * and stored under "balance", and then a PopUpActivity shows the server's message before this
 * screen finishes. walletReceiver is registered at the start of onCreate and unregistered in
 * onDestroy, so these two calls must stay paired.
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

public class AmazonActivity extends Activity {

	private TextView actionbarTitle;
	private ImageView homeMenuIcon;
	private Tracker mTracker;
	
	private SharedPreferences sharedPreferences;
	private TextView walletText;
	private RelativeLayout walletLayout;
	private Spinner spinner;
	
	/**
	 * Raw amount strings without the currency prefix. In the non-empty case spinner positions map
	 * one-to-one onto this array, so the submit handler can index it with the selected position.
	 */
	String[] amounts;
	
	/**
	 * Refreshes the header balance when any "wallet" broadcast arrives, including the one this
	 * screen sends after a redeem.
	 */
	private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				//getting the new balance from the intent
				Bundle bundle = intent.getExtras();
				// getFloat yields 0.0 when the extra is missing. Example: amount_type "Rs" and
				// 12.5 show "Rs12.5". An intent with no extras throws here, and the catch only
				// prints it.
				walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(bundle.getFloat("wallet_balance")));
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onBackPressed() {
		finish();
		// Runs after finish so the closing screen slides out to the right.
		overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
	}
	
	@Override
	public void onDestroy()
	{
		unregisterReceiver(walletReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
		mTracker.setScreenName("Amazon");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// onDestroy unregisters this receiver; registering it without that matching call would
		// leak it.
		registerReceiver(walletReceiver, new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_amazon);
		try{
			// The catch keeps onCreate going when the theme gives no action bar and getActionBar
			// returns null.
			getActionBar().hide();
		}catch(Exception e){
			e.printStackTrace();
		}
			
		actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
		walletLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(AmazonActivity.this,
								BalanceActivity.class));
						overridePendingTransition(R.anim.pull_in_top, 0);
					}
				});
		
		walletText = (TextView) findViewById(R.id.wallet_balance);
		
		homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
		homeMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		spinner = (Spinner) findViewById(R.id.select_amount);
		
		
		actionbarTitle.setText("Redeem to Amazon");
		// The balance is stored as a string and parsed to float, so "5" is shown as "5.0". A value
		// that is not numeric throws here.
		walletText.setText(sharedPreferences.getString("amount_type","")+ Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
		
		((TextView) findViewById(R.id.reddem_bal)).setText(sharedPreferences.getString("amount_type","")+ Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
		
		// The launching intent must carry extras. A missing "amounts" key leaves the array null,
		// so the spinner gets no adapter and submit shows amount_error.
		amounts = getIntent().getExtras().getStringArray("amounts");
		
		if(amounts != null){
			// An empty array shows a single placeholder entry and disables the spinner so it
			// cannot be picked.
			if(amounts.length == 0 ){
				String[] noBalance = new String[]{"Not enough balance"};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(AmazonActivity.this, android.R.layout.simple_spinner_item,noBalance);
				spinner.setAdapter(adapter);
				spinner.setEnabled(false);
			}else{
				String[] amountAll = new String[amounts.length];
				for(int i=0; i<amounts.length; i++){
					// Display entries get the prefix and a space, for example "Rs 100", while the
					// amounts array keeps the raw "100" that is sent to the server.
					amountAll[i] = sharedPreferences.getString("amount_type","")+" "+amounts[i];
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(AmazonActivity.this, android.R.layout.simple_spinner_item,amountAll);
				spinner.setAdapter(adapter);
				spinner.setEnabled(true);
			}
		}
		
		spinner.setSelection(0);
		
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the email fails validation, nothing happens and no message is shown. A null
				// or empty amounts array shows amount_error instead.
				if(amounts != null && amounts.length > 0){
					if(isEmailValid(((EditText)findViewById(R.id.email_id)).getText().toString())){
						redeemToAmazon(((EditText)findViewById(R.id.email_id)).getText().toString(), amounts[spinner.getSelectedItemPosition()]);
					}
				}else{
					findViewById(R.id.amount_error).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	
	/**
	 * Posts the form fields id, an empty mobile, amount, type and email through AuthUtils, which
	 * adds the auth header and extra params. The response body is passed through
	 * ResponseHelper.getJSON before it is parsed.
	 */
	private void redeemToAmazon(String email, String amount){
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", sharedPreferences.getString("id", ""));
		params.put("mobile","");
		params.put("amount", amount);
		params.put("type","amazon");
		params.put("email", email);
		
		new AuthUtils(AmazonActivity.this).getAuthHeaderClient(client).post("https://www.rewards-service.example/appv1/redeem_options.php", new AuthUtils(AmazonActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					final JSONObject redeemObject = new JSONObject(new ResponseHelper(AmazonActivity.this).getJSON(new String(responseBody,"UTF-8")));
					// The response's "amount" is treated as the new balance. It is broadcast first
					// so open headers refresh, then saved with commit so later reads of "balance"
					// see it.
					sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(redeemObject.getString("amount"))));
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("balance", redeemObject.getString("amount"));
					editor.commit();
					
					String countryCode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code", "");
					boolean isIndian = countryCode.contains("91");
					
					// A success value above 1 picks the error icon; otherwise the icon follows
					// isIndian. Finishing after the popup starts returns back navigation to the
					// previous screen.
					startActivity(new Intent(AmazonActivity.this, PopUpActivity.class).putExtra("text", redeemObject.getString("msg"))
									.putExtra("icon", redeemObject.getInt("success") > 1 ? R.drawable.popup_oops : (isIndian?R.drawable.dialy_credits : R.drawable.dialy_credits2)));
					finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that cannot be parsed as the expected JSON shows the no-internet
					// toast.
					new ToastUtils(AmazonActivity.this).showNoInternetToast();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A 401 is handed to AuthUtils.on401Error; every other failure shows the
				// no-internet toast.
				if (statusCode == 401)
					new AuthUtils(AmazonActivity.this).on401Error();
				else
					new ToastUtils(AmazonActivity.this).showNoInternetToast();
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

/*
 * Runs the sign-up screen: on creation it loads a country list from the server into a spinner, and
 * it validates name, email, password and phone both while the user types and when register is
 * pressed. A valid form fetches the advertising ID on a background thread, then posts the
 * registration from the UI thread. A successful registration stores the account fields in default
 * shared preferences and then either opens VerifyMobileActivity when the dialing code is 91 or
 * calls verifyCode, whose success stores more server values and opens BaseActivity. The gender,
 * the ad ID and the two country arrays are fields shared between these callbacks, and the
 * dialing-code label is the single place later steps read the selected code from.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.PackageManagerUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.iid.InstanceID;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	View registerBtn;
	EditText nameEdt,mobileEdt,passwordEdt;
	private EditText emailEdt;
	private Spinner countrySpinner;
	/**
	 * Parallel arrays filled from the country response: index i of countriesArray names the
	 * country whose dialing code is at index i of codesArray. Both stay null until that response
	 * is parsed.
	 */
	private String[] countriesArray,codesArray;
	TextView tncTV;
	private SharedPreferences sharedPreferences;
	private ExceptionReporter	reporter;
	/**
	 * Defaults to Male, so a user who never taps either gender button registers as Male; the two
	 * gender click handlers overwrite it.
	 */
	private String gender = "Male";
	private Tracker mTracker;
	@Override
	public void onBackPressed() {
		// Starts LoginActivity and finishes this screen instead of only popping it; the
		// registration_text link reuses this path by calling onBackPressed.
		startActivity(new Intent(this,LoginActivity.class));
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reporter = ExceptionReporter.register(this);
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_register);
		try {
			// getActionBar returns null when the theme has no action bar; the catch keeps onCreate
			// running in that case.
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		countrySpinner = (Spinner) findViewById(R.id.signup_country);
		registerBtn =   findViewById(R.id.registration_button);
		nameEdt = (EditText) findViewById(R.id.registration_fullname);
		nameEdt.requestFocus();
		emailEdt = (EditText) findViewById(R.id.registration_emailid);
		passwordEdt = (EditText) findViewById(R.id.registration_pswd);
		mobileEdt = (EditText) findViewById(R.id.registration_mobile);
		tncTV = (TextView) findViewById(R.id.registration_tc);

		findViewById(R.id.reg_male).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each gender button sets its own value and swaps both backgrounds, so after a tap
				// only the tapped button shows the focus drawable.
				gender = "Male";
				findViewById(R.id.reg_male).setBackgroundDrawable(getResources().getDrawable(R.drawable.genderbg_focus));

				findViewById(R.id.reg_female).setBackgroundDrawable(getResources().getDrawable(R.drawable.genderbg_normal));
				
				
			}
		});
		findViewById(R.id.reg_female).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gender = "Female";
				findViewById(R.id.reg_female).setBackgroundDrawable(getResources().getDrawable(R.drawable.genderbg_focus));

				findViewById(R.id.reg_male).setBackgroundDrawable(getResources().getDrawable(R.drawable.genderbg_normal));
				
			}
		});
		
		findViewById(R.id.registration_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		nameEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Checks run in the same order as in the register handler: letters only and length
				// 3 to 29 hides the error, otherwise length picks the message before the character
				// check. For example, "Al" shows the 3-character message and "Jo3" shows the
				// numeric message; empty text counts as length 0.
				if(isNameValid(nameEdt.getText().toString())
						&& nameEdt.getText().toString().length()>=3
						&& nameEdt.getText().toString().length()<30){
					findViewById(R.id.error_name).setVisibility(View.GONE);
				}
				else if(nameEdt.getText().toString().length()<3){
					findViewById(R.id.error_name).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.error_name)).setText("Enter at least 3 characters");
				}
				else if(nameEdt.getText().toString().length()>=30){
					findViewById(R.id.error_name).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.error_name)).setText("Name should be less than 30 characters");
				}else{
					findViewById(R.id.error_name).setVisibility(View.VISIBLE);

					((TextView)findViewById(R.id.error_name)).setText("Numeric and Special characters are not allowed");
				}	
				
				}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// The dialog cannot be cancelled, so it blocks the form until the country request ends;
		// onSuccess and onFailure both dismiss it.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading, please wait...");
		dialog.setCancelable(false);
		dialog.show();
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://www.earnapp.example/appv1/get_country.php" ,
		new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				dialog.dismiss();
				try {
					// Any exception while decoding or parsing, including a malformed entry, is
					// only logged, which leaves the spinner without items and the code label
					// unset.
					String json = new ResponseHelper(RegisterActivity.this).getJSON(new String(response, "UTF-8"));
					JSONObject jsonObject = new JSONObject(json);
					if(jsonObject.getInt("success")==1){
						JSONArray jArray = jsonObject.getJSONArray("country_codes");
						countriesArray = new String[jArray.length()];
						codesArray = new String[jArray.length()];
						// each entry has the form "Country - Code", split at its last hyphen
						for(int i=0; i<jArray.length(); i++){
							// The lookahead matches a hyphen with no later hyphen, so "North-East
							// - +12" splits into "North-East" and "+12". An entry with no hyphen
							// yields one part, and the index 1 access below throws into the catch.
							countriesArray[i] = jArray.getString(i).split("-(?=[^-]*$)")[0].trim();
							codesArray[i] = jArray.getString(i).split("-(?=[^-]*$)")[1].trim();
	
						}
						countrySpinner.setAdapter(new ArrayAdapter(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, countriesArray));
						countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								((TextView)findViewById(R.id.registration_code)).setText(codesArray[position]);
							}
	
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
						});
						// Preselects the country named by the server; getPosition falls back to
						// the first entry when that name is not in the list.
						countrySpinner.setSelection(getPosition(countriesArray, jsonObject.getString("country")));
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		        dialog.dismiss();
		    }
		});
		
		tncTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this, TermsNConditionsActivity.class).putExtra("reg", true));
			}
		});
		
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// All four error labels are hidden first, and the nested checks stop at the
					// first failing field (name, then email, then password, then mobile), so at
					// most one message shows after a press.
					findViewById(R.id.error_name).setVisibility(View.GONE);
					findViewById(R.id.error_email).setVisibility(View.GONE);
					findViewById(R.id.error_pwd).setVisibility(View.GONE);
					findViewById(R.id.error_mobile).setVisibility(View.GONE);
					
					if(isNameValid(nameEdt.getText().toString())
							&& nameEdt.getText().toString().length()>=3
							&& nameEdt.getText().toString().length()<30){
					    	
					if(isEmailValid(emailEdt.getText().toString())){
						if(passwordEdt.getText().toString().length()>=4){
						    // The empty check comes first because Long.parseLong throws on empty
						    // text. Text that is not a number throws NumberFormatException, which
						    // the catch below turns into the mobile error. Parsing drops leading
						    // zeros, so "0123" is checked as 123.
						    if(!mobileEdt.getText().toString().equals("")&&isPhoneValid(Long.parseLong(mobileEdt.getText().toString()))){
						    
						    
							// Registration is reached only through getAdId, which calls register
							// once the ad ID lookup ends.
							getAdId();		
							}else{
								mobileEdt.requestFocus();
								findViewById(R.id.error_mobile).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.error_mobile)).setText("Enter a valid phone number");
							}
					}else{
						passwordEdt.requestFocus();
						findViewById(R.id.error_pwd).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.error_pwd)).setText("Password should at least have 4 characters");
					}
				}else	{
					emailEdt.requestFocus();
					findViewById(R.id.error_email).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.error_email)).setText("Enter valid email address");

				}	
					}else if(nameEdt.getText().toString().length()<3){
						nameEdt.requestFocus();
						findViewById(R.id.error_name).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.error_name)).setText("Enter at least 3 characters");
					}else	if(nameEdt.getText().toString().length()>=30){
						findViewById(R.id.error_name).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.error_name)).setText("Name should be less than 30 characters");
						nameEdt.requestFocus();
					}else{
						nameEdt.requestFocus();
						findViewById(R.id.error_name).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.error_name)).setText("Numeric and Special characters are not allowed");

					}	

			}catch(NumberFormatException e){
			    findViewById(R.id.error_mobile).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.error_mobile)).setText("Enter valid mobile number.");
			e.printStackTrace();
			}
		
			}

		});
		
	}
	
	/**
	 * AdvertisingIdClient blocks while it fetches the ID, so the lookup runs on a new thread, and
	 * register, which reads views, is posted back with runOnUiThread. If the lookup throws, adId
	 * keeps its previous value (null on the first press) and registration is still attempted.
	 */
	protected void getAdId() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					adId = AdvertisingIdClient.getAdvertisingIdInfo(RegisterActivity.this).getId();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						register();
					}
				});
								
			}
		}).start();
	}
	/**
	 * Linear search by exact, case-sensitive equality. For example, "Spain" in ["France","Spain"]
	 * gives 1, and a missing or null country gives 0.
	 */
	private int getPosition(String[] countries,String country) {
		for (int i = 0; i < countries.length; i++) {
			if(countries[i].equals(country)) return i;
		}
		return 0;
	}

	   /**
	    * String.matches requires the whole text to match, so this accepts one or more ASCII
	    * letters or whitespace characters only. Accented letters, digits and hyphens all fail.
	    */
	   protected boolean isNameValid(String string) {
		   return string.matches("^[a-zA-Z\\s]+");
		}
	
	private String adId;

	@Override
	protected void onResume() {
	
		    // Reports a screen view named Register each time the screen returns to the foreground,
		    // using the tracker from CashNinjaApp.
		    mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
		    mTracker.setScreenName("Register");
		    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	
		super.onResume();
	}
	
	
	protected void register() {
		
		// Sends only when the network_state preference is true; a missing key defaults to false
		// and shows the no-internet toast without any request.
		if(sharedPreferences.getBoolean("network_state",false)){

			AsyncHttpClient client = new AsyncHttpClient();

			RequestParams params = new RequestParams();
			params.put("referer",sharedPreferences.getString("referrer", ""));
			params.put("gaid",adId);
			params.put("uname",nameEdt.getText().toString());
		 	params.put("pass",passwordEdt.getText().toString());
			params.put("mobile",mobileEdt.getText().toString());
		 	params.put("email",emailEdt.getText().toString());
		 	params.put("apps",new PackageManagerUtils(RegisterActivity.this).getAllAppsInstalled());
		 	params.put("dev_id",  InstanceID.getInstance(RegisterActivity.this).getId());

			// Relies on the spinner holding items, which it has only after the country request
			// succeeded.
			params.put("country",countrySpinner.getSelectedItem().toString());
			// The dialing code is sent without its plus sign, so "+12" goes out as "12"; the same
			// normalization is used when storing the code and comparing it with 91.
			params.put("country_code",((TextView)findViewById(R.id.registration_code)).getText().toString().replace("+", "").trim());
			params.put("gender", gender);
			// Produces a string such as "App version-1.2 Android Version-7.0 Device model-Maker
			// Model(product)".
			params.put("dev_info", "App version-"+getAppVersion()+" Android Version-"+getAndroidVersion()+" Device model-"+getDevice());
			client.post("https://www.earnapp.example/appv1/cash_registerv2.php" ,new AuthUtils(this).setExtraAuth(params),
					
			new AsyncHttpResponseHandler() {

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					String json = null;
					
					try {
						// If UTF-8 decoding fails, json stays null and the response is ignored
						// without any message.
						json = new ResponseHelper(RegisterActivity.this).getJSON(new String(response, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if(json != null){
						
					try {
						JSONObject jsonObject = new JSONObject(json);

						// success 1 stores the account and continues verification; 2 and 3 show
						// the server's msg under the email and mobile fields respectively. Any
						// other value does nothing.
						switch (jsonObject.getInt("success")) {
						case 1:
							// All values go through one editor and are committed synchronously, so
							// verifyCode, which reads id back from preferences, sees the new
							// value.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("username", nameEdt.getText().toString());
							editor.putString("password", passwordEdt.getText().toString());
							editor.putString("mobile", mobileEdt.getText().toString());
							editor.putString("email", emailEdt.getText().toString());
							editor.putString("country_code", ((TextView) findViewById(R.id.registration_code)).getText().toString().replace("+", "").trim());
							
							editor.putString("id", jsonObject.getString("id"));
							editor.putString("balance", jsonObject.getString("balance"));
							editor.putString("video_text", jsonObject.getString("video_text"));
							// amount_type arrives URL-encoded and is decoded before storing; for
							// example, "%24" becomes "$".
							editor.putString("amount_type", URLDecoder.decode(jsonObject.getString("amount_type"), "UTF-8"));
							editor.commit();
							
							// Indian numbers are verified on a separate screen
							if(((TextView)findViewById(R.id.registration_code)).getText().toString().replace("+", "").trim().equals("91"))
								gotoVerifyScreen();
							else 
								
								verifyCode();
							break;

						case 2:
							findViewById(R.id.error_email).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.error_email)).setText(jsonObject.getString("msg"));
							break;
						case 3:
							findViewById(R.id.error_mobile).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.error_mobile)).setText(jsonObject.getString("msg"));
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
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			    	
			    	// A 401 goes to AuthUtils.on401Error; every other failure, including server
			    	// errors, shows the no-internet toast.
			    	if(statusCode==401){
						new AuthUtils(RegisterActivity.this).on401Error();
					}else{
			    	new ToastUtils(RegisterActivity.this).showNoInternetToast();
					}
			    }
			});

		}else{
	    	new ToastUtils(RegisterActivity.this).showNoInternetToast();
	    	
		}
	}
	
	
	
	/**
	 * Sends the stored account id with an empty code. This path runs after register has committed
	 * id, for every dialing code other than 91.
	 */
	protected void verifyCode() {
		if(sharedPreferences.getBoolean("network_state",false)){

			AsyncHttpClient client = new AsyncHttpClient();

			RequestParams params = new RequestParams();
			params.put("id", sharedPreferences.getString("id", ""));
			params.put("code", "");
			
			
			new AuthUtils(getApplicationContext()).getAuthHeaderClient(client).post("https://www.earnapp.example/appv1/verifycodev1.php" ,new AuthUtils(this).setExtraAuth(params),
			new AsyncHttpResponseHandler() {

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	
					String json = null;
					
					try {
						json = new ResponseHelper(RegisterActivity.this).getJSON(new String(response, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if(json != null){
						
					try {
						JSONObject jsonObject = new JSONObject(json);

						// Only success 1 is handled; other values leave the user on this screen
						// with no message.
						switch (jsonObject.getInt("success")) {
						case 1:

							String inviteText = jsonObject.getString("invite_text");
							
							SharedPreferences.Editor editor = sharedPreferences.edit();
							// getBoolean, getInt and getString throw if a key is missing or has
							// the wrong type. The catch then skips the whole commit and the
							// navigation, so nothing from this response is stored.
							editor.putBoolean("contest", jsonObject.getBoolean("contest"));
							editor.putString("contest_url", jsonObject.getString("contest_url"));
							editor.putString("invite_text", inviteText);
							// to_show_popup and first_launch are set to true whatever the response
							// contains.
							editor.putBoolean("to_show_popup", true);
							editor.putBoolean("spinner_show", jsonObject.getBoolean("spinner_show"));
							editor.putString("bonus_amount", jsonObject.getString("bonus_amount"));
							editor.putString("balance", jsonObject.getString("balance"));
							editor.putString("image_50", jsonObject.getString("image_50"));
							editor.putString("image_10", jsonObject.getString("image_10"));
							editor.putInt("videos", jsonObject.getInt("video_count"));
							editor.putString("video_text", jsonObject.getString("video_text"));
							editor.putBoolean("first_launch",true);
							editor.commit();
							
							// Every congrats extra is an empty string. Unlike gotoVerifyScreen,
							// this path does not finish the activity.
							startActivity(new Intent(RegisterActivity.this,BaseActivity.class).putExtra("congrats_title", "")
							.putExtra("congrats_text", "").putExtra("congrats_value", "")
							.putExtra("added", "").putExtra("congrats_image", "")
							.putExtra("screen", "").putExtra("congrats_desc", ""));
							
						
							
							break;
						
						}

					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
					
					
			}
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			    	if(statusCode==401)
						new AuthUtils(RegisterActivity.this).on401Error();
					else{
			    	new ToastUtils(RegisterActivity.this).showNoInternetToast();
					}
			    }
			});

		}else{
	    	new ToastUtils(RegisterActivity.this).showNoInternetToast();
	    	
		}
	}

	
	/**
	 * For code 91, only the digit count of the parsed number is checked: 1234567890 passes, while
	 * a 10-character text with a leading zero parses to 9 digits and fails. Other codes go to
	 * libphonenumber with the label parsed as the country code. An empty or non-numeric label
	 * makes Integer.parseInt throw, and the catch returns false.
	 */
	protected boolean isPhoneValid(long phoneNumber) {
		try{
			// Indian numbers only need 10 digits
			if(((TextView)findViewById(R.id.registration_code)).getText().toString().replace("+", "").trim().equals("91")){
				if(Long.toString(phoneNumber).length()==10)
					return true;
				else 
					return false;
			}else{
				return PhoneNumberUtil.getInstance().isValidNumber(new Phonenumber.PhoneNumber().setCountryCode(
						Integer.parseInt(((TextView)findViewById(R.id.registration_code)).getText().toString().replace("+", "").trim())).setNationalNumber(phoneNumber));
				
			}
		}catch(Exception e){
			return false;
		}
	}

	protected boolean isEmailValid(String email) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Finishes this activity after starting VerifyMobileActivity, which removes the form from the
	 * back stack.
	 */
	protected void gotoVerifyScreen(){
		startActivity(new Intent(RegisterActivity.this,VerifyMobileActivity.class));
		finish();
	}

	public String getDevice(){
		StringBuilder builder = new StringBuilder();
		// Joins manufacturer, model and product as "Maker Model(product)", with no space before
		// the parenthesis; the result goes into dev_info.
		builder.append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("(").append(android.os.Build.PRODUCT).append(")");
		return builder.toString();
	}
	public String getAppVersion() {
		PackageInfo pInfo = null;
		try {
			// Looks up this app's own package to read versionName for the dev_info string.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo.versionName;
	}
    public String getAndroidVersion() {
        // Build.VERSION.RELEASE is the user-visible release string, such as "7.0".
        return Build.VERSION.RELEASE;
    }
}

/*
 * Lets the user change their mobile number and then moves on to the verification screen. On
 * creation it fills the field from the stored "mobile" preference and loads the country list into
 * the spinner. Picking a country sets countryCode, which isMobileValid needs when the verify
 * button is tapped. A changed, valid number is posted to the server and saved locally only after
 * the server reports success, while an unchanged number only triggers callResend. Both paths start
 * VerifyMobileActivity and finish this one.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMobileActivity extends Activity {

	SharedPreferences sharedPreferences;
	EditText mobileEdt;
	TextView verifyBtn;

	private Spinner countrySpinner;
	private String[] countriesArray, codesArray;
	/**
	 * Numeric dialling code of the selected spinner entry, such as 91 for "+91". It stays 0 until
	 * the country list has loaded and an item is selected.
	 */
	private int countryCode;
	private ExceptionReporter reporter;

	private Tracker mTracker;

	/**
	 * Sends a screen-view hit every time the activity comes to the foreground, not only when it is
	 * first created.
	 */
	@Override
	protected void onResume() {
		mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
		mTracker.setScreenName("Edit Mobile");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reporter = ExceptionReporter.register(this);
		// Set before setContentView so the inflated layout takes this theme's attributes.
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_edit_mobile);
		// getActionBar returns null when the theme has no action bar, and the catch keeps that
		// from stopping onCreate.
		try {
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tapping this text acts as the back button.
		findViewById(R.id.enter_mobile_txt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mobileEdt = (EditText) findViewById(R.id.edit_mobile_edt);
		// Empty when no number has been stored yet.
		mobileEdt.setText(sharedPreferences.getString("mobile", ""));

		verifyBtn = (TextView) findViewById(R.id.edit_verify_btn);

		countrySpinner = (Spinner) findViewById(R.id.country_spinner);

		verifyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The length test runs first, so isMobileValid only ever parses ten-character
				// input. A number equal to the stored one fails the last test and is handled by
				// the next branch.
				if ((mobileEdt.getText().toString().length() == 10) && isMobileValid() && !isMobileSame()) {
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("mobile", mobileEdt.getText().toString());
					params.put("country_code", countryCode);
					params.put("id", sharedPreferences.getString("id", ""));
					new AuthUtils(EditMobileActivity.this).getAuthHeaderClient(client).post("https://www.service.example/appv1/editmobilev2.php", new AuthUtils(EditMobileActivity.this).setExtraAuth(params),
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] response) {
									String responseString = null;
									try {
										responseString = new ResponseHelper(EditMobileActivity.this).getJSON(new String(response, "UTF-8"));
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									// A decoding failure above leaves responseString null, and
									// then nothing changes on screen.
									if (responseString != null) {
										try {
											JSONObject responseObject = new JSONObject(responseString);
											if (responseObject.getInt("success") == 1) {
												SharedPreferences.Editor editor = sharedPreferences.edit();
												editor.putString("mobile", mobileEdt.getText().toString());
												// commit writes synchronously, so the new number is
												// stored before the next screen starts.
												editor.commit();
												startActivity(new Intent(EditMobileActivity.this, VerifyMobileActivity.class));
												finish();
											} else {
												// Any success value other than 1 is shown as a
												// duplicate number.
												mobileEdt.setError("Mobile Already exists");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
									// A 401 goes to the auth handler, and every other failure
									// status shows the no-internet toast.
									if (statusCode == 401) {
										new AuthUtils(EditMobileActivity.this).on401Error();
									} else {
										new ToastUtils(EditMobileActivity.this).showNoInternetToast();
									}
								}

							});
				} else if (isMobileSame()) {
					// The resend request runs asynchronously, so the next screen opens without
					// waiting for its result.
					callResend();
					startActivity(new Intent(EditMobileActivity.this, VerifyMobileActivity.class));
					finish();
				} else {
					mobileEdt.setError("Enter a valid number");
				}
			}
		});
		// Not cancelable, so the user cannot leave the loading state before the country list is in
		// place. The dialog is dismissed once the request ends.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading, please wait...");
		dialog.setCancelable(false);
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// No params are sent. The reply carries the list as "country_codes" and the name to
		// preselect as "country".
		client.post("https://www.service.example/appv1/get_country.php", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Dismissed first so the dialog closes even when parsing below throws.
				dialog.dismiss();
				try {
					String responseString = new ResponseHelper(EditMobileActivity.this).getJSON(new String(response, "UTF-8"));
					JSONObject responseObject = new JSONObject(responseString);
					if (responseObject.getInt("success") == 1) {
						JSONArray countryCodesArray = responseObject.getJSONArray("country_codes");
						countriesArray = new String[countryCodesArray.length()];
						codesArray = new String[countryCodesArray.length()];
						// Entries have the form "Country - +Code"
						for (int i = 0; i < countryCodesArray.length(); i++) {
							// "India - +91" splits at its last hyphen into "India" here and "+91" on the next line,
							// so a name may hold hyphens of its own.
							countriesArray[i] = countryCodesArray.getString(i).split("-(?=[^-]*$)")[0].trim();
							// An entry with no hyphen gives a one-element split, so index 1
							// throws, and the catch below leaves the spinner without items.
							codesArray[i] = countryCodesArray.getString(i).split("-(?=[^-]*$)")[1].trim();
						}
						countrySpinner.setAdapter(new ArrayAdapter(EditMobileActivity.this, android.R.layout.simple_spinner_dropdown_item, countriesArray));
						// The listener is attached before setSelection so that the preselected
						// country also sets countryCode.
						countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
								// For example, "+91" becomes "91" and then the int 91.
								countryCode = Integer.parseInt(codesArray[index].replace("+", "").trim());
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						// A country name that is not in the list falls back to the first entry.
						countrySpinner.setSelection(getPosition(countriesArray, responseObject.getString("country")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// On failure the spinner stays empty and countryCode stays 0.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Linear scan for the first exact, case-sensitive match. It returns 0 when nothing matches or
	 * the array is empty.
	 */
	private int getPosition(String[] array, String string) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(string)) {
				return i;
			}
		}
		return 0;
	}

	protected void callResend() {
		// Reads a "network_state" flag from preferences, false by default. When the flag is false
		// or missing, only the no-internet toast appears.
		if (sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams parms = new RequestParams();
			parms.put("id", sharedPreferences.getString("id", ""));
			parms.put("mobile", mobileEdt.getText().toString());
			new AuthUtils(getApplicationContext()).getAuthHeaderClient(client).post("https://www.service.example/appv1/resendv1.php", new AuthUtils(EditMobileActivity.this).setExtraAuth(parms),
					new AsyncHttpResponseHandler() {

						// A successful resend needs no action here; only failures are reported.
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
							if (statusCode == 401) {
								new AuthUtils(EditMobileActivity.this).on401Error();
							} else {
								new ToastUtils(EditMobileActivity.this).showNoInternetToast();
							}
						}

					});
		} else {
			new ToastUtils(EditMobileActivity.this).showNoInternetToast();
		}
	}


	/**
	 * Exact string comparison with the stored number, so an empty field with nothing stored also
	 * counts as the same.
	 */
	protected boolean isMobileSame() {
		if (sharedPreferences.getString("mobile", "").equals(mobileEdt.getText().toString())) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isMobileValid() {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		// Long.parseLong drops leading zeros, so "0987654321" becomes 987654321, and it throws
		// NumberFormatException on any non-digit character. libphonenumber's isValidNumber then
		// checks the national number against countryCode.
		Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber().setCountryCode(countryCode).setNationalNumber(Long.parseLong(mobileEdt.getText().toString()));
		if (phoneUtil.isValidNumber(phoneNumber)) {
			return true;
		}
		return false;
	}
}

/*
 * Shows the user's stored profile from the default shared preferences and lets them edit date of
 * birth, income, occupation and city. onCreateView inflates the layout and caches the views.
 * onActivityCreated then waits half a second before filling those views from preferences, setting
 * the spinner adapters and selections, and wiring the update button and the date field. Pressing
 * update passes each edited field to sendToServer, which saves it locally and posts it when the
 * stored network flag is set. Gender can be picked only while no gender is stored.
 */
package com.belnotix.ninja;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

public class ProfileFragment extends Fragment{

	View rootView; 
	TextView nameTv, mobileTv, emailTv, dobEdt;
	Spinner occupationSpinner, citySpinner, incomeSpinner;
	RadioButton male, female;

	/**
	 * Stored occupation and income values are matched against these strings by exact text in
	 * getPosition, so changing an entry stops older saved values from being reselected.
	 */
	String[] occupations = {"Select One", "Student", "Employed", "Unemployed", "Homemaker", "Retired", "Self Employed"};
	String[] incomes = {"Nil", "Less than 3 Lac PA", "Less than 6 Lac PA", "More than 6 Lac PA"};

	private Button updateBtn;
	private SharedPreferences sharedPreferences;  
	private SimpleDateFormat dateFormatter;
	
	private Tracker mTracker;
	
	@Override
	public void onResume() {
		// Each resume reports a "Profile" screen view through the application's default tracker.
		mTracker = ((CashNinjaApp)getActivity().getApplication()).getDefaultTracker();
		mTracker.setScreenName("Profile");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		super.onResume();
	}
	
	@Override  public void onActivityCreated (Bundle savedInstanceState) {
			// The Handler is created on the thread running this callback, so run executes on the
			// UI thread about 500 ms later and uses the views cached in onCreateView.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The user may have left the screen before the delay ended
					if (!isAdded()) return;
					nameTv.setText(sharedPreferences.getString("username", ""));
					mobileTv.setText(sharedPreferences.getString("mobile", ""));
					emailTv.setText(sharedPreferences.getString("email", ""));
					dobEdt.setText(sharedPreferences.getString("dob", ""));
					updateBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Each field goes out as its own request. The date of birth is
								// sent as the displayed text, such as "March 05, 1990", or as an
								// empty string if none was set.
								sendToServer("dob", dobEdt.getText().toString());
								sendToServer("income", incomeSpinner.getSelectedItem().toString());
								sendToServer("occupation", occupationSpinner.getSelectedItem().toString());
								// The first city entry counts as no choice, which matches the
								// index 0 that getPosition returns for an unknown stored city.
								if(citySpinner.getSelectedItemPosition()!=0){
									sendToServer("city", citySpinner.getSelectedItem().toString());
								}
								
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// With no stored gender, male is preselected and both buttons are unlocked.
					// Otherwise the stored value is shown and both stay locked.
					if(sharedPreferences.getString("gender", "").equals("")){
						male.setChecked(true);
						male.setEnabled(true);
						female.setEnabled(true);
					} else {
						male.setChecked(sharedPreferences.getString("gender", "").equalsIgnoreCase("Male"));
						female.setChecked(sharedPreferences.getString("gender", "").equalsIgnoreCase("Female"));
						male.setEnabled(false);
						female.setEnabled(false);
					}
					dobEdt.setOnClickListener(new View.OnClickListener() {
						private long minTimeInMilliseconds;
						private long maxTimeInMilliseconds;
						Calendar myCalendar = Calendar.getInstance();
						private DatePickerDialog datePicker;
						@Override
						public void onClick(View v) {
							// The picker opens only while the field is empty, so once a date is
							// shown, later taps do nothing here.
							if(dobEdt.getText().toString().equals("")){
								Date date=new Date();
								int dd=new Date().getDate();
								int today=date.getDate();
								// After clear, these reads return the calendar's cleared default
								// fields rather than today's date, and the dialog opens on those
								// values.
								myCalendar.clear();
								int year = myCalendar.get(Calendar.YEAR);
								int month = myCalendar.get(Calendar.MONTH);
								int day = myCalendar.get(Calendar.DAY_OF_MONTH);

								myCalendar.set(Calendar.YEAR, 1941);
								myCalendar.set(Calendar.MONTH, Calendar.JANUARY);
								myCalendar.set(Calendar.DAY_OF_MONTH, 1);
								// The lower bound of the picker is the start of 1941.
								minTimeInMilliseconds=myCalendar.getTime().getTime();
								myCalendar.clear();
								// A fresh instance holds the current time, so the upper bound
								// becomes 31 December of the year 18 years back. For a current
								// year Y, the latest selectable birth date is 31 December of Y-18.
								myCalendar=Calendar.getInstance();
								myCalendar.set(Calendar.YEAR, myCalendar.get(Calendar.YEAR)-18);
								myCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
								myCalendar.set(Calendar.DAY_OF_MONTH, 31);
								maxTimeInMilliseconds=myCalendar.getTime().getTime();
								DatePickerDialog dpd = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
										
								try {
								    // The dialog's inner picker is read through its private field.
								    // If the field is missing or inaccessible, the exception is
								    // caught and the dialog is never shown, because show comes
								    // after this lookup.
								    Field f = dpd.getClass().getDeclaredField("mDatePicker");
									f.setAccessible(true);
									DatePicker datePicker = (DatePicker) f.get(dpd);
									// This inner catch lets the dialog still open if one of the
									// picker setters throws.
									try {
										datePicker.setMinDate(minTimeInMilliseconds);
										datePicker.setMaxDate(maxTimeInMilliseconds);
										datePicker.setCalendarViewShown(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
									dpd.show();
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}  catch (IllegalArgumentException e) {
									e.printStackTrace();
								}
							}
						}
						
						String monthString, dayString, yearString;

						private DatePickerDialog.OnDateSetListener datePickerListener=new DatePickerDialog.OnDateSetListener() {
							// when dialog box is closed, below method will be called.
		                       @Override
		                       public void onDateSet(DatePicker view, int selectedYear,
		                               int selectedMonth, int selectedDay) {
									// The calendar is updated, but the displayed text is built
									// straight from the selected values.
									myCalendar.set(Calendar.YEAR, selectedYear);
									myCalendar.set(Calendar.MONTH, selectedMonth);
									myCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);

		                            // The picker's month is zero-based, so 1 is added. For
		                            // example, selectedMonth 2 reaches case 3 and gives "March".
		                            switch (selectedMonth + 1) {
										case 1:
											monthString = "January";
											break;
		
										case 2:
											monthString = "February";
											break;
		
										case 3:
											monthString = "March";
											break;
		
										case 4:
											monthString = "April";
											break;
		
										case 5:
											monthString = "May";
											break;
		
										case 6:
											monthString = "June";
											break;
		
										case 7:
											monthString = "July";
											break;
		
										case 8:
											monthString = "August";
											break;
		
										case 9:
											monthString = "September";
											break;
		
										case 10:
											monthString = "October";
											break;
		
										case 11:
											monthString = "November";
											break;
		
										case 12:
											monthString = "December";
											break;
		
									}
		                           
		                            // A single-digit day is padded, so 5 becomes "05".
		                            if (selectedDay < 10) {
										dayString = "0" + String.valueOf(selectedDay);
									} else {
										dayString = String.valueOf(selectedDay);
									}
		                            // For year 1990, month index 2 and day 5, this shows "March
		                            // 05, 1990".
		                            dobEdt.setText(monthString + " " + dayString + ", " + selectedYear);
		                            yearString = String.valueOf(selectedYear);
		                            // Removes any error marker left on the field.
		                            dobEdt.setError(null);
		                       }
		                   };
					});
					male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {

						}
					});
					male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {

						}
					});
					incomeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
					
					// The city adapter is set before setSelection runs further down, so the
					// selected index refers to these entries.
					citySpinner.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.spinner_text_view, getResources().getStringArray(R.array.cities)));
					
					occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					occupationSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.spinner_text_view, occupations));
					incomeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.spinner_text_view, incomes));				
					// Each stored value is looked up by exact text. A missing or unknown value
					// selects the first entry.
					citySpinner.setSelection(getPosition(sharedPreferences.getString("city", ""), getResources().getStringArray(R.array.cities)));
					occupationSpinner.setSelection(getPosition(sharedPreferences.getString("occupation", ""), occupations));
					incomeSpinner.setSelection(getPosition(sharedPreferences.getString("income", ""), incomes));
				}
			}, 500L);

			super.onActivityCreated(savedInstanceState);

	}
	/**
	 * Linear search that returns the index of the first exact, case-sensitive match and 0 when
	 * nothing matches, including a null key. For example, "Retired" in occupations gives 5.
	 */
	protected int getPosition(String key, String[] candidates) {
		for(int j=0; j<candidates.length; j++) {
			if(candidates[j].equals(key)){
				return j;
			} 
		}
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The preferences and views cached here are used later by the delayed task in
		// onActivityCreated.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		nameTv = (TextView) rootView.findViewById(R.id.settings_uname);
		mobileTv = (TextView) rootView.findViewById(R.id.settings_mobileno);
		emailTv = (TextView) rootView.findViewById(R.id.settings_email);
		dobEdt = (TextView) rootView.findViewById(R.id.settings_dob);
		occupationSpinner = (Spinner) rootView.findViewById(R.id.settings_occ);
		citySpinner = (Spinner) rootView.findViewById(R.id.settings_city);
		incomeSpinner = (Spinner) rootView.findViewById(R.id.settings_inc);
		male = (RadioButton) rootView.findViewById(R.id.radio_male);
		female = (RadioButton) rootView.findViewById(R.id.radio_female);
		// Both radio buttons stay disabled until the delayed task decides from the stored gender
		// whether they can be changed.
		male.setEnabled(false);
		female.setEnabled(false);
		updateBtn = (Button) rootView.findViewById(R.id.update_btn);
		return rootView;
	}

	/**
	 * Stores one profile field locally and, if the network flag allows, sends it to the backend as
	 * an id, mobile, type and value post.
	 */
	public void sendToServer(final String type, final String value) {
		// commit writes synchronously and runs before the network check, so the local copy changes
		// even when the offline toast appears.
		sharedPreferences.edit().putString(type, value).commit();
		// Connectivity is taken from a stored flag that defaults to false, not from a live check.
		if(sharedPreferences.getBoolean("network_state", false)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// id and mobile come from preferences and are empty strings when they were never
			// saved.
			params.put("id", sharedPreferences.getString("id", ""));
			params.put("mobile", sharedPreferences.getString("mobile", ""));
			params.put("type", type);
			params.put("value", value);
			// AuthUtils supplies the authenticated client and adds extra auth parameters. Both
			// response callbacks are empty, so the outcome is never shown to the user.
			new AuthUtils(getActivity()).getAuthHeaderClient(client).post("https://www.app-backend.example/appv1/update_profile.php", new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  byte[] responseBody) {

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
									  byte[] responseBody, Throwable error) {

				}
			});
		} else {
			// Runs once per call, so a single update press can show up to four toasts.
			new ToastUtils(getActivity()).showNoInternetToast();
		}
	}
}

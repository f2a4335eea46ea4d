/*
 * Shows one app-install offer built from the launching intent's extras, then loads its retention
 * progress from the server 500 ms later. loadOffer draws one progress row per step, or shows a
 * not-eligible popup and finishes. When the offer's package is not installed, the install button
 * records the click on the server and loads the offer link in the WebView. The WebView's client
 * follows redirects and opens the last page in an external viewer. The header balance follows
 * "wallet" broadcasts through walletReceiver, which onCreate registers and onDestroy unregisters.
 */
package com.belnotix.ninja;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.swipebackutils.SwipeBackActivity;
import com.belnotix.ninja.swipebackutils.SwipeBackLayout;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.PackageManagerUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRetentionActivity extends SwipeBackActivity {

	TextView walletText;
	ImageLoader imgLoader;
	private ImageView thumbnail;

	LinearLayout installBtn;
	private TextView titleTV;
	private TextView taglineTV;
	private TextView descriptionTV;
	private TextView btnAmount;
	private TextView valueTV;
	LinearLayout stepsLayout;

	ScrollView appRetainMain;

	MaterialishProgressWheel progressBar;

	private SharedPreferences sharedPreferences;
	private RelativeLayout walletLayout;

	/**
	 * Holds one inflated row per entry of the server's "response" array. It is reallocated on each
	 * loadOffer.
	 */
	View[] progressViews;

	ImageView homeMenuIcon;

	TextView actionbarTitle;

	private WebView mWebView;
	/**
	 * Shared by the WebViewClient callbacks to tell a redirect hop apart from the final page.
	 */
	protected boolean redirect;
	/**
	 * Becomes true only in onPageFinished when no redirect is pending. shouldOverrideUrlLoading
	 * and onPageStarted reset it to false.
	 */
	protected boolean loadingFinished;

	private ImageView installedIcon;
	private Tracker mTracker;
	/**
	 * Created in the install click handler before the first WebView load, so onPageFinished can
	 * dismiss it.
	 */
	ProgressDialog dialog;

	private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// getting the new balance from the intent
				Bundle bundle = intent.getExtras();
				// A missing "wallet_balance" extra shows 0.0. An intent with no extras throws, and
				// the catch only prints it.
				walletText.setText(sharedPreferences.getString("amount_type",
						"")
						+ String.valueOf(bundle.getFloat("wallet_balance")));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	@Override
	protected void onResume() {
		mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
		mTracker.setScreenName("App Retention");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call at the start of onCreate.
		unregisterReceiver(walletReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		registerReceiver(walletReceiver, new IntentFilter("wallet"));
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_app_retention);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

		try {
			// The catch covers a null action bar.
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}

		imgLoader = ImageLoader.getInstance();

		stepsLayout = (LinearLayout) findViewById(R.id.download_offer_steps);

		thumbnail = (ImageView) findViewById(R.id.offer_single_icon);

		titleTV = (TextView) findViewById(R.id.offer_single_title);

		taglineTV = (TextView) findViewById(R.id.offer_single_cation);

		valueTV = (TextView) findViewById(R.id.offer_single_text);

		btnAmount = (TextView) findViewById(R.id.btn_amount);
		descriptionTV = (TextView) findViewById(R.id.act_offer_desc);

		actionbarTitle = (TextView) findViewById(R.id.actionbar_text);

		installBtn = (LinearLayout) findViewById(R.id.install_btn);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);

		mWebView = (WebView) findViewById(R.id.web_view);

		walletText = (TextView) findViewById(R.id.wallet_balance);

		homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);

		appRetainMain = (ScrollView) findViewById(R.id.retain_main);

		installedIcon = (ImageView) findViewById(R.id.installed_icon);
		
		
		titleTV.setText(getIntent().getExtras().getString("title"));
		taglineTV.setText(getIntent().getExtras().getString("subtext"));
		// The description extra is HTML and is rendered as styled text.
		descriptionTV.setText(Html.fromHtml(getIntent().getExtras().getString("desc")));
		imgLoader.displayImage(getIntent().getExtras().getString("image"), thumbnail);
		((TextView) findViewById(R.id.off_count)).setText(getIntent().getExtras().getString("off_count"));
		((TextView) findViewById(R.id.off_success_rate)).setText(getIntent().getExtras().getString("off_success_rate"));
		
		// Follows the redirect chain inside the WebView and opens the final URL externally
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// A new URL requested before the current page finished is treated as a redirect
				// hop.
				if (!loadingFinished) {
					redirect = true;
				}

				loadingFinished = false;

				// The client loads the URL itself and returns true, so the WebView does not hand
				// the hop to another app.
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				loadingFinished = false;

			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// Example, assuming the callbacks arrive in this order: link A redirects to B.
				// onPageStarted(A) clears loadingFinished. shouldOverride(B) sets redirect.
				// onPageFinished(A) sees redirect and only clears it. onPageFinished(B) then sets
				// loadingFinished and opens B.
				if (!redirect) {
					loadingFinished = true;
				}

				if (loadingFinished && !redirect) {
					try {
						// Stops loading, closes the dialog, opens the final URL with ACTION_VIEW
						// and finishes. Any exception here, such as having no activity to handle
						// the URL, is printed and the screen stays open.
						view.stopLoading();
						dialog.dismiss();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					redirect = false;
				}

			}
		});

		// The click listener is attached only when the package in "extra_val" is not installed.
		// Otherwise tapping the button does nothing.
		if (!(new PackageManagerUtils(AppRetentionActivity.this).isAppInstalled(getIntent().getExtras().getString("extra_val")))) {

			installBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					dialog = new ProgressDialog(
							new ContextThemeWrapper(AppRetentionActivity.this, android.R.style.Theme_Holo_Light_Dialog));
			        dialog.setTitle("Loading...");
					dialog.setMessage("Please wait");
					dialog.show();
					mWebView.loadUrl(getIntent().getExtras().getString("link"));
					// commit writes the flag synchronously before the request starts.
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("to_show_popup", false).commit();
					
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("id", sharedPreferences.getString("id", ""));
					params.put("mobile", sharedPreferences.getString("mobile",""));
					// getInt returns 0 when "off_id" is absent.
					params.put("off_id", getIntent().getExtras().getInt("off_id"));
					params.put("package", getIntent().getExtras().getString("extra_val"));
					
					new AuthUtils(AppRetentionActivity.this).getAuthHeaderClient(client).post("https://www.rewards-service.example/appv1/app_click.php", new AuthUtils(AppRetentionActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
						
						// The click report's success body is ignored; only failures give feedback.
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
						}
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							if (statusCode == 401) new AuthUtils(AppRetentionActivity.this).on401Error();
							else new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
						}
					});
				}
			});
		}
		
		// Shows the offer value as a float, 0.0 when the extra is missing.
		valueTV.setText(sharedPreferences.getString("amount_type","")+getIntent().getExtras().getFloat("value"));
		progressBar = (MaterialishProgressWheel) findViewById(R.id.retain_progressbar);
		// The server request and the wallet and home listeners are set up only after this 500 ms
		// main-thread delay. Until then, taps on the header or menu icon do nothing.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				loadOffer();
				actionbarTitle.setText("Offers");
				walletText.setText(sharedPreferences.getString("amount_type",
						"")
						+ Float.parseFloat(sharedPreferences.getString(
								"balance", "0.00")));
				walletLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(AppRetentionActivity.this,
								BalanceActivity.class));
						overridePendingTransition(R.anim.pull_in_top, 0);
					}
				});
				homeMenuIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
						overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
					}
				});
			}
		}, 500L);

	}

	/**
	 * Posts off_id, id, package and mobile to the server. Nothing happens unless success is 1.
	 * fire == 1 shows the installed icon. status == 0 shows a not-eligible popup and finishes. Any
	 * other status sets the reward label and builds one progress row per retention step.
	 */
	protected void loadOffer() {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("off_id", getIntent().getExtras().getInt("off_id"));
		params.put("id", sharedPreferences.getString("id", ""));
		params.put("package", getIntent().getExtras().getString("extra_val"));
		params.put("mobile",sharedPreferences.getString("mobile", ""));
		new AuthUtils(AppRetentionActivity.this).getAuthHeaderClient(client).post("https://www.rewards-service.example/appv1/app_retainv1.php", new AuthUtils(AppRetentionActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(final int statusCode, Header[] headers,
					byte[] responseBody) {
               	
				String response = null;
				try {
					
					response = new ResponseHelper(AppRetentionActivity.this).getJSON(new String(responseBody,"UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// If decoding failed, response stays null and the screen keeps its progress wheel.
				if(response != null){
					
					try {
						JSONObject offObj = new JSONObject(response);
						if(offObj.getInt("success") == 1){
							if(offObj.getInt("fire") == 1){
			                	installedIcon.setVisibility(View.VISIBLE);
			                }
							if(offObj.getInt("status") == 0){
								String countryCode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("country_code", "");
								boolean isIndian = countryCode.equals("91");
								startActivity(new Intent(AppRetentionActivity.this,
										PopUpActivity.class).putExtra("text", "Hello! You have already installed this app and hence you are not eligible to claim this offer. Please check other offers.")
										.putExtra("icon", (isIndian? R.drawable.dialy_credits : R.drawable.dialy_credits2)));
								finish();
							}else{
								// Only a country_code exactly equal to "91" uses the sub-unit
								// form. Example: credit 0.25 gives Math.round(25.0) % 100 = 25, shown
								// as "25p"; 1.5 shows the prefix and "1.5".
								if(sharedPreferences.getString("country_code", "").equals("91")){
				                	if(offObj.getDouble("credit") >= 1){
				                		btnAmount.setText(sharedPreferences.getString("amount_type","")+offObj.getString("credit"));
				                	}else{
				                		btnAmount.setText(Math.round(offObj.getDouble("credit")*100)%100+ "p");
				                	}
				                }else{
				                	btnAmount.setText(sharedPreferences.getString("amount_type","")+offObj.getString("credit"));
				                }
								// Each entry needs "text", "days" and "complete". A missing key
								// throws JSONException and shows the toast.
								JSONArray jsonArray = offObj.getJSONArray("response");
								
								// Rows are appended to stepsLayout without clearing it first.
								progressViews = new View[jsonArray.length()];
								for(int i=0; i<jsonArray.length(); i++){
									JSONObject dayObj = jsonArray.getJSONObject(i);
									progressViews[i] = getLayoutInflater().inflate(R.layout.item_retention_view, null, false);
									ProgressBar progressBar = (ProgressBar) progressViews[i].findViewById(R.id.retain_view_progress);
									((TextView) progressViews[i].findViewById(R.id.progress_text)).setText(dayObj.getString("text"));
									progressBar.setMax(dayObj.getInt("days"));
									// Progress is capped at the step's day count. For example,
									// days 3 and complete 5 give 3, while days 7 and complete 2
									// give 2.
									if(dayObj.getInt("days") < dayObj.getInt("complete")){
										progressBar.setProgress(dayObj.getInt("days"));
									}else{
										progressBar.setProgress(dayObj.getInt("complete"));
									}
									addViewToLayout(progressViews[i], stepsLayout);
									// These run inside the loop, so an empty "response" array
									// leaves the content hidden and the progress wheel spinning.
									appRetainMain.setVisibility(View.VISIBLE);
									AppRetentionActivity.this.progressBar.setVisibility(View.GONE);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Malformed JSON shows the no-internet toast and leaves the screen as it
						// was.
						new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (statusCode == 401) new AuthUtils(AppRetentionActivity.this).on401Error();
				else new ToastUtils(AppRetentionActivity.this).showNoInternetToast();
			}
		});
		}

	/**
	 * Adds the row with wrap_content width and height, so rows keep their own size inside the
	 * steps layout.
	 */
	private void addViewToLayout(View view, LinearLayout layout) {
		LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		layout.addView(view, parmas);
	}
}

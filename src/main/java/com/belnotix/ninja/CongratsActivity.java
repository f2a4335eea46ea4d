/*
 * Shows a reward confirmation screen built from five string extras: description, title, value,
 * text and image URL. It offers three actions: open the redeem screen, rate the app, or share a
 * referral link. The system back key and the back image both finish with the same slide-out
 * animation. Every resume reports a "Congrats" screen view to the application's tracker. onCreate
 * builds the referral link once from the stored "id", and the share action reuses it.
 */
package com.belnotix.ninja;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnotix.ninja.swipebackutils.SwipeBackActivity;
import com.belnotix.ninja.swipebackutils.SwipeBackLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import de.quist.app.errorreporter.ExceptionReporter;

public class CongratsActivity extends SwipeBackActivity implements
		View.OnClickListener {

	private String congratsDesc, congratsValue, congratsImage,
			congratsTitle, congratsText;

	private Button shareLinkButton, rateButton;
	TextView addedAmount;
	ImageLoader imgLoader;
	TextView congratsTextTV;
	ImageView congratsImg;
	Button rechargeButton;
	TextView descTV, congratsValueTV;
	private String referLink;
	private SharedPreferences sharedPreferences;
	private ImageView homeImage;
	private TextView actionbarTitle;

	/**
	 * Finishing here rather than calling super lets the custom slide animation be applied to the
	 * exit.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}
	private Tracker mTracker;
	@Override
	protected void onResume() {
		// The cast requires the application class to be CashNinjaApp. The tracker is fetched again
		// on each resume before the hit is sent.
		mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
		mTracker.setScreenName("Congrats");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	private ExceptionReporter reporter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exception reporter is registered first, before the theme and layout are applied.
		reporter = ExceptionReporter.register(this);
		setTheme(R.style.Theme1);
		setContentView(R.layout.activity_congrats);
		// Swipe back from the left edge.
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

		// getExtras() must be non-null. "congrats_value" in particular must be present, because
		// its text is compared below; the other extras may be absent and simply set null text.
		congratsDesc = getIntent().getExtras().getString("congrats_desc");
		congratsTitle = getIntent().getExtras().getString("congrats_title");
		congratsValue = getIntent().getExtras().getString("congrats_value");
		congratsText = getIntent().getExtras().getString("congrats_text");
		congratsImage = getIntent().getExtras().getString("congrats_image");
		// Set up action bar.
		actionbarTitle = (TextView) findViewById(R.id.act_actionbar_text);
		// Finding Views.
		descTV = (TextView) findViewById(R.id.congrats_desc);
		descTV.setText(congratsDesc);
		actionbarTitle.setText(congratsTitle);

		imgLoader = ImageLoader.getInstance();
		// Back Button
		homeImage = (ImageView) findViewById(R.id.act_actionbar_Back);
		homeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.pull_in_left,
						R.anim.push_out_right);
			}
		});

		rechargeButton = (Button) findViewById(R.id.congrats_recharge_btn);
		// Finding Views.
		rateButton = (Button) findViewById(R.id.congrats_rate_btn);
		shareLinkButton = (Button) findViewById(R.id.congrats_share_btn);

		addedAmount = (TextView) findViewById(R.id.congrats_text);
		congratsImg = (ImageView) findViewById(R.id.congrats_pic);
		// Spaces are stripped before the comparison, so "$ 0" becomes "$0" and is shown as "6pts",
		// while a value like "$5" is shown unchanged.
		if (congratsValue.replace(" ", "").equals("$0"))
			congratsValue = "6pts";
		addedAmount.setText(congratsValue);
		congratsTextTV = (TextView) findViewById(R.id.added_text);
		congratsTextTV.setText(congratsText);
		// The image is fetched from the URL extra and set on the view by the shared ImageLoader
		// instance.
		imgLoader.displayImage(congratsImage, congratsImg);

		rechargeButton.setOnClickListener(this);
		rateButton.setOnClickListener(this);
		shareLinkButton.setOnClickListener(this);

		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// With no stored "id", the default empty string leaves the link ending at the "CN" prefix.
		this.referLink = "http://www.rewards-app.example/i/CN"
				+ this.sharedPreferences.getString("id", "");

		// Hide the action bar.
		try {
			// getActionBar() can return null under some themes, so hiding it is wrapped and any
			// exception is only printed.
			getActionBar().hide();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the three buttons registered in onCreate use this listener, so each case matches
		// one of their ids.
		switch (v.getId()) {
		case R.id.congrats_recharge_btn:
			startActivity(new Intent(CongratsActivity.this, RedeemActivity.class));
			break;

		case R.id.congrats_rate_btn:
			// Open the Play Store app if present, otherwise the web page.
			final Uri uri = Uri.parse("market://details?id=" + getPackageName());
			final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			PackageManager manager = getPackageManager();
			// This lists every installed activity that can open the market: URI.
			List<ResolveInfo> infos = manager.queryIntentActivities(
					rateAppIntent, 0);
			boolean found = false;
			for (ResolveInfo info : infos) {

				// Only the Play Store package is picked. Setting its component explicitly opens it
				// directly, with no app chooser. The new-task flags start it in its own task.
				if (info.activityInfo.applicationInfo.packageName
						.equals("com.android.vending")) {
					found = true;
					final ActivityInfo activity = info.activityInfo;
					final ComponentName name = new ComponentName(
							activity.applicationInfo.packageName, activity.name);

					rateAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					rateAppIntent.setComponent(name);
					startActivity(rateAppIntent);
					break;
				}

			}
			// If no Play Store activity handled the URI, the same listing is opened as a web page
			// instead.
			if (!found) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ getPackageName())));
			}
			break;

		case R.id.congrats_share_btn:
			// Sharing Referral link...
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The shared text is the stored "invite_text", a space, then the referral link. When
			// no invite text is stored, the message starts with a lone space.
			shareIntent.putExtra(Intent.EXTRA_TEXT, this.sharedPreferences
					.getString("invite_text", "")
					+ " "
					+ this.referLink);
			startActivity(shareIntent);
			break;
		}
	}
}

/*
 * Shows a static FAQ page as HTML in a WebView, choosing one of two built-in variants by the
 * stored "country_code" preference. onCreateView inflates the layout and looks up the scroll
 * container, the progress wheel and the WebView. onActivityCreated then waits half a second on the
 * main thread before loading the chosen HTML, showing the content and hiding the wheel. The
 * lifecycle calls onCreateView before onActivityCreated, so the views are in place before the
 * delayed task reads them. onResume reports a screen view to analytics each time the fragment
 * resumes.
 */
package com.belnotix.ninja;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FAQFragment extends Fragment {

	/**
	 * Root of the inflated layout, kept so the child views can be looked up in it.
	 */
	private View rootView;
	/**
	 * Scroll container for the FAQ; the delayed task makes it visible once the HTML load has been
	 * started.
	 */
	ScrollView faqMain;
	/**
	 * Set to GONE in the same step that makes faqMain visible.
	 */
	MaterialishProgressWheel progressBar;
	/**
	 * Assigned in onCreateView, but the delayed task reads preferences through a local variable of
	 * the same name rather than through this field.
	 */
	private SharedPreferences sharedPreferences;
	private Tracker mTracker;

	/**
	 * The tracker is fetched from the application on each resume. The screen name is set on it
	 * before the hit is built, so the hit carries that name.
	 */
	@Override
	public void onResume() {
		// getActivity() returns the host here because onResume only runs while the fragment is
		// attached.
		mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
		mTracker.setScreenName("FAQ");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_faq, container, false);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		faqMain = (ScrollView) rootView.findViewById(R.id.faq_main);
		progressBar = (MaterialishProgressWheel) rootView.findViewById(R.id.faq_progressbar);
		faqContent = (WebView) rootView.findViewById(R.id.faq_content);
		return rootView;
	}

	/**
	 * Declared below onCreateView but, like the other views, assigned there, so it is set before
	 * the delayed task uses it.
	 */
	WebView faqContent;

	/**
	 * Runs after onCreateView, so all three view fields are filled when the task below is posted.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Handler is created on the main thread here, so the task runs on that thread after
		// about 500 ms, where changing the views is allowed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The user may have left the screen before the delay ended
				if (!isAdded()) return;
				// Indian users get the variant with local redeem options
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				// A substring test: "91" and "+91" both pick the first variant. An empty or
				// missing value, or a code such as "1", falls through to rowHtmlString.
				if (sharedPreferences.getString("country_code", "").contains("91")) {
					// The HTML goes in as a string with the utf-8 encoding, so characters such as
					// the curly apostrophes in the text render as written. The base and history
					// URLs are null because the markup uses only mailto links and needs no
					// relative paths or back navigation.
					faqContent.loadDataWithBaseURL(null, indianHtmlString, "text/html", "utf-8", null);
				} else {
					faqContent.loadDataWithBaseURL(null, rowHtmlString, "text/html", "utf-8", null);
				}
				// The visibility switch happens only after the load has been started, in the same
				// main-thread step, so the wheel stays on screen until then.
				faqMain.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}, 500);
	}

	/**
	 * Markup of the variant used when the country check matches. It is an ordered list whose items
	 * are the questions, each followed by a nested unordered list holding the answer, with inline
	 * 15px horizontal padding and br tags for spacing. Its redeem answer lists mobile recharge and
	 * local cash options, and its multi-device question speaks of the same account rather than a
	 * social sign-in. A few paragraphs with mailto support links sit directly inside the list
	 * between items. The two variants repeat most answers word for word, so a change to a shared
	 * question must be made in both.
	 */
	protected String indianHtmlString = "<ol style=\"padding: 0 15px;\"> <li>What is CashNinja?</li> <ul style=\"padding: 0 15px;\"> <li>CashNinja is an easy-to-use app that helps you earn free cash rewards for downloading fun apps/games, watching videos and completing simple tasks.</li> </ul><br> <li>How does CashNinja work?</li> <ul style=\"padding: 0 15px;\"> <li>Download CashNinja app from Google Play store onto your mobile device</li> <li>Open CashNinja app and Register.</li> <li>You can now download, install and play our free sponsored apps and games, watch videos to earn credits.</li> <li>Redeem credits for Free Mobile Recharge, Paytm Cash, Amazon credits..</li> </ul><br> <li>What should I do after downloading the offer apps?</li> <ul style=\"padding: 0 15px;\"> <li>In order to increase your chances to get the reward you must use the game/app for atleast 10-15 mins per day for 3 days. Always follow the details mentioned in the offers section. Failing to do so will bring down your chance of getting the credits.</li> </ul><br> <li>Can anybody use CashNinja app?</li> <ul style=\"padding: 0 15px;\"> <li>System requirements for using CashNinja app : Android OS 4.0 or higher.</li> </ul> <br><li>Can I earn credits on different devices using the same account?</li> <ul style=\"padding: 0 15px;\"> <li>Yes, make sure to sign in with the same account on the devices you use. However you are limited to 2 devices signed in with the same account at any given time. If we notice any fraudulent activity with your device your account will be banned. Also each device cannot have more than 2 accounts.</li> </ul><br> <li>I downloaded an app but  I didn’t get my credits!</li> <p>Here are Few different reasons for this:</p> <ul style=\"padding: 0 15px;\"> <li>You didn’t download the app  through CashNinja app.</li> <li>You didn’t spend enough time using the app after downloading it. Some offers require users to spend some time using the app.</li> <li>You have downloaded the app previously. You will not be rewarded again for reinstalling the same app you have downloaded before on the same device.</li> <li>Some offers may require you to register, reach a certain level or use the app for a certain amount of time. Make sure to read the offer description carefully.</li> <li>Sometimes credit payout can be delayed due to technical issues.</li> </ul> <br><p>If you still need help, feel free to send us an email with your registered mobile number at <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a></p> <li>Some of the apps I downloaded cannot run on my device! How do I get my credits?</li> <ul style=\"padding: 0 15px;\"> <li>We are very sorry you are having difficulty! Some apps might not be compatible with all devices. If the app cannot run on your device, unfortunately you will not get the credits.</li> </ul><br> <li>How to redeem CashNinja credits?</li> <ul style=\"padding: 0 15px;\"> <li>Once you have enough credits, you can go to “Redeem” section in the Menu and choose the option you want to exchange your credits for. For security reasons, it can take up to 48 hours to process your redemption.</li> </ul><br> <li>How to invite friends in order to earn free credits?</li> <ul style=\"padding: 0 15px;\"> <li>- Share your referral link with your friends via Facebook/Twitter/Email/SMS. Your friends need to download the CashNinja app from your referral link. Make sure your friends sign in.Once the invitation process is completed, you will receive credits for each friend you invited. Please note all the installations must be first time, if your friend has previously installed CashNinja and tries to install it again, you will not be eligible for referral credits.</li> </ul><br> <li>I shared CashNinja app via Facebook/Twitter/SMS/Email but I didn't get my credits!</li> <ul style=\"padding: 0 15px;\"> <li>- Sharing is just the first step. Your friends must register on CashNinja app and verify their mobile numbers and complete the referral process by participating in at least one offer. Once it's completed, you should receive your free credits. If you experience any issues feel free to email us on <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example.</a></li> </ul><br> <li>How to transfer my credits to a new device or if I upgrade my platform?</li> <ul style=\"padding: 0 15px;\"> <li>- Your credits will remain the same as long as you log in to your registered CashNinja account.</li> </ul> <br><li>When will you add new apps to CashNinja app? I want to earn more credits!</li> <ul style=\"padding: 0 15px;\"> <li>- We are adding new apps all the time. Follow us on Facebook to get the latest information about CashNinja offers, contests and updates.</li> </ul> <li>The page is loading very slowly.</li> <ul> <li>- We recommend using CashNinja over WiFi connection. There may be latency issues if you use it over a slower 3G or 4G connection.</li> </ul> <br><li>I saw a cool app with lots of credits but now I can't find it. Help!</li> <ul style=\"padding: 0 15px;\"> <li>- Some offers are available for a limited time, so when you see a great offer, don't wait until it's too late!</li> </ul> <p>For any other assistance feel free to email us on <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example.</a></p> </ol>";
	/**
	 * Markup for every other country code, using the same list structure as indianHtmlString. It
	 * differs in the redeem options named in the second answer, in asking about using the same
	 * social sign-in on several devices, and in the referral answer, which asks invited friends to
	 * sign in with social accounts verified by mobile number. Both strings are instance fields
	 * assigned from literals when the fragment is constructed, and onActivityCreated reads them
	 * only once the delay has passed.
	 */
	protected String rowHtmlString = "<ol style=\"padding: 0 15px;\"> <li>What is CashNinja?</li> <ul style=\"padding: 0 15px;\"> <li>CashNinja is an easy-to-use app that helps you earn free cash rewards for downloading fun apps/games, watching videos and completing simple tasks.</li> </ul><br> <li>How does CashNinja work?</li> <ul style=\"padding: 0 15px;\"> <li>Download CashNinja app from Google Play store onto your mobile device</li> <li>Open CashNinja app and Register.</li> <li>You can now download, install and play our free sponsored apps and games, watch videos to earn credits.</li> <li>Redeem credits for Amazon and PayPal cash rewards.</li> </ul><br> <li>What should I do after downloading the offer apps?</li> <ul style=\"padding: 0 15px;\"> <li>In order to increase your chances to get the reward you must use the game/app for atleast 10-15 mins per day for 3 days. Always follow the details mentioned in the offers section. Failing to do so will bring down your chance of getting the credits.</li> </ul><br> <li>Can anybody use CashNinja app?</li> <ul style=\"padding: 0 15px;\"> <li>System requirements for using CashNinja app : Android OS 4.0 or higher.</li> </ul><br> <li>Can  I earn credits on different devices using the same Google + or Facebook sign -in?</li> <ul style=\"padding: 0 15px;\"> <li>Yes, make sure to sign in with the same Google+/Facebook account on the devices you use. However you are limited to 2 devices signed in with the same Google+/Facebook account at any given time. If we notice any fraudulent activity with your device your account will be banned. Also each device cannot have more than 2 accounts.</li> </ul><br> <li>I downloaded an app but  I didn’t get my credits!</li> <p>Here are Few different reasons for this:</p> <ul style=\"padding: 0 15px;\"> <li>You didn’t download the app  through CashNinja app.</li> <li>You didn’t spend enough time using the app after downloading it. Some offers require users to spend some time using the app.</li> <li>You have downloaded the app previously. You will not be rewarded again for reinstalling the same app you have downloaded before on the same device.</li> <li>Some offers may require you to register, reach a certain level or use the app for a certain amount of time. Make sure to read the offer description carefully.</li> <li>Sometimes credit payout can be delayed due to technical issues.</li> </ul><br> <p>If you still need help, feel free to send us an email with your registered mobile number at <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a></p> <li>Some of the apps I downloaded cannot run on my device! How do I get my credits?</li> <ul style=\"padding: 0 15px;\"> <li>We are very sorry you are having difficulty! Some apps might not be compatible with all devices. If the app cannot run on your device, unfortunately you will not get the credits.</li> </ul><br> <li>How to redeem CashNinja credits?</li> <ul style=\"padding: 0 15px;\"> <li>Once you have enough credits, you can go to “Redeem” section in the Menu and choose the option you want to exchange your credits for. For security reasons, it can take up to 48 hours to process your redemption.</li> </ul><br> <li>How to invite friends in order to earn free credits?</li> <ul style=\"padding: 0 15px;\"> <li>- Share your referral link with your friends via Facebook/Twitter/Email/SMS. Your friends need to download the CashNinja app from your referral link. Make sure your friends sign in with their Facebook / Gmail accounts verified with their mobile numbers.Once the invitation process is completed, you will receive credits for each friend you invited. Please note all the installations must be first time, if your friend has previously installed CashNinja and tries to install it again, you will not be eligible for referral credits.</li> </ul><br> <li> I shared CashNinja app via Facebook/Twitter/SMS/Email but I didn't get my credits!</li> <ul style=\"padding: 0 15px;\"> <li>- Sharing is just the first step. Your friends must register on CashNinja app and verify their mobile numbers and complete the referral process by participating in at least one offer. Once it's completed, you should receive your free credits. If you experience any issues feel free to email us on <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example.</a></li> </ul><br> <li>How to transfer my credits to a new device or if I upgrade my platform?</li> <ul style=\"padding: 0 15px;\"> <li>- Your credits will remain the same as long as you log in to your registered CashNinja account.</li> </ul> <li>When will you add new apps to CashNinja app? I want to earn more credits!</li> <ul style=\"padding: 0 15px;\"> <li>- We are adding new apps all the time. Follow us on Facebook to get the latest information about CashNinja offers, contests and updates.</li> </ul><br> <li>The page is loading very slowly.</li> <ul style=\"padding: 0 15px;\"> <li>- We recommend using CashNinja over WiFi connection. There may be latency issues if you use it over a slower 3G or 4G connection.</li> </ul><br> <li>I saw a cool app with lots of credits but now I can't find it. Help!</li> <ul style=\"padding: 0 15px;\"> <li>- Some offers are available for a limited time, so when you see a great offer, don't wait until it's too late!</li> </ul> <p>For any other assistance feel free to email us on <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example.</a></p> </ol>";

}

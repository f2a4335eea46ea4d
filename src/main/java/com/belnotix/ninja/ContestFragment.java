/*
 * Shows a contest page loaded from the server half a second after the host activity is created.
 * The response's boolean flags decide which of five sections are visible: share, install, like,
 * rate and winners. Three contest entries fill fixed headings, and winner rows are appended under
 * a bold header row. Four buttons each post their task type with the stored user id to the update
 * endpoint and then act at once: install moves the parent pager to page 0, share opens
 * ReferActivity, like opens a Facebook page, and rate opens the Play Store. canLike and canRate,
 * taken from the load response, let like and rate fire only while they are true.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class ContestFragment extends Fragment {

	/**
	 * Both flags start false, so like and rate do nothing until a load succeeds. The load sets
	 * each to true when its status is 0, and the first tap clears it.
	 */
	private boolean canLike,canRate;
	View rootView;
	/**
	 * Set from the container passed to onCreateView, so the fragment must be placed directly
	 * inside a ViewPager; any other container makes the cast throw.
	 */
	ViewPager pager;
@Override
@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_contest, container, false);
		pager = (ViewPager)container;
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A "Contest" screen view is sent on every resume, not only the first.
		Tracker mTracker = ((CashNinjaApp)getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Contest");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Handler posts to the main thread, so the request and all the listener setup run
		// there 500 ms later. The whole body sits in a try with an empty catch, so any exception
		// raised while setting up is dropped without output.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try{
					AuthUtils authUtils = new AuthUtils(getActivity());
					// getAuthHeaderClient puts the auth header on the client, and setExtraAuth
					// adds auth fields to the params; both are applied to this request.
					AsyncHttpClient client = authUtils.getAuthHeaderClient(new AsyncHttpClient());
					RequestParams params = new RequestParams();
					String url = "https://www.rewards-app.example/appv1/contestv2.php";
					client.post(url, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// A 401 is handed to AuthUtils.on401Error. Every other failure shows the
						// no-internet toast. The progress bar is hidden in either case.
						if (statusCode == 401)
							new AuthUtils(rootView.getContext()).on401Error();
						else
							new ToastUtils(rootView.getContext()).showNoInternetToast();
						rootView.findViewById(R.id.contest_progressbar).setVisibility(View.GONE);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try{
							ResponseHelper responseHelper = new ResponseHelper(getActivity());
							// The body is decoded as UTF-8 and passed through
							// ResponseHelper.getJSON before it is parsed as an object.
							JSONObject jsonObject = new JSONObject(responseHelper.getJSON(new String(responseBody, "UTF-8")));
							JSONArray contest = jsonObject.getJSONArray("contest");
							JSONArray winners = jsonObject.getJSONArray("Winner");
							// A status of 0 means the action is still open. For example,
							// like_status 0 makes canLike true, and like_status 1 makes it false.
							canLike = (jsonObject.getInt("like_status")==0)?true:false;
							canRate = (jsonObject.getInt("rate_status")==0)?true:false;
							// A true "user_type" shows the note view.
							if (jsonObject.getBoolean("user_type"))
								rootView.findViewById(R.id.note).setVisibility(View.VISIBLE);
							else
								rootView.findViewById(R.id.note).setVisibility(View.GONE);
							if(jsonObject.getBoolean("share")){
								rootView.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
							}else{
								rootView.findViewById(R.id.layout1).setVisibility(View.GONE);
							}
							if(jsonObject.getBoolean("install")){
								rootView.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
							}else{
								rootView.findViewById(R.id.layout2).setVisibility(View.GONE);
							}
							if(jsonObject.getBoolean("like")){
								rootView.findViewById(R.id.layout3).setVisibility(View.VISIBLE);
							}else{
								rootView.findViewById(R.id.layout3).setVisibility(View.GONE);
							}
							// The rate section needs both the "rate" flag and a rate_status of 0;
							// either one alone leaves it hidden.
							if(jsonObject.getBoolean("rate")){
								if (canRate)
									rootView.findViewById(R.id.layout4).setVisibility(View.VISIBLE);
								else
									rootView.findViewById(R.id.layout4).setVisibility(View.GONE);
							}else{
								rootView.findViewById(R.id.layout4).setVisibility(View.GONE);
							}
							if(jsonObject.getBoolean("winner")){
								rootView.findViewById(R.id.layout5).setVisibility(View.VISIBLE);
							}else{
								rootView.findViewById(R.id.layout5).setVisibility(View.GONE);
							}
							
							
							
							((TextView) rootView.findViewById(R.id.contest_title1)).setText(contest.getJSONObject(0).getString("heading"));
							((TextView) rootView.findViewById(R.id.contest_title2)).setText(contest.getJSONObject(1).getString("heading"));
							((TextView) rootView.findViewById(R.id.contest_title3)).setText(contest.getJSONObject(2).getString("heading"));
							
							((TextView) rootView.findViewById(R.id.contest_subtitle1)).setText(contest.getJSONObject(0).getString("subheading"));
							((TextView) rootView.findViewById(R.id.contest_subtitle2)).setText(contest.getJSONObject(1).getString("subheading"));
							((TextView) rootView.findViewById(R.id.contest_subtitle3)).setText(contest.getJSONObject(2).getString("subheading"));
							
							((TextView) rootView.findViewById(R.id.contest_amount1)).setText(Html.fromHtml(contest.getJSONObject(0).getString("amount")));
							((TextView) rootView.findViewById(R.id.contest_amount2)).setText(Html.fromHtml(contest.getJSONObject(1).getString("amount")));
							((TextView) rootView.findViewById(R.id.contest_amount3)).setText(Html.fromHtml(contest.getJSONObject(2).getString("amount")));
							
							((TextView) rootView.findViewById(R.id.contest_rate_text)).setText(jsonObject.getString("rate_text"));
							
							
							// The three headings above read entries 0 to 2, so "contest" must hold
							// at least three objects. A shorter array throws into the catch, which
							// leaves the progress bar showing and the content hidden. The header
							// row reuses the winner layout with bold labels.
							View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_winner, null);
							
							((TextView) headerView.findViewById(R.id.winner_name)).setText(Html.fromHtml("<b>User Name</b>"));
							((TextView) headerView.findViewById(R.id.winner_mobile)).setText(Html.fromHtml("<b>Mobile Number</b>"));
							((TextView) headerView.findViewById(R.id.winner_amount)).setText(Html.fromHtml("<b>Amount</b>"));
							
							((LinearLayout) rootView.findViewById(R.id.winners_layout)).addView(headerView);
							
							
							// Each winner object needs "name", "phone" and "price". The rows are
							// appended after the header in array order, and an empty array leaves
							// only the header.
							for(int i=0;i<winners.length();i++){
								View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_winner, null);
								
								((TextView) view.findViewById(R.id.winner_name)).setText(winners.getJSONObject(i).getString("name"));
								((TextView) view.findViewById(R.id.winner_mobile)).setText(winners.getJSONObject(i).getString("phone"));
								((TextView) view.findViewById(R.id.winner_amount)).setText(winners.getJSONObject(i).getString("price"));
								
								((LinearLayout) rootView.findViewById(R.id.winners_layout)).addView(view);
							}
							
							
							
						// If all five section flags are false, the empty view replaces the
						// progress bar. Otherwise the root content is revealed. A missing key
						// throws before this point, and the screen then stays on the progress bar.
						if (!(jsonObject.getBoolean("share") || jsonObject.getBoolean("install") || jsonObject.getBoolean("like") || jsonObject.getBoolean("rate") || jsonObject.getBoolean("winner"))){
							rootView.findViewById(R.id.contest_progressbar).setVisibility(View.GONE);
							rootView.findViewById(R.id.contest_empty_view).setVisibility(View.VISIBLE);
						}else{
							rootView.findViewById(R.id.root).setVisibility(View.VISIBLE);
							rootView.findViewById(R.id.contest_progressbar).setVisibility(View.GONE);
						}
						}catch(Exception ex){
							ex.printStackTrace();
						}
						}
				});
					
					// Listeners are attached right after the request is sent, not in its
					// callbacks, so the buttons respond even if the load fails. Only like and rate
					// are then held back by their false flags.
					rootView.findViewById(R.id.contest_btn2).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Install
							AuthUtils authUtils = new AuthUtils(getActivity());
							AsyncHttpClient client = authUtils.getAuthHeaderClient(new AsyncHttpClient());
							RequestParams params = new RequestParams();
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
							// With no stored "id", an empty string is sent.
							params.put("id",sharedPreferences.getString("id", ""));
							params.put("type","install");
							String url = "https://www.rewards-app.example/appv1/contest_updatev1.php";
							client.post(url, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								

							}

						});
							
							// The page switch does not wait for the request, and the request's
							// result is ignored.
							pager.setCurrentItem(0);
							
						}
					});	
					
					rootView.findViewById(R.id.contest_btn1).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Share
							AuthUtils authUtils = new AuthUtils(getActivity());
							AsyncHttpClient client = authUtils.getAuthHeaderClient(new AsyncHttpClient());
							RequestParams params = new RequestParams();
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
							params.put("id",sharedPreferences.getString("id", ""));
							params.put("type","share");
							String url = "https://www.rewards-app.example/appv1/contest_updatev1.php";
							client.post(url, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								
							}

						});
							// ReferActivity opens at once. Both handlers are empty, so the share
							// report's result has no effect.
							startActivity(new Intent(getActivity(), ReferActivity.class));
						}
					});
					
					
					rootView.findViewById(R.id.contest_btn3).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Like
							if (canLike){
								// The flag is cleared before posting, so repeat taps do nothing.
								// The handlers are empty, so a failed request does not restore it;
								// only a new load can.
								canLike = false;
							AuthUtils authUtils = new AuthUtils(getActivity());
							AsyncHttpClient client = authUtils.getAuthHeaderClient(new AsyncHttpClient());
							RequestParams params = new RequestParams();
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
							params.put("id",sharedPreferences.getString("id", ""));
							params.put("type","like");
							String url = "https://www.rewards-app.example/appv1/contest_updatev1.php";
							client.post(url, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								
							}

						});
							Intent facebookIntent ;
				            try {
				    	        getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
				    	        facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+"100000000000000"));
				    	        
				    	    } catch (Exception e) {
				    	         facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/100000000000000"));
				    	    }
							startActivity(facebookIntent);
							
							}
						}
					});
					
					rootView.findViewById(R.id.contest_btn4).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Rate
							if (canRate){
								// This uses the same once-only guard as like: canRate is cleared
								// before the post.
								canRate = false;
							AuthUtils authUtils = new AuthUtils(getActivity());
							AsyncHttpClient client = authUtils.getAuthHeaderClient(new AsyncHttpClient());
							RequestParams params = new RequestParams();
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
							params.put("id",sharedPreferences.getString("id", ""));
							params.put("type","rate");
							String url = "https://www.rewards-app.example/appv1/contest_updatev1.php";
							client.post(url, authUtils.setExtraAuth(params), new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// Only a successful report hides the rate section. A failure
								// leaves it visible, but canRate stays false.
								rootView.findViewById(R.id.layout4).setVisibility(View.GONE);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								
							}

						});
							// Same lookup as the rating flow elsewhere: find the Play Store among
							// the handlers of the market: URI and target it explicitly.
							final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
					        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
					        PackageManager manager = getActivity().getPackageManager();
					        List<ResolveInfo> infos = manager.queryIntentActivities(rateAppIntent, 0);
					        boolean found = false;
					        for(ResolveInfo info:infos){

					            if(info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
					                found = true;
					                final ActivityInfo activity = info.activityInfo;
					                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

					                rateAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					                rateAppIntent.setComponent(name);
					                startActivity(rateAppIntent);
					                break;
					            }

					        }
					        // With no Play Store activity found, the listing opens as a web page.
					        if (!found) {
					            startActivity(new Intent(
					            		Intent.ACTION_VIEW,
					                    Uri.parse("https://play.google.com/store/apps/details?id="
					                            + getActivity().getPackageName())));
					        }
							}
						}
					});
					
				}catch(Exception ex){
					
				}
				
			}
		}, 500);
		
	}

}

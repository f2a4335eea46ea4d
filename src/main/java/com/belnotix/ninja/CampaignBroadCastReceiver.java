/*
 * Handles the install-referrer broadcast. It saves the intent's "referrer" extra to the default
 * shared preferences and posts it, with the Instance ID, to the app-install endpoint. Then it
 * hands the same intent to the analytics campaign receiver. Any exception from reading, saving or
 * sending is printed and does not stop that hand-off.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnotix.ninja.utils.AuthUtils;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class CampaignBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// If the intent has no extras, getExtras() returns null and this line throws. The
			// catch below absorbs it, so the analytics receiver still gets the intent.
			String referrer = intent.getExtras().getString("referrer");

			saveAndSendReferrer(context, referrer);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Forward the intent to the Google Analytics campaign receiver as well.
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	private void saveAndSendReferrer(Context context,final String referrer) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("referrer", referrer);
		// commit() writes synchronously, so the referrer is stored before the network request
		// starts.
		editor.commit();
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("referer", referrer);
		params.put("dev_id", InstanceID.getInstance(context).getId());
		String url = "https://www.rewards-app.example/appv1/app_install.php";
		// setExtraAuth adds the auth fields to the params before posting. Both response handlers
		// are empty, so the server's answer is ignored, and after a failure only the stored copy
		// remains.
		client.post(url,new AuthUtils(context).setExtraAuth(params)
				, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					}
				});
		
	}

}

// Stand-in for Google Analytics' CampaignTrackingReceiver: keeps the install referrer it is handed in
// the default preferences (campaign_referrer) instead of sending it to Google.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString("campaign_referrer", intent.getStringExtra("referrer")).commit();
    }
}

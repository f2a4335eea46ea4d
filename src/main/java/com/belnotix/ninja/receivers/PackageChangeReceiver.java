package com.belnotix.ninja.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnotix.ninja.datamodels.App;
import com.belnotix.ninja.db.DBAdapter;

/**
 * Takes the system's package broadcasts. An uninstalled app (not one being updated) is stored, with
 * the time in seconds, for NetworkChangeReceiver to report; an installed app is announced with the
 * "install" broadcast, so the open offer lists reload.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            context.sendBroadcast(new Intent("install"));
        } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            App app = new App();
            app.setPkgName(intent.getData().getSchemeSpecificPart());
            app.setTimestamp(System.currentTimeMillis() / 1000);
            DBAdapter dbAdapter = new DBAdapter(context);
            dbAdapter.open();
            dbAdapter.insertUninstalledApp(app);
            dbAdapter.close();
        }
    }
}

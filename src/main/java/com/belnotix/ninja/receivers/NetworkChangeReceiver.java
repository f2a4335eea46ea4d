/*
 * On each broadcast it checks server reachability, stores the result as network_state in default
 * shared preferences and, when reachable, reads every row of uninstalled_apps and posts each one
 * to the server. onReceive sets prefs before sendOfflineData reads id and mobile from it, so
 * sendOfflineData relies on onReceive having run first on the same instance. Posts run
 * asynchronously, and a row is removed only after a successful reply names its package.
 */
package com.belnotix.ninja.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.belnotix.ninja.datamodels.App;
import com.belnotix.ninja.db.DBAdapter;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.NetworkUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {
    SharedPreferences prefs;
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Setting the thread policy to permit all keeps StrictMode from flagging blocking disk or
        // network work done below on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        boolean isOnline=new NetworkUtils().isConnectedToServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("network_state", isOnline);
        // commit writes synchronously, so the stored state is saved before any upload is
        // scheduled.
        editor.commit();
        if(isOnline){
            getUninstalledApps(context); // get data from db and send request
        }

    }
    private void getUninstalledApps(Context ctx){
        DBAdapter dbAdapter=new DBAdapter(ctx);
        dbAdapter.open();
        Cursor cursor=dbAdapter.getUninstalledApps();
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing and no request is sent.
        cursor.moveToFirst();
        App app;
        ArrayList<App> apps=new ArrayList<>();
        while (!cursor.isAfterLast()){
            app=new App();
            app.setPkgName(cursor.getString(cursor.getColumnIndex("pkg_name")));
            app.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            apps.add(app);
            cursor.moveToNext();
        }
        cursor.close();
        // sendOfflineData only schedules the posts, so the adapter closes here before any reply
        // arrives; each reply opens its own adapter.
        sendOfflineData(apps,ctx);
        dbAdapter.close();
    }

    public void sendOfflineData(ArrayList<App> apps,final Context ctx){

        // Each row gets its own client and request; a row with no usable reply stays in the table
        // and is read again the next time onReceive finds the server reachable.
        for (int i=0; i<apps.size();i++){
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // If the id or mobile preference is missing, an empty string is sent in its place.
            params.put("id", prefs.getString("id", ""));
            params.put("package", apps.get(i).getPkgName());
            params.put("mobile", prefs.getString("mobile", ""));
            params.put("uninstall_date", apps.get(i).getTimestamp());

            client = new AuthUtils(ctx).getAuthHeaderClient(client);
            client.post("https://www.rewards-server.example/appv1/uninstall.php", new AuthUtils(ctx).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String json = null;
                    try {
                        // The body is decoded as UTF-8 and passed through ResponseHelper; if
                        // decoding throws, json stays null and nothing is deleted.
                        json = new ResponseHelper(ctx).getJSON(new String(response, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            DBAdapter db=new DBAdapter(ctx);
                            db.open();
                            // Deletes the package named in the server's reply, not the one sent. A
                            // reply without that key deletes nothing and leaves the row in place.
                            db.deleteUninstalledApp(obj.optString("package"));
                            db.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                }

            });
        }
    }
}

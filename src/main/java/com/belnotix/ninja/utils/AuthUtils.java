/*
 * Reads the email and password that sign-in saved in default shared preferences. It puts them on
 * outgoing requests, either as two form fields or as a Basic Authorization header. on401Error is
 * the counterpart when the server refuses them: it erases them and shows the login screen.
 */
package com.belnotix.ninja.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.belnotix.ninja.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * Adds the signed-in user's saved credentials to requests, and signs out when the server refuses them.
 */
public class AuthUtils {

    private final Context context;
    private final SharedPreferences sharedPreferences;

    public AuthUtils(Context context) {
        this.context = context;
        // The application's context is used, so this reads the same preferences file wherever it
        // is built.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Both values must be non-empty; with either one missing, nothing is added to a request.
     */
    private boolean signedIn() {
        return !sharedPreferences.getString("email", "").equals("")
                && !sharedPreferences.getString("password", "").equals("");
    }

    /**
     * Adds the fields to the params passed in and returns that same object, so it can wrap a call
     * inline.
     */
    public RequestParams setExtraAuth(RequestParams params) {
        if (signedIn()) {
            params.put("auth_email", sharedPreferences.getString("email", ""));
            params.put("auth_password", sharedPreferences.getString("password", ""));
        }
        return params;
    }

    public AsyncHttpClient getAuthHeaderClient(AsyncHttpClient client) {
        if (signedIn()) {
            String credentials = sharedPreferences.getString("email", "") + ":" + sharedPreferences.getString("password", "");
            // Basic credentials are base64 of "email:password". NO_WRAP keeps the value on one
            // line, as a header needs.
            client.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }
        return client;
    }

    public void on401Error() {
        // commit writes at once, so the login screen started next already sees the user signed
        // out.
        sharedPreferences.edit().remove("email").remove("password").remove("id").commit();
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TASK removes the screens
        // behind it.
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}

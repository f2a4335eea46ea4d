/*
 * Lets the user set a new password from a link that opens the app. The link's URI is kept in
 * onCreate, and the submit button requires a password of at least 4 characters typed the same way
 * twice before sendPasswordToServer runs. That method posts the password and the link's id query
 * parameter with extra auth parameters, and on success == 1 opens LoginActivity and closes this
 * screen.
 */
package com.belnotix.ninja;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkActivity extends Activity {

    Button submitBtn;
    EditText passwordEdt, confirmPasswordEdt;
    private ExceptionReporter reporter;
    private SharedPreferences sharedPreferences;
    /**
     * Read only inside sendPasswordToServer for its id parameter.
     */
    private Uri data;
    private Tracker mTracker;

    @Override
    protected void onResume() {

        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Deeplink");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the layout is set, so ExceptionReporter is in place for the rest of
        // onCreate.
        reporter = ExceptionReporter.register(this);

        setContentView(R.layout.activity_forgot_password);

        // getData() returns the URI that launched the screen, or null when the intent carries
        // none.
        data = getIntent().getData();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        passwordEdt = (EditText) findViewById(R.id.forgot_password_edt);
        confirmPasswordEdt = (EditText) findViewById(R.id.forgot_confirm_password_edt);
        submitBtn = (Button) findViewById(R.id.forgot_submit_btn);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Length is counted in characters: "abcd" passes and "abc" does not; the match
                // check runs only after this, so a short pair shows just the length error.
                if (passwordEdt.getText().toString().length() >= 4) {

                    // equals() is exact, so case and spaces must match in both fields.
                    if (passwordEdt.getText().toString().equals(confirmPasswordEdt.getText().toString()) == true) {
                        sendPasswordToServer();
                    } else {
                        passwordEdt.setError("Passwords don't match");
                        // Both fields are flagged so the user sees which pair to retype.
                        confirmPasswordEdt.setError("Passwords don't match");
                    }
                } else {
                    passwordEdt.setError("Password should at least be 4 characters");
                }
            }
        });
    }


    protected void sendPasswordToServer() {

        if (sharedPreferences.getBoolean("network_state", false)) {

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams();

            rp.put("password", passwordEdt.getText().toString());
            // getQueryParameter gives null when the link has no id parameter.
            rp.put("id", data.getQueryParameter("id"));

            // Unlike the credit screens, only setExtraAuth is applied; the client gets no auth
            // headers.
            client.post("https://www.server.example/appv1/savepassword.php", new AuthUtils(this).setExtraAuth(rp),
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            String response = null;
                            try {
                                response = new ResponseHelper(DeepLinkActivity.this).getJSON(new String(responseBody, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }

                            try {
                                // A null response, a success value other than 1 or bad JSON all
                                // leave the user on this screen with no message.
                                if (response != null && new JSONObject(response).getInt("success") == 1) {

                                    startActivity(new Intent(DeepLinkActivity.this, LoginActivity.class));
                                    // finish() removes this screen so back from the login screen
                                    // does not return here.
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable error) {

                            // 401 goes to AuthUtils.on401Error; any other failure shows the
                            // no-internet toast and keeps the typed passwords for a retry.
                            if (status == 401) {
                                new AuthUtils(DeepLinkActivity.this).on401Error();
                            } else {
                                new ToastUtils(DeepLinkActivity.this).showNoInternetToast();
                            }
                        }
                    });
        } else {
            new ToastUtils(DeepLinkActivity.this).showNoInternetToast();
        }
    }
}

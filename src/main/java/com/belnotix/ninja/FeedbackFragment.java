/*
 * Shows a single button that opens an email chooser pre-filled for sending feedback. Each resume
 * reports a Feedback screen view to analytics. Each press builds the subject from the stored
 * username and id, and builds the body from device, app and Android version details plus the
 * stored email, all read at that moment.
 */
package com.belnotix.ninja;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FeedbackFragment extends Fragment {

    View rootView;
    Button feedbackButton;
    private SharedPreferences prefs;

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the hosting application is CashNinjaApp; its default tracker receives a
        // screen view named Feedback each time the fragment resumes.
        Tracker t = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
        t.setScreenName("Feedback");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        feedbackButton = (Button) rootView.findViewById(R.id.feedback_btn);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open feedback intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                // Missing preferences fall back to empty strings: username sam and id 42 give App
                // feedback from sam-42, and with neither set the subject is App feedback from -.
                intent.putExtra(Intent.EXTRA_SUBJECT, "App feedback from " + prefs.getString("username", "") + "-" + prefs.getString("id", ""));
                // Six blank lines precede the separator line, leaving the device details below the
                // space for the message.
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n_____________________________________" + "\nDevice: " + getDevice() + "\n" + "App Version: " + getAppVersion() + "\n" + "Android Version: " + getAndroidVersion() + "\nemail: " + prefs.getString("email", ""));
                // The chooser lets the user pick which installed app sends the message.
                startActivity(Intent.createChooser(intent, "Send feedback via"));
            }
        });

        return rootView;
    }

    public String getDevice() {
        // Joins the build constants with no space before the parenthesis: manufacturer Acme, model
        // X1 and product x1eu give Acme X1(x1eu).
        return Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.PRODUCT + ")";
    }

    public String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}

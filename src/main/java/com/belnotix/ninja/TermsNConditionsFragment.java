/*
 * Fragment version of the terms screen, used as the terms page in the support pager. onCreateView
 * inflates the shared terms layout, loads the "Terms" asset as HTML, linkifies email addresses and
 * wires the privacy-policy label. onActivityCreated then posts a 500 ms runnable that shows the
 * content and hides the progress wheel. Each resume sends a "Terms" screen-view hit.
 */
package com.belnotix.ninja;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TermsNConditionsFragment extends Fragment {

    TextView content;
    ScrollView tncMain;
    private SharedPreferences sharedPreferences;
    MaterialishProgressWheel progressBar;
    private View rootView;
    private Tracker mTracker;
    private TextView privacyText;

    @Override
    public void onResume() {
        mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Terms");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         *  Reveal the content after 500 milliseconds
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // tncMain and progressBar are assigned in onCreateView, which runs before
                // onActivityCreated, so both are set when this runs.
                tncMain.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, 500);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same fragment_tnc layout and view ids are used by the terms activity.
        rootView = inflater.inflate(R.layout.fragment_tnc, container, false);
        tncMain = (ScrollView) rootView.findViewById(R.id.tnc_main);
        content = (TextView) rootView.findViewById(R.id.tnc_content);
        privacyText = (TextView) rootView.findViewById(R.id.tnc_privacy_policy);
        // The underline comes from the HTML span, so the label reads as a link.
        privacyText.setText(Html.fromHtml("<u>Privacy Policy</u>"));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.rewards-site.example/privacypolicy.php")));
            }
        });

        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        try {
            // getActivity() is non-null here because onCreateView runs while the fragment is
            // attached.
            inputStream = getActivity().getAssets().open("Terms");
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String str;
        try {
            // Lines are joined with no separator, so line breaks in the asset have no effect;
            // layout must come from the HTML markup.
            while ((str = in.readLine()) != null) {
                builder.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing the reader also closes the asset stream beneath it.
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        content.setText(Html.fromHtml(builder.toString()));
        // Must come after setText, since Linkify only scans text already in the view.
        Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES);
        progressBar = (MaterialishProgressWheel) rootView.findViewById(R.id.tnc_progressbar);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keeps the default preferences from holding a reference to the
        // activity.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }
}

/*
 * Shows terms text read from the bundled "Terms" asset and rendered as HTML, plus an underlined
 * privacy-policy label that opens a URL with ACTION_VIEW. It runs in a swipe-back activity that
 * closes on a left-edge swipe. A "wallet" receiver is registered at the start of onCreate and
 * unregistered in onDestroy. A runnable posted at the end of onCreate shows the content and hides
 * the progress wheel 500 ms later. Each resume sends a "Terms" screen-view hit.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.swipebackutils.SwipeBackActivity;
import com.belnotix.ninja.swipebackutils.SwipeBackLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TermsNConditionsActivity extends SwipeBackActivity {

    TextView content, actionbarTitle, walletText;
    ScrollView tncMain;
    MaterialishProgressWheel progressBar;
    private SharedPreferences sharedPreferences;
    private TextView privacyText;
    private RelativeLayout walletLayout;
    ImageView homeMenuIcon;
    private Tracker mTracker;
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // The float from the broadcast is appended to a fixed prefix symbol. Any
                // exception, such as missing extras, is caught and printed.
                walletText.setText("₹" + String.valueOf(bundle.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Terms");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The transition override must follow finish(): the previous screen slides in from the
        // left while this one slides out to the right, which looks like going back.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call at the start of onCreate.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so it stays active until onDestroy.
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tnc);
        // Only a swipe starting at the left edge begins the swipe-back gesture.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        try {
            // getActionBar() returns null when the theme has no action bar. The resulting
            // exception is caught and printed, and setup goes on.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        tncMain = (ScrollView) findViewById(R.id.tnc_main);
        content = (TextView) findViewById(R.id.tnc_content);
        privacyText = (TextView) findViewById(R.id.tnc_privacy_policy);
        // Html.fromHtml turns the <u> tag into an underline span, so the label looks like a link.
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
            // The name is resolved against the app's assets folder.
            inputStream = getAssets().open("Terms");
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
            // readLine strips line terminators and nothing is inserted between lines. So "a" and
            // "b" on two lines become "ab", and any line breaks must come from HTML tags in the
            // asset.
            while ((str = in.readLine()) != null) {
                builder.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing the BufferedReader also closes the wrapped InputStreamReader and asset
            // stream.
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        content.setText(Html.fromHtml(builder.toString()));
        // Linkify runs after setText because it scans the text the view already holds, turning
        // email addresses into tappable mailto links.
        Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES);
        progressBar = (MaterialishProgressWheel) findViewById(R.id.tnc_progressbar);

            /**
             *  Reveal the content after 500 milliseconds
             */

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Handler was created on the main thread in onCreate, so this runs on the
                    // UI thread and may touch views.
                    tncMain.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }, 500);
    }
}

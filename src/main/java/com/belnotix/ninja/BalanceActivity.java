/*
 * Shows the user's wallet balance read from default preferences, then fetches a points total and
 * an optional note from the server. A broadcast receiver registered for the "wallet" action
 * rewrites the balance while the screen is open. It is registered in onCreate and unregistered in
 * onDestroy, so the two calls stay paired over the activity's life. After a 500 ms delay, the
 * setup task fires the points request, fills the balance views, reveals the content and attaches
 * the button listeners. The three buttons open the history and redeem screens with a slide-in
 * animation.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.swipebackutils.SwipeBackActivity;
import com.belnotix.ninja.swipebackutils.SwipeBackLayout;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class BalanceActivity extends SwipeBackActivity implements View.OnClickListener {

    TextView walletText;
    ScrollView balanceMain;
    MaterialishProgressWheel progressBar;
    TextView actionbarTitle;
    Button rechargeBtn;
    Button walletHistoryBtn;
    Button rechargeHistoryBtn;
    ImageView homeMenuIcon;
    TextView balanceTV;

    private SharedPreferences sharedPreferences;
    private RelativeLayout walletLayout;
    private Tracker mTracker;

    /**
     * Reads the float extra "wallet_balance", which is 0.0 when the key is absent. A broadcast
     * with no extras makes getExtras return null, and the resulting exception is caught and
     * printed.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // The header text gets the stored "amount_type" prefix, while the balance field
                // below gets the bare number.
                walletText.setText(sharedPreferences.getString("amount_type", "") + String.valueOf(bundle.getFloat("wallet_balance")));
                balanceTV.setText(String.valueOf(bundle.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        // Sends a screen-view hit on each resume, before the superclass runs its own onResume.
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Balance");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Finishing with this transition makes the screen slide out to the right instead of using
        // the default back behaviour.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onDestroy() {
        // Matches the registration at the start of onCreate. Unregistering a receiver that was
        // never registered throws, so these two calls must stay together.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Registered before the views are looked up. Its handler catches its own exceptions, so a
        // broadcast that arrives before walletText is set cannot crash the activity.
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_balance);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        try {
            // getActionBar may return null for this theme, and the resulting exception is caught
            // so setup continues.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);
        // The shared header's wallet area is hidden on this screen; the balance is shown in the
        // main body instead.
        walletLayout.setVisibility(View.GONE);
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
        balanceMain = (ScrollView) findViewById(R.id.balance_main);
        progressBar = (MaterialishProgressWheel) findViewById(R.id.balance_progressbar);
        balanceTV = (TextView) findViewById(R.id.balance_tv);
        rechargeBtn = (Button) findViewById(R.id.balance_recharge_button);
        walletHistoryBtn = (Button) findViewById(R.id.balance_history_button);
        rechargeHistoryBtn = (Button) findViewById(R.id.recharge_history_button);

        // All remaining setup waits 500 ms. Until it runs the buttons have no listeners, so taps
        // in that window do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                /*
                    API FOR REAL-TIME POINTS FETCH
                 */


                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The request sends the stored "id" and "mobile" values, each defaulting to an
                // empty string.
                params.put("id", sharedPreferences.getString("id", ""));
                params.put("mobile", sharedPreferences.getString("mobile", ""));

                new AuthUtils(BalanceActivity.this).getAuthHeaderClient(client)
                        .post("https://api.example/appv1/total_points.php", new AuthUtils(BalanceActivity.this).setExtraAuth(params), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Any failure here, such as an unreadable body, a missing "points" or
                            // "note_txt" key or a non-object reply, is caught below. In that case
                            // both optional views keep their layout visibility.
                            JSONObject pointsData = new JSONObject(new ResponseHelper(BalanceActivity.this)
                                    .getJSON(new String(responseBody, "UTF-8")));
                            // The points row appears only for a positive total. For example, 40
                            // shows "40 points", and 0 leaves the row hidden.
                            if (pointsData.getInt("points") > 0) {
                                findViewById(R.id.points_layout).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.points_tv)).setText(pointsData.getInt("points") + " points");
                            }
                            // The note is rendered as HTML and shown only when the server sends
                            // non-empty text.
                            if (!pointsData.getString("note_txt").equals("")) {
                                findViewById(R.id.points_note).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.points_note)).setText(Html.fromHtml(pointsData.getString("note_txt")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A 401 goes to the AuthUtils handler; any other failure shows the
                        // no-internet toast. The balance shown from preferences stays on screen in
                        // both cases.
                        if (statusCode == 401) {
                            new AuthUtils(BalanceActivity.this).on401Error();
                        } else {
                            new ToastUtils(BalanceActivity.this).showNoInternetToast();
                        }
                    }
                });

                /*
                    /API FOR REAL-TIME POINTS FETCH
                 */

                actionbarTitle.setText("Balance");

                // Parsing drops trailing zeros, so a stored "12.50" shows as 12.5 here, while the
                // line below shows the stored text unchanged. The stored balance must parse as a
                // float.
                walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString("balance", "0.00")));
                balanceTV.setText(sharedPreferences.getString("amount_type", "") + sharedPreferences.getString("balance", "0.00"));
                // The content is shown right after the request is sent, without waiting for the
                // points response.
                balanceMain.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                rechargeBtn.setOnClickListener(BalanceActivity.this);
                walletHistoryBtn.setOnClickListener(BalanceActivity.this);
                rechargeHistoryBtn.setOnClickListener(BalanceActivity.this);
                homeMenuIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Unlike onBackPressed, this closes the screen without the slide-out
                        // transition.
                        finish();
                    }

                });
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own screen with the same pull-in-from-top animation and no exit
        // animation. This activity stays on the back stack, so returning lands here again.
        switch (v.getId()) {

            case R.id.balance_history_button:
                startActivity(new Intent(BalanceActivity.this, WalletHistoryActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
                break;

            case R.id.balance_recharge_button:
                startActivity(new Intent(BalanceActivity.this, RedeemActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
                break;

            case R.id.recharge_history_button:
                startActivity(new Intent(BalanceActivity.this, RedeemHistoryActivity.class));
                overridePendingTransition(R.anim.pull_in_top, 0);
                break;

        }
    }

}

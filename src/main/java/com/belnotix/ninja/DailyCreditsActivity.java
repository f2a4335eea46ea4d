/*
 * Shows the daily credit screen and lets the user claim one credit per day. After creation it
 * waits 500 ms, fills the header from cached preferences, then asks the daily-credits endpoint
 * whether today's credit is already taken, and binds the six play_win views either to claim() or
 * to an "already claimed" toast. A successful claim() rebinds all six views to that toast, updates
 * the wallet text, broadcasts the new amount, stores it as the cached balance and opens
 * PopUpActivity with the server's message. walletReceiver keeps the header in step with any
 * "wallet" broadcast, including the one claim() sends, between onCreate and onDestroy.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotix.ninja.datamodels.DailyCredit;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Swipe-back screen; a left-edge swipe and the back key both close it with the same slide
 * animation.
 */
public class DailyCreditsActivity extends SwipeBackActivity {

    /**
     * walletText is written from three places: the delayed setup runnable with the cached balance,
     * walletReceiver with a broadcast float, and claim() with the server amount.
     */
    TextView walletText, actionbarTitle;
    View dcMain, progressBar;
    ImageView homeMenuIcon;
    ArrayList<DailyCredit> dailyCredits;
    private SharedPreferences sharedPreferences;
    private RelativeLayout walletLayout;
    /**
     * Fetched again on every resume rather than once in onCreate.
     */
    private Tracker mTracker;

    @Override
    protected void onResume() {

        // A screen view hit goes out on each resume, so coming back from BalanceActivity or
        // PopUpActivity is counted again.
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Daily Credits");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // overridePendingTransition must follow finish() directly to replace the default exit
        // animation with the left slide.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Receives "wallet" broadcasts and shows the float extra "wallet_balance" behind the
     * amount_type prefix.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The catch covers a broadcast that arrives before onCreate has bound walletText,
            // since the receiver is registered first, and an intent with no extras, where
            // getExtras() returns null.
            try {
                Bundle extras = intent.getExtras();
                // String.valueOf on a float drops trailing zeros beyond one place: with an empty
                // prefix, 12.50f shows as "12.5" and 10f as "10.0".
                walletText.setText(sharedPreferences.getString("amount_type", "") + String.valueOf(extras.getFloat("wallet_balance")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onDestroy() {

        // Pairs with the single registerReceiver in onCreate; each instance registers exactly
        // once, so one unregister balances it.
        unregisterReceiver(walletReceiver);

        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered before the layout and views exist; broadcasts in that window reach a null
        // walletText and are swallowed by the receiver's catch.
        registerReceiver(walletReceiver, new IntentFilter("wallet"));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.play_win);
        // Only the left edge starts a swipe-back gesture.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        //hide actionbar
        try {
            // getActionBar() can return null under a theme without an action bar; the catch lets
            // the screen carry on without hiding anything.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        actionbarTitle = (TextView) findViewById(R.id.actionbar_text);
        // Default preferences hold amount_type, balance, id, mobile, network_state and
        // country_code, all read by this screen.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        walletText = (TextView) findViewById(R.id.wallet_balance);
        homeMenuIcon = (ImageView) findViewById(R.id.actionbar_menu);
        dcMain = findViewById(R.id.dc_main);
        progressBar = findViewById(R.id.dc_progressbar);
        // The wallet header gets its click listener only inside the delayed runnable, so taps in
        // the first 500 ms do nothing.
        walletLayout = (RelativeLayout) findViewById(R.id.header_wallet_layout);

        // Set up the header and load the data 500 ms after creation
        new Handler().postDelayed(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                actionbarTitle.setText("Daily Credits");
                // The cached balance is a string parsed to float and back: the default "0.00"
                // shows as prefix + "0.0", a stored "12.50" as prefix + "12.5".
                walletText.setText(sharedPreferences.getString("amount_type", "") + Float.parseFloat(sharedPreferences.getString(
                        "balance", "0.00")));

                // Opens the balance screen sliding in from the top without closing this one, so
                // onResume runs again on return.
                walletLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launch balance screen
                        DailyCreditsActivity.this.startActivity(new Intent(
                                DailyCreditsActivity.this, BalanceActivity.class));
                        overridePendingTransition(R.anim.pull_in_top, 0);
                    }
                });

                // The menu icon acts as a back button with the same exit animation as
                // onBackPressed.
                homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DailyCreditsActivity.this.finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                });
                // The request starts only after the header is set, so the progress bar shows for
                // at least 500 ms plus the round trip.
                loadDailyCreditsData();
            }
        }, 500);
    }

    /**
     * Posts id and mobile from preferences, sent as empty strings when absent, to the
     * daily-credits endpoint, then binds the six cells by today_count. Only success == 1 reveals
     * dcMain and hides the progress bar; an offline flag, any other success value, a JSON error or
     * a failed call shows a toast and leaves the spinner visible, and a null response does nothing
     * at all.
     */
    protected void loadDailyCreditsData() {

        // network_state is a stored flag, not a live connectivity check; if it was never written
        // the default false blocks the request.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams();

            rp.put("id", sharedPreferences.getString("id", ""));
            rp.put("mobile", sharedPreferences.getString("mobile", ""));

            AuthUtils authUtils = new AuthUtils(this);
            // Both AuthUtils calls return the object to use, so the results are reassigned rather
            // than ignored.
            client = authUtils.getAuthHeaderClient(client);
            rp = authUtils.setExtraAuth(rp);

            client.post("https://www.server.example/appv1/daily_creditsv1.php", rp, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String response = null;
                    try {
                        // The body is decoded as UTF-8 and passed through ResponseHelper.getJSON;
                        // UTF-8 is always supported, so the catch only leaves response null.
                        response = new ResponseHelper(DailyCreditsActivity.this).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    if (response != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // getInt throws JSONException when success is missing or not numeric;
                            // the catch below then shows the no-internet toast.
                            if (jsonObj.getInt("success") == 1) {
                                // Claim check
                                if (jsonObj.getInt("today_count") == 0) {


                                    // today_count of 0 means nothing claimed today, so every one
                                    // of the six cells starts the same claim(); any other count,
                                    // such as 1, takes the toast branch below. The cells keep
                                    // calling claim() until a claim succeeds, so quick repeated
                                    // taps can send more than one request and the server's success
                                    // flag decides which one counts.
                                    findViewById(R.id.play_win1).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            claim();
                                        }
                                    });

                                    findViewById(R.id.play_win2).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            claim();
                                        }
                                    });

                                    findViewById(R.id.play_win3).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            claim();
                                        }
                                    });

                                    findViewById(R.id.play_win4).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            claim();
                                        }
                                    });

                                    findViewById(R.id.play_win5).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            claim();
                                        }
                                    });

                                    findViewById(R.id.play_win6).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            claim();
                                        }
                                    });


                                } else {
                                    // A nonzero count binds every cell to a toast, so no claim
                                    // request can start from this screen until it is loaded again.
                                    findViewById(R.id.play_win1).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(DailyCreditsActivity.this,
                                                    "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    findViewById(R.id.play_win2).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(DailyCreditsActivity.this,
                                                    "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    findViewById(R.id.play_win3).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(DailyCreditsActivity.this,
                                                    "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    findViewById(R.id.play_win4).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(DailyCreditsActivity.this,
                                                    "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    findViewById(R.id.play_win5).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(DailyCreditsActivity.this,
                                                    "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    findViewById(R.id.play_win6).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(DailyCreditsActivity.this,
                                                    "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // The content replaces the spinner only here, after the cells have
                                // their listeners, so no cell is shown unbound.
                                dcMain.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                // A reply with any success other than 1 is reported with the same
                                // toast as a network problem.
                                new ToastUtils(DailyCreditsActivity.this).showNoInternetToast();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            new ToastUtils(DailyCreditsActivity.this).showNoInternetToast();
                        }
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable error) {

                    // 401 is passed to AuthUtils.on401Error; every other failure status shows the
                    // no-internet toast.
                    if (status == 401) {
                        new AuthUtils(DailyCreditsActivity.this).on401Error();
                    } else {
                        new ToastUtils(DailyCreditsActivity.this).showNoInternetToast();
                    }
                }
            });
        } else {
            new ToastUtils(DailyCreditsActivity.this).showNoInternetToast();
        }
    }

    /**
     * Posts the same id, mobile and auth data as loadDailyCreditsData to the claim endpoint. On
     * success == 1 it rebinds the cells, updates the header, broadcast and cached balance from the
     * server's amount and shows its msg in a popup; any other success value toasts "Already
     * Claimed".
     */
    private void claim() {

        // With the offline flag the toast uses the application context, unlike the activity
        // context used elsewhere in this screen.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams();

            rp.put("id", sharedPreferences.getString("id", ""));
            rp.put("mobile", sharedPreferences.getString("mobile", ""));

            AuthUtils authUtils = new AuthUtils(this);
            client = authUtils.getAuthHeaderClient(client);
            rp = authUtils.setExtraAuth(rp);

            client.post("https://www.server.example/appv1/claim_creditsv1.php", rp, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String response = null;
                    try {
                        response = new ResponseHelper(DailyCreditsActivity.this).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    if (response != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Anything but 1 falls through to the "Already Claimed" toast, which
                            // also covers a second claim that lost the race on the server.
                            if (jsonObj.getInt("success") == 1) {

                                // Rebinding every cell right away stops further taps from posting
                                // another claim for the rest of this screen's life.
                                findViewById(R.id.play_win1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(DailyCreditsActivity.this, "" +
                                                "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                    }
                                });

                                findViewById(R.id.play_win2).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(DailyCreditsActivity.this, "" +
                                                "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                    }
                                });

                                findViewById(R.id.play_win3).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(DailyCreditsActivity.this, "" +
                                                "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                    }
                                });

                                findViewById(R.id.play_win4).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(DailyCreditsActivity.this, "" +
                                                "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                    }
                                });

                                findViewById(R.id.play_win5).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(DailyCreditsActivity.this, "" +
                                                "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                    }
                                });

                                findViewById(R.id.play_win6).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(DailyCreditsActivity.this, "" +
                                                "Already claimed for today. Comeback tomorrow", Toast.LENGTH_LONG).show();
                                    }
                                });

                                // Update Wallet
                                walletText.setText(sharedPreferences.getString("amount_type", "") + jsonObj.getString("amount"));
                                // The same amount goes out as a float broadcast; this activity's
                                // own receiver then rewrites the header in float form, so "15.50"
                                // ends up shown as "15.5".
                                sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(jsonObj
                                        .getString("amount"))));
                                SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
                                // Stored as the raw string so the next creation of this screen
                                // parses it again in the delayed setup.
                                sharedPrefEditor.putString("balance", jsonObj.getString("amount"));
                                // commit() writes synchronously, so the new balance is on disk
                                // before the popup opens.
                                sharedPrefEditor.commit();

                                // Show claim message
                                boolean isIndian = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .getString("country_code", "").equals("91"));
                                // A country_code of exactly "91" picks the first icon; any other
                                // code, including a missing one, picks the second.
                                DailyCreditsActivity.this.startActivity(new Intent(
                                        DailyCreditsActivity.this, PopUpActivity.class).putExtra("text",
                                        jsonObj.getString("msg")).putExtra("icon",
                                        isIndian ? R.drawable.dialy_credits
                                                : R.drawable.dialy_credits2));

                            } else {
                                // A JSONException in this handler is only logged, so a bad reply
                                // leaves the cells clickable with no message.
                                Toast.makeText(DailyCreditsActivity.this, "Already Claimed", Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable error) {

                    if (status == 401) {
                        new AuthUtils(DailyCreditsActivity.this).on401Error();
                    } else {
                        new ToastUtils(DailyCreditsActivity.this).showNoInternetToast();
                    }
                }
            });
        } else {
            // The offline path shows the toast without sending anything, so tapping a cell again
            // retries the claim.
            new ToastUtils(getApplicationContext()).showNoInternetToast();
        }
    }
}

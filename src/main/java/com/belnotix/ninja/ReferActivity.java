/*
 * Shows the refer-and-earn screen: a referral link built from the stored id, buttons to share or
 * copy it, and the referral count and earned amount fetched from the backend. A wallet
 * BroadcastReceiver, built in an instance initializer, is registered at the start of onCreate for
 * action "wallet" and unregistered in onDestroy, and rewrites the balance text from each
 * broadcast. After a 500 ms delayed post, onCreate sets the title and stored balance, attaches
 * every click listener and then calls getReferData, whose success reveals the scroll view and
 * hides the progress wheel. Back press and the back icon both finish with the same slide-out
 * animation.
 */
package com.belnotix.ninja;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferActivity extends SwipeBackActivity {
    private TextView referText;
    private TextView referLinkText;
    private SharedPreferences sharedPreferences;
    private RelativeLayout walletLayout;
    private Button copyBtn;
    /**
     * Set once in onCreate and read by the share and copy listeners, so every share path sends the
     * same link.
     */
    private String referLink;
    ScrollView referMain;
    RelativeLayout fbRefer,whatsappRefer,otherAppsRefer;
    MaterialishProgressWheel progressBar;
    TextView actionbarTitle;
    TextView walletText;
    ImageView homeMenuIcon;
    private Tracker mTracker;
    private BroadcastReceiver walletReceiver;
    {
        // Assigned in an instance initializer, so the receiver exists before onCreate registers
        // it.
        walletReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    Bundle extras = intent.getExtras();
                    // The text is the stored currency prefix followed by the float extra, e.g.
                    // prefix "Rs " and 42.5 give "Rs 42.5"; getFloat yields 0.0 when the extra is
                    // absent, and a null extras bundle throws into the catch.
                    walletText.setText(sharedPreferences.getString("amount_type","")+String.valueOf(extras.getFloat("wallet_balance")));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }
    @Override
    public void onDestroy(){
        // Pairs with the registration at the start of onCreate, so the receiver stays active for
        // the activity's whole lifetime.
        unregisterReceiver(walletReceiver);
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerReceiver(walletReceiver, new IntentFilter("wallet"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_refer);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionbarTitle=(TextView)findViewById(R.id.actionbar_text);
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        walletLayout=(RelativeLayout)findViewById(R.id.header_wallet_layout);
        walletText=(TextView)findViewById(R.id.wallet_balance);
        homeMenuIcon=(ImageView)findViewById(R.id.actionbar_menu);
        referText=(TextView)findViewById(R.id.wrongans_line1);
        // Filled from preferences at once, empty if the key was never stored; the server data
        // loads later.
        referText.setText(sharedPreferences.getString("refer_text",""));
        referMain=(ScrollView)findViewById(R.id.refer_main);
        progressBar=(MaterialishProgressWheel)findViewById(R.id.refer_progressbar);
        referLinkText=(TextView)findViewById(R.id.referlink_text);
        whatsappRefer=(RelativeLayout)findViewById(R.id.invite_whtsapp_refer);
        fbRefer=(RelativeLayout)findViewById(R.id.invite_fb_refer);
        otherAppsRefer=(RelativeLayout)findViewById(R.id.invite_app_refer);
        copyBtn=(Button)findViewById(R.id.refer_copy_link);
        // The link is a fixed base, "CN" and the stored id, e.g. id "1234" gives ".../i/CN1234";
        // with no stored id it ends in "CN".
        referLink="http://www.app-backend.example/i/CN"+sharedPreferences.getString("id","");
        referLinkText.setText(referLink);
        // Title, balance, listeners and the request all wait half a second; until then taps on the
        // buttons have no effect.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionbarTitle.setText("Refer And Earn");
                // The balance is stored as a string and round-tripped through a float, so "0.00"
                // shows as "0.0" and "12.50" as "12.5".
                walletText.setText(sharedPreferences.getString("amount_type","")+Float.parseFloat(sharedPreferences.getString("balance","0.00")));
                walletLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ReferActivity.this,BalanceActivity.class));
                        // The 0 exit animation leaves this screen still while the balance screen
                        // slides in from the top.
                        overridePendingTransition(R.anim.pull_in_top,0);
                    }
                });
                whatsappRefer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // setPackage limits the intent to one app; if it is not installed,
                        // startActivity throws ActivityNotFoundException, caught below to show a
                        // toast.
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedPreferences.getString("invite_text","") + " " +referLink );
                        try {
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(ReferActivity.this, "Whatsapp not installed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                fbRefer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.facebook.katana");
                        // Unlike the other two share paths, only the bare link is sent, without
                        // invite_text.
                        sendIntent.putExtra(Intent.EXTRA_TEXT,referLink );
                        try {
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(ReferActivity.this, "Facebook not installed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                otherAppsRefer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no package set, the system resolves any app that accepts plain
                        // text; unlike the other share paths there is no catch around
                        // startActivity.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedPreferences.getString("invite_text","") + " "+referLink);
                        startActivity(sendIntent);
                    }
                });
                copyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces whatever the clipboard held with the plain link text.
                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(referLink);
                        Toast.makeText(ReferActivity.this,"Referrer Link copied to clipboard", Toast.LENGTH_LONG).show();
                    }
                });
                homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                });
                // Runs last in the delayed block, so every listener is attached before the request
                // starts.
                getReferData();
            }
        }, 500);

    }
    @Override
    protected void onResume() {
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Refer");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
    protected void getReferData(){
        // Unlike the wallet text, this request is sent without checking network_state; the failure
        // handler covers the offline case.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Only the stored id is sent, as an empty string when absent, alongside whatever extras
        // AuthUtils adds.
        params.put("id", sharedPreferences.getString("id", ""));
        client=new AuthUtils(this).getAuthHeaderClient(client);
        client.post("https://www.app-backend.example/appv1/refernearn.php", new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResponse=null;
                try {
                    // A decoding failure leaves strResponse null, so nothing is shown and the
                    // progress wheel keeps spinning.
                    strResponse=new ResponseHelper(ReferActivity.this).getJSON(new String(responseBody,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(strResponse!=null) {
                    try {
                        JSONObject jobj = new JSONObject(strResponse);
                        // Any other success value, or a missing key throwing into the catch,
                        // leaves the scroll view hidden.
                        if (jobj.getInt("success") == 1) {
                            // Count and amount views are looked up per response rather than held
                            // in fields, since only this callback uses them.
                            TextView friendsCount = ((TextView) findViewById(R.id.friends_count));
                            friendsCount.setText(jobj.getString("count"));
                            TextView amountAdded = ((TextView) findViewById(R.id.amount_added));
                            // The server's amount string is shown verbatim after the stored
                            // prefix, so its formatting is kept, e.g. "50.00" stays "50.00".
                            amountAdded.setText(sharedPreferences.getString("amount_type","")+jobj.getString("amount"));
                            referMain.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A 401 signs out; any other failure shows the no-internet toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 401)
                    new AuthUtils(ReferActivity.this).on401Error();
                else
                    new ToastUtils(ReferActivity.this).showNoInternetToast();
            }
        });
    }
}

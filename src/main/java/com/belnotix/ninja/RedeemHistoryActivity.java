/*
 * Shows the signed-in user's redeem history as a list fetched from the backend. onCreate binds the
 * views and, after a 500 ms delay, calls loadRechargeHistory and wires the back icon. The request
 * sends the id and mobile stored in default SharedPreferences, with headers and extra params added
 * by AuthUtils. On a success flag of 1, each response entry becomes a RechargeHistoryItem in list,
 * which a RechargeHistoryAdapter hands to the ListView before the content is shown and the
 * progress wheel hidden. Back press and the back icon both finish with the same slide-out
 * animation.
 */
package com.belnotix.ninja;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotix.ninja.adapters.RechargeHistoryAdapter;
import com.belnotix.ninja.customviews.MaterialishProgressWheel;
import com.belnotix.ninja.datamodels.RechargeHistoryItem;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemHistoryActivity extends SwipeBackActivity {
    ListView mListView;
    private SharedPreferences sharedPreferences;
    /**
     * Created empty in onCreate and only appended to in onSuccess, so it holds exactly the entries
     * of the one response loaded per onCreate.
     */
    ArrayList<RechargeHistoryItem> list;
    RechargeHistoryAdapter adapter;
    TextView walletText;
    ImageView homeMenuIcon;
    TextView actionbarTitle;
    RelativeLayout rechargeHistoryMain;
    MaterialishProgressWheel progressBar;
    private Tracker mTracker;
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        // overridePendingTransition must follow finish so the left-slide pair replaces the default
        // exit animation.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    @Override
    protected void onResume() {
        // The tracker is fetched and a screen-view hit sent on every resume, so each return to the
        // foreground counts as a new view.
        mTracker = ((CashNinjaApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName("Redeem History");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recharge_history);
        // Only a swipe starting at the left edge drags the screen away.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        try {
            // getActionBar returns null when the theme has no action bar; the catch absorbs the
            // resulting exception so the layout's own title bar is used either way.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionbarTitle=(TextView)findViewById(R.id.act_actionbar_text);
        actionbarTitle.setText("Redeem History");
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        homeMenuIcon=(ImageView)findViewById(R.id.act_actionbar_Back);
        rechargeHistoryMain=(RelativeLayout)findViewById(R.id.recharge_history_main);
        progressBar=(MaterialishProgressWheel)findViewById(R.id.recharge_history_progressbar);
        mListView=(ListView)findViewById(R.id.recharge_list);
        list=new ArrayList<>();
        // Posted to the main thread's looper, so the load and the back icon's listener start half
        // a second after creation; a tap on the icon before then does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRechargeHistory();
                homeMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                });
            }
        }, 500);
    }
    /**
     * The endpoint sits in a protected method, so a subclass can point the same loading code at
     * another URL.
     */
    protected String historyUrl() {
        return "https://www.app-backend.example/appv1/recharge_historyv1.php";
    }
    /* Pull data from internet and populate the listview */
    protected void loadRechargeHistory(){
        // A missing network_state key counts as offline, so no request is made and only the
        // no-internet toast appears.
        if(sharedPreferences.getBoolean("network_state",false)) {
            AsyncHttpClient client = new  AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Missing id or mobile keys are sent as empty strings rather than omitted.
            params.put("id",sharedPreferences.getString("id",""));
            params.put("mobile",sharedPreferences.getString("mobile",""));
            // The returned client is the one used, so the reassignment keeps whatever headers
            // AuthUtils attaches.
            client = new AuthUtils(this).getAuthHeaderClient(client);
            client.post(historyUrl(),new AuthUtils(this).setExtraAuth(params),new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String strResponse = null;
                    try {
                        // If UTF-8 decoding throws, strResponse stays null and the whole success
                        // branch is skipped, leaving the progress wheel visible.
                        strResponse = new ResponseHelper(RedeemHistoryActivity.this).getJSON(new String(responseBody,"UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if(strResponse!=null){
                        try{
                            JSONObject jobj=new JSONObject(strResponse);
                            // getInt throws a JSONException when "success" is absent, which the
                            // catch below prints.
                            if(jobj.getInt("success")==1){
                                JSONArray entries=jobj.getJSONArray("response");
                                for(int i=0;i<entries.length();i++){
                                    RechargeHistoryItem item=new RechargeHistoryItem();
                                    JSONObject entry=entries.getJSONObject(i);
                                    // The amount arrives as a string and is parsed to a float,
                                    // e.g. "12.50" becomes 12.5f.
                                    item.setAmount(Float.parseFloat(entry.getString("amount")));
                                    item.setDate(entry.getString("today"));
                                    item.setId(entry.getString("txid"));
                                    // Type and number share one field split over two lines, e.g.
                                    // type "UPI" and number "9876543210" give "UPI:\n9876543210".
                                    item.setMobile(entry.getString("type")+":\n"+entry.getString("mobilenumber"));
                                    item.setStatus(entry.getString("status"));
                                    list.add(item);
                                }
                                // The adapter is built once, after the loop, over the filled list.
                                adapter=new RechargeHistoryAdapter(RedeemHistoryActivity.this, list);
                                mListView.setAdapter(adapter);
                                rechargeHistoryMain.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A 401 goes to AuthUtils.on401Error; any other failure status shows the
                    // no-internet toast.
                    if(statusCode==401){
                        new AuthUtils(RedeemHistoryActivity.this).on401Error();
                    }else{
                        new ToastUtils(RedeemHistoryActivity.this).showNoInternetToast();
                    }
                }
            });
        }else{
            new ToastUtils(this).showNoInternetToast();
        }
    }
}

package com.belnotix.ninja;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnotix.ninja.adapters.RechargeHistoryAdapter;
import com.belnotix.ninja.constants.WebUrls;
import com.belnotix.ninja.datamodels.RechargeHistoryItem;
import com.belnotix.ninja.swipebackutils.SwipeBackActivity;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's wallet entries. The server answers in the same shape as the recharge history,
 * so the rows and the layout are RedeemHistoryActivity's.
 */
public class WalletHistoryActivity extends SwipeBackActivity {

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recharge_history);
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.act_actionbar_text)).setText("Wallet History");
        findViewById(R.id.act_actionbar_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadWalletHistory();
    }

    private void loadWalletHistory() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!sharedPreferences.getBoolean("network_state", false)) {
            new ToastUtils(this).showNoInternetToast();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("id", sharedPreferences.getString("id", ""));
        params.put("mobile", sharedPreferences.getString("mobile", ""));
        new AuthUtils(this).getAuthHeaderClient(new AsyncHttpClient()).post(WebUrls.WALLET_HISTORY, new AuthUtils(this).setExtraAuth(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jobj = new JSONObject(new ResponseHelper(WalletHistoryActivity.this).getJSON(new String(responseBody, "UTF-8")));
                    if (jobj.getInt("success") == 1) {
                        ArrayList<RechargeHistoryItem> list = new ArrayList<>();
                        JSONArray j = jobj.getJSONArray("response");
                        for (int i = 0; i < j.length(); i++) {
                            JSONObject entry = j.getJSONObject(i);
                            RechargeHistoryItem item = new RechargeHistoryItem();
                            item.setAmount(Float.parseFloat(entry.getString("amount")));
                            item.setDate(entry.getString("today"));
                            item.setId(entry.getString("txid"));
                            item.setMobile(entry.getString("type") + ":\n" + entry.getString("mobilenumber"));
                            item.setStatus(entry.getString("status"));
                            list.add(item);
                        }
                        ((ListView) findViewById(R.id.recharge_list)).setAdapter(new RechargeHistoryAdapter(WalletHistoryActivity.this, list));
                        findViewById(R.id.recharge_history_main).setVisibility(View.VISIBLE);
                        findViewById(R.id.recharge_history_progressbar).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 401)
                    new AuthUtils(WalletHistoryActivity.this).on401Error();
                else
                    new ToastUtils(WalletHistoryActivity.this).showNoInternetToast();
            }
        });
    }
}

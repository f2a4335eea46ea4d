/*
 * Shows four notification switches, loads their saved states from the server 400 ms after the
 * activity is created, and posts each later change back one setting at a time. Both requests run
 * only when the network_state preference is true, carry the stored id and mobile, and pass through
 * AuthUtils; without network a no-internet toast appears. The fragment is the listener for all
 * four toggles, attached right after the load request is queued. Because the response is handled
 * after that, any toggle whose state the loaded settings change also fires sendToServer with the
 * value just read.
 */
package com.belnotix.ninja;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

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

/**
 * Each toggle's view id picks the server key in sendToServer, and loadNotifToggles reads the same
 * four keys back.
 */
public class NotificationsFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Bound in onCreateView and used later from the delayed runnable and the network callbacks.
     */
    ToggleButton dailyCredits, newOffers, referralCredits, offerCredits;
    View rootView;
    private SharedPreferences sharedPreferences;
    private Tracker mTracker;

    /**
     * Reports a "Notifications" screen view on each resume; the cast needs the application to be a
     * CashNinjaApp.
     */
    @Override
    public void onResume() {
        mTracker = ((CashNinjaApp) getActivity().getApplication())
                .getDefaultTracker();
        mTracker.setScreenName("Notifications");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs 400 ms later on the main thread, after onCreateView has bound the toggles.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The request is only queued here, so the four listeners below are in place before
                // its callback runs.
                loadNotifToggles();
                dailyCredits.setOnCheckedChangeListener(NotificationsFragment.this);
                newOffers.setOnCheckedChangeListener(NotificationsFragment.this);
                referralCredits.setOnCheckedChangeListener(NotificationsFragment.this);
                offerCredits.setOnCheckedChangeListener(NotificationsFragment.this);
            }
        }, 400);
    }

    /**
     * Fills the toggles from the server's saved settings. Any exception thrown while building or
     * sending the request is caught and dropped.
     */
    protected void loadNotifToggles() {

        try {
            if (sharedPreferences.getBoolean("network_state", false)) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams mParams = new RequestParams();
                mParams.put("id", sharedPreferences.getString("id", ""));
                mParams.put("mobile", sharedPreferences.getString("mobile", ""));
                new AuthUtils(getActivity()).getAuthHeaderClient(client).post("https://www.rewards-app.example/appv1/notifications.php",
                        new AuthUtils(getActivity()).setExtraAuth(mParams), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Stays null if the body cannot be decoded as UTF-8, which skips the
                        // update; a null from ResponseHelper does the same.
                        String result = null;
                        try {
                            ResponseHelper helper = new ResponseHelper(getActivity());
                            result = helper.getJSON(new String(responseBody, "UTF-8"));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (result != null) {
                            JSONObject mObj = null;
                            try {
                                mObj = new JSONObject(result);
                                int success = mObj.getInt("success");
                                // Toggles are set only when success equals 1; any other value
                                // leaves them as they are.
                                if (success == 1) {
                                    /* "daily_credits":1,"referal_credits":1,"offers_credit":1,"new_offers":1 */
                                    try {
                                        // A field of 1 checks its toggle, and any other number
                                        // unchecks it. The reads run in order inside one try, so
                                        // if offers_credit is missing, dailyCredits is set but
                                        // newOffers and referralCredits keep their state.
                                        dailyCredits.setChecked(mObj.getInt("daily_credits") == 1);
                                        offerCredits.setChecked(mObj.getInt("offers_credit") == 1);
                                        newOffers.setChecked(mObj.getInt("new_offers") == 1);
                                        referralCredits.setChecked(mObj.getInt("referal_credits") == 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A 401 goes to AuthUtils with the application context; every other
                        // failure shows the no-internet toast.
                        if (statusCode == 401) {
                            new AuthUtils(getActivity().getApplicationContext()).on401Error();
                        } else
                            new ToastUtils(getActivity()).showNoInternetToast();
                    }
                });

            } else {
                new ToastUtils(getActivity()).showNoInternetToast();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read here so both requests can use the preferences once the delayed load runs.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rootView = inflater.
                inflate(R.layout.fragment_notifications, container, false);

        // The view ids bound here are the ones sendToServer matches to pick each server key.
        dailyCredits = (ToggleButton) rootView.findViewById(R.id.toggle_daily_credits);
        newOffers = (ToggleButton) rootView.findViewById(R.id.toggle_new_offers);
        offerCredits = (ToggleButton) rootView.findViewById(R.id.toggle_offers_credits);
        referralCredits = (ToggleButton) rootView.findViewById(R.id.toggle_referal_credits);

        return rootView;
    }

    /**
     * Fires for user taps and also for setChecked calls that change the state, including those
     * made from the loaded settings.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        sendToServer(buttonView.getId(), isChecked);
    }

    /**
     * Posts one setting, where value is 1 for checked and 0 for unchecked and type names the
     * server key. An id outside the four cases sends no type at all.
     */
    private void sendToServer(final int toggleId, boolean isChecked) {
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams mParams = new RequestParams();
            mParams.put("id", sharedPreferences.getString("id", ""));
            mParams.put("mobile", sharedPreferences.getString("mobile", ""));
            mParams.put("value", (isChecked) ? 1 : 0);
            switch (toggleId) {
                case R.id.toggle_daily_credits:
                    mParams.put("type", "daily_credits");
                    break;
                case R.id.toggle_new_offers:
                    mParams.put("type", "new_offers");
                    break;
                case R.id.toggle_offers_credits:
                    mParams.put("type", "offers_credit");
                    break;
                case R.id.toggle_referal_credits:
                    mParams.put("type", "referal_credits");
                    break;
            }
            // The toggle keeps its new state whatever the outcome: success is ignored, and failure
            // only reports.
            new AuthUtils(getActivity()).getAuthHeaderClient(client).post("https://www.rewards-app.example/appv1/save_notifications.php",
                    new AuthUtils(getActivity()).setExtraAuth(mParams), new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                // Same handling as the load: a 401 goes to AuthUtils, and anything else shows a
                // no-internet toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (statusCode == 401) {
                        new AuthUtils(getActivity().getApplicationContext()).on401Error();
                    } else
                        new ToastUtils(getActivity()).showNoInternetToast();
                }
            });
        } else
            new ToastUtils(getActivity()).showNoInternetToast();
    }

}

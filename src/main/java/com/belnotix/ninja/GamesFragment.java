/*
 * Lists games fetched from the server and can open one of them full screen once the list arrives.
 * A short delay after the activity is created, loadGames posts the stored user id and SDK level
 * with authentication added by AuthUtils. It fills the list from the response's games array and
 * then swaps the progress bar for the list. The click field carries a pending index from click()
 * into that response handler, and each resume reports a Games screen view to analytics.
 */
package com.belnotix.ninja;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnotix.ninja.adapters.GamesAdapter;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class GamesFragment extends Fragment {

    View rootView;
    private ListView mListView;
    private SharedPreferences sharedPreferences;
    private ArrayList<JSONObject> mArrayList;
    /**
     * Index of a game to open once the list loads; -1 means none is pending.
     */
    private int click = -1;

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
        t.setScreenName("Games");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_games, container, false);
        mListView = (ListView) rootView.findViewById(R.id.games_listview);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Handler is created on the main thread, so loadGames runs there 200 ms later; the
        // null check skips loading if the fragment has been detached in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    loadGames();
            }
        }, 200);
    }

    private void loadGames() {
        // Nothing is requested unless the stored network_state flag is true; the flag defaults to
        // false when unset.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient aClient = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("version", Build.VERSION.SDK_INT);
            String finalUrl = "https://www.app.example/appv1/games.php";
            // Both the client's headers and the request parameters pass through AuthUtils before
            // the request is sent.
            aClient = new AuthUtils(getActivity()).getAuthHeaderClient(aClient);
            aClient.post(finalUrl, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        ResponseHelper responseHelper = new ResponseHelper(getActivity());
                        // A null result from ResponseHelper leaves the views untouched, as does
                        // any exception while parsing, which the outer catch discards.
                        final String response = responseHelper.getJSON(new String(responseBody, "UTF-8"));
                        if (response != null) {
                            JSONObject gamesObject = new JSONObject(response);
                            // A fresh list replaces the previous one on every successful load, and
                            // a new adapter is set on it.
                            mArrayList = new ArrayList<>();
                            for (int x = 0; x < gamesObject.getJSONArray("games").length(); x++) {
                                mArrayList.add(gamesObject.getJSONArray("games").getJSONObject(x));
                            }
                            mListView.setAdapter(new GamesAdapter(getActivity(), mArrayList));
                            // A pending index is consumed here: after click(2), the third game's
                            // url is opened in GameFullScreenActivity. An index past the end, or a
                            // game without a url, skips the launch, and the index is reset either
                            // way.
                            if (click != -1) {
                                try {
                                    String url = mArrayList.get(click).getString("url");

                                    startActivity(new Intent(getActivity(), GameFullScreenActivity.class).putExtra("url", url));
                                } catch (Exception e) {
                                    //ignore exception
                                }
                                click = -1;
                            }
                            // Reached only after a response has been parsed, swapping the progress
                            // indicator for the list.
                            rootView.findViewById(R.id.news_progressbar).setVisibility(View.GONE);
                            rootView.findViewById(R.id.news_list).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        //ignore exception
                    }
                }

                // A failed request hides the progress bar: a refused sign-in signs out, any other
                // failure shows the no-internet message.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (statusCode == 401)
                        new AuthUtils(rootView.getContext()).on401Error();
                    else
                        new ToastUtils(rootView.getContext()).showNoInternetToast();
                    rootView.findViewById(R.id.news_progressbar).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Only stores the index; it takes effect in the next successful load, not at once, even when
     * the list is already shown.
     */
    public void click(int i) {
        click = i;
    }
}

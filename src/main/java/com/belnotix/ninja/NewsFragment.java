/*
 * Loads the news feed from the server 200 ms after the hosting activity is created and binds it to
 * the list through NewsAdapter. The request runs only when the stored network_state preference is
 * true, and it sends the stored user id and the device SDK level. A parsed response becomes a list
 * of feed objects. It may first open NewsDetailActivity for a position stored earlier by click(),
 * then gains blank entries and is shown. A 401 failure goes to AuthUtils, and any other failure
 * shows a no-internet toast.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnotix.ninja.adapters.NewsAdapter;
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

/**
 * Shows the news feed as a list. The feed is requested shortly after the activity is created, and
 * the progress bar stays up until a response parses or the request fails.
 */
public class NewsFragment extends Fragment {
    ListView mListView;
    /**
     * Kept so the network callbacks can reach the progress bar and the list after onCreateView has
     * returned.
     */
    View rootView;
    private SharedPreferences sharedPreferences;
    /**
     * Null until the first feed response parses; after that it holds the feed objects with the
     * blank entries inserted.
     */
    ArrayList<JSONObject> mArrayList;
    /**
     * Feed position waiting to be opened in NewsDetailActivity, where -1 means none. It is read
     * only inside the success callback, so a value set after the feed has loaded waits for the
     * next load.
     */
    private int click = -1;

    /**
     * Sends a "News" screen view to the app's default Analytics tracker on every resume; the cast
     * requires the application to be a CashNinjaApp.
     */
    @Override
    public void onResume() {
        super.onResume();
        Tracker mTracker = ((CashNinjaApp) getActivity().getApplication())
                .getDefaultTracker();
        mTracker.setScreenName("News");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup
            container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.
                inflate(R.layout.tab_news, container, false);
        mListView = (ListView) rootView.findViewById(R.id.news_list);
        // Fetched here so the preferences are ready before the delayed load in onActivityCreated
        // reads them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load runs 200 ms later on the main thread, and the null check skips it if the
        // fragment has been detached by then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null)
                    getNewsList();
            }
        }, 200);
    }

    private void getNewsList() {
        // When network_state is false or absent, no request is made and the fragment stays as
        // inflated.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient mClient = new AsyncHttpClient();
            RequestParams mParams = new RequestParams();
            // A missing id is sent as an empty string.
            mParams.put("id", sharedPreferences.getString("id", ""));
            mParams.put("version", Build.VERSION.SDK_INT);
            new AuthUtils(getActivity()).getAuthHeaderClient(mClient).post("https://www.rewards-app.example/appv1/newsfeed.php",
                    new AuthUtils(getActivity()).setExtraAuth(mParams), new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Any exception while parsing or binding, such as a missing newsfeed key, is
                    // caught and dropped, so the list is not shown for that response.
                    try {
                        ResponseHelper helper = new ResponseHelper(getActivity());
                        String result = helper.getJSON(new String(responseBody, "UTF-8"));

                        // A null result from ResponseHelper skips everything below and leaves the
                        // list unchanged.
                        if (result != null) {
                            JSONObject mObj = new JSONObject(result);
                            mArrayList = new ArrayList<>();
                            int mLength = mObj.getJSONArray("newsfeed").length();
                            for (int i = 0; i < mLength; i++)
                                mArrayList.add(mObj.getJSONArray("newsfeed").getJSONObject(i));

                            // The stored index is applied before the blank entries go in, so it
                            // counts only real feed items. The image URL loses its query string,
                            // so a.jpg?w=300 is passed as a.jpg.
                            if (click != -1)
                                startActivity(new Intent(getActivity(), NewsDetailActivity.class)
                                        .putExtra("img", mArrayList.get(click).getString("image").split("\\?")[0])
                                        .putExtra("desc", mArrayList.get(click).getString("description"))
                                        .putExtra("title", mArrayList.get(click).getString("title")));
                            // Cleared so that each stored position opens the detail screen only
                            // once.
                            click = -1;


                            // Insert an empty placeholder entry after every third news item
                            for (int i = 0; i < mLength / 3; i++) {
                                JSONObject object = new JSONObject();
                                // Inserts at indices 3, 7, 11 and so on. Each earlier insert
                                // shifts the rest, so every placeholder follows three real items.
                                // The count is mLength/3: 10 items give 3 placeholders at 3, 7
                                // and 11, for 13 entries, matching the adapter's ad rows.
                                mArrayList.add(((i + 1) * 4) - 1, object);
                            }

                            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                            // Converts the width to dp: 1080 px at density 3.0 gives 360, and the
                            // adapter receives 340.
                            int width = (int) (metrics.widthPixels / metrics.density);

                            mListView.setAdapter(new NewsAdapter(getActivity(),mArrayList, width - 20));
                            rootView.findViewById(R.id.news_progressbar).setVisibility(View.GONE);
                            rootView.findViewById(R.id.news_list).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (statusCode == 401)
                        new AuthUtils(rootView.getContext()).on401Error();
                    else
                        new ToastUtils(rootView.getContext()).showNoInternetToast();
                    // Only the progress bar is hidden here; the list keeps its initial visibility
                    // from the layout.
                    rootView.findViewById(R.id.news_progressbar).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Stores a feed position for the next successful load to open; it does not start a request
     * itself.
     */
    public void click(int pos) {
        click = pos;
    }

}

/*
 * Shows a swipe-to-refresh list of earning offers fetched from a server, topped by a header view
 * with an invite text and a link. The fragment registers for the "install" broadcast in onCreate
 * and drops it in onDestroy; that broadcast and the swipe gesture both trigger a reload.
 * onActivityCreated waits 500 ms, then wires the listeners, loads SharedPreferences and calls
 * loadOffers, which reads those preferences and so depends on that order. loadOffers posts the
 * stored id and SDK level with auth from AuthUtils, turns the JSON into Offer objects, filters
 * them, inserts ad and shortcut entries at fixed positions and installs a fresh adapter.
 */
package com.belnotix.ninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnotix.ninja.adapters.OffersAdapter;
import com.belnotix.ninja.datamodels.Enums;
import com.belnotix.ninja.datamodels.Offer;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.PackageManagerUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllOffersFragment extends Fragment {

    SwipeRefreshLayout mSwipeRefreshLayout;
    ListView mListView;
    private SharedPreferences sharedPreferences;
    View rootView;
    ArrayList<Offer> offersList;
    private TextView whatsAppText;
    private View headerView;

    /**
     * Reloads when an app install is announced by clearing the shown list and refreshing it; any
     * exception here, such as one raised before the list or adapter exist, is swallowed.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                mSwipeRefreshLayout.setRefreshing(true);
                offersList.clear();
                loadOffers();
                ((OffersAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregisterReceiver in onDestroy, so the receiver lives as long as the
        // fragment.
        getActivity().registerReceiver(installReceiver, new IntentFilter("install"));
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_all_offers, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.offer_headerview, null);
        whatsAppText = (TextView) headerView.findViewById(R.id.whatsapp_text);
        mListView = (ListView) rootView.findViewById(R.id.offers_gridview);
        // With a header present, ListView wraps the adapter in a HeaderViewListAdapter, which is
        // why the install receiver unwraps it; on older Android the header must also be added
        // before setAdapter.
        mListView.addHeaderView(headerView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Handler belongs to the main thread, so this block runs on the UI thread 500 ms
        // later; any exception inside it is caught and dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            mSwipeRefreshLayout.setRefreshing(true);
                            loadOffers();
                        }
                    });
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    whatsAppText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ReferActivity.class);
                            startActivity(intent);
                        }
                    });
                    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // Image loading pauses during a fling and resumes in every other
                            // scroll state.
                            if (scrollState == SCROLL_STATE_FLING) {
                                ImageLoader.getInstance().pause();
                            } else {
                                ImageLoader.getInstance().resume();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });
                    loadOffers();
                } catch (Exception e) {
                }
            }
        }, 500);


    }

    @Override
    public void onResume() {
        // A screen view named "Offers" is sent on every resume, not only on first display.
        Tracker mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Offers");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    private void loadOffers() {
        // No request is made unless the stored "network_state" flag is true. Otherwise the
        // spinner stops and a toast is shown.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // An empty id is sent when none has been stored.
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("version", Build.VERSION.SDK_INT);
            client = new AuthUtils(getActivity()).getAuthHeaderClient(client);
            client.post("https://api.offers.example/appv1/homev3.php", new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = null;
                    try {
                        // ResponseHelper turns the raw UTF-8 body into the JSON text; if decoding
                        // throws, response stays null and nothing further happens.
                        response = new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Any success value other than 1 leaves the list and the spinner as
                            // they were.
                            if (jsonObject.getInt("success") == 1) {
                                final JSONArray jsonArray = jsonObject.getJSONArray("response");
                                whatsAppText.setText(jsonObject.getString("invite_friend"));
                                headerView.findViewById(R.id.hyperlink).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {

                                            // The link is read from the captured response at click
                                            // time, so each load replaces it with the latest
                                            // value.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("sansan")));
                                            startActivity(browserIntent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                                whatsAppText.setVisibility(View.VISIBLE);
                                String inviteText = jsonObject.getString("invite_text");
                                // save in sharedPrefs
                                sharedPreferences.edit().putString("refer_text", jsonObject.getString("refer_earn")).putString("invite_text", inviteText).commit();
                                // split the json and initiate offersList
                                offersList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Offer offer = new Offer();
                                    JSONObject j = jsonArray.getJSONObject(i);
                                    offer.setOfferSuccess(j.getString("success_rate"));
                                    offer.setOfferCount(j.getString("increment_id"));
                                    offer.setOfferId(j.getInt("off_id"));
                                    offer.setOfferName(j.getString("sponsor_name"));
                                    // A non-numeric credits value, or any missing key in any
                                    // offer, throws and is caught below, abandoning the whole
                                    // load.
                                    offer.setOfferValue(Float.parseFloat(j.getString("credits")));
                                    offer.setOfferDescription(j.getString("description1"));
                                    offer.setOfferDetailedDescription(j.getString("description3"));
                                    offer.setOfferImageUrl(j.getString("sponsors"));
                                    offer.setOfferSubtext(j.getString("description"));
                                    offer.setOfferExtraVal(j.getString("package_name"));
                                    offer.setOfferLink(j.getString("link"));
                                    JSONArray stepsArray = j.getJSONArray("steps");
                                    String[] steps = new String[stepsArray.length()];
                                    for (int k = 0; k < stepsArray.length(); k++) {
                                        steps[k] = stepsArray.get(k).toString();
                                    }
                                    offer.setOfferSteps(steps);
                                    // Types other than the five matched here leave the offer type
                                    // unset.
                                    String s = j.getString("type");
                                    if (s.equals("clicknearn")) {
                                        offer.setOfferType(Enums.offerTypes.CLICK);
                                    } else if (s.equals("install")) {
                                        offer.setOfferType(Enums.offerTypes.INSTALL);
                                    } else if (s.equals("shareearn")) {
                                        offer.setOfferType(Enums.offerTypes.SHARE);
                                    } else if (s.equals("register")) {
                                        offer.setOfferType(Enums.offerTypes.REGISTER);
                                    } else if (s.equals("appretain")) {
                                        offer.setOfferType(Enums.offerTypes.RETAIN);
                                    }
                                    // skip likenearn offers and install offers whose app is already installed
                                    if (!(s.equals("likenearn") || s.equals("install")) || (s.equals("install") && !new PackageManagerUtils(getActivity()).isAppInstalled(j.getString("package_name")))) {
                                        offersList.add(offer);
                                    }
                                }

                                // append advertisements
                                int adCount = offersList.size() / 4;
                                for (int i = 0; i < adCount; i++) {
                                    Offer offerAd = new Offer();
                                    offerAd.setOfferType(i % 2 == 0 ? Enums.offerTypes.AD_G : Enums.offerTypes.AD_FB);
                                    offersList.add(4 * (i + 1) - 1, offerAd);
                                }
                                // Converts the width from pixels to dp; for example, 1080 px at
                                // density 3 gives 360 dp, and the adapter receives 340.
                                int screenWidthDp = (int) (getActivity().getResources().getDisplayMetrics().widthPixels / getActivity().getResources().getDisplayMetrics().density);
                                // astrology offer
                                Offer astrologyOffer = new Offer();
                                astrologyOffer.setOfferName("astrology");
                                astrologyOffer.setOfferType(Enums.offerTypes.LINK_OTHER_SCREEN);
                                // Each shortcut goes to a fixed index when the list is long enough
                                // and to the front otherwise. With 3 offers, astrology lands at 2,
                                // then news, games, quiz and win each go to index 0, ending as
                                // win, quiz, games, news, o0, o1, astrology, o2.
                                offersList.add(offersList.size() > 2 ? 2 : 0, astrologyOffer);

                                JSONObject newsfeeds = jsonObject.getJSONObject("newsfeed");

                                Offer newsFeedOffer = new Offer();
                                // The news entry reuses the offer id to carry the position given
                                // in the newsfeed object.
                                newsFeedOffer.setOfferId(newsfeeds.getInt("position"));
                                newsFeedOffer.setOfferName("news");
                                // The description holds the whole newsfeed object as JSON text,
                                // unlike the other shortcuts, which carry a plain string.
                                newsFeedOffer.setOfferDescription(jsonObject.getString("newsfeed"));
                                newsFeedOffer.setOfferType(Enums.offerTypes.LINK_OTHER_SCREEN);
                                offersList.add(offersList.size() > 4 ? 4 : 0, newsFeedOffer);

                                Offer gameOffers = new Offer();
                                gameOffers.setOfferName("games");
                                gameOffers.setOfferType(Enums.offerTypes.LINK_OTHER_SCREEN);
                                gameOffers.setOfferDescription(jsonObject.getString("games"));
                                offersList.add(offersList.size() > 8 ? 8 : 0, gameOffers);
                                // quiz offers
                                Offer quizOffer = new Offer();
                                quizOffer.setOfferName("quiz");
                                quizOffer.setOfferType(Enums.offerTypes.LINK_OTHER_SCREEN);
                                offersList.add(offersList.size() > 10 ? 10 : 0, quizOffer);
                                // my winnings
                                Offer winOffer=new Offer();
                                winOffer.setOfferName("win");
                                winOffer.setOfferDescription(jsonObject.getString("win_img"));
                                winOffer.setOfferType(Enums.offerTypes.LINK_OTHER_SCREEN);
                                offersList.add(offersList.size() > 12 ? 12 : 0, winOffer);

                                // A new adapter is built on every load instead of updating the old
                                // one; the list is 20 dp narrower than the screen.
                                mListView.setAdapter(new OffersAdapter(getActivity(), offersList, screenWidthDp - 20));
                                rootView.findViewById(R.id.offer_progressbar).setVisibility(View.GONE);
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Every failure stops the spinner; a 401 goes to AuthUtils to handle the
                    // credentials, and any other status shows the no-internet toast.
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (statusCode == 401) {
                        // invalid credentials
                        new AuthUtils(getActivity()).on401Error();
                    } else {
                        new ToastUtils(getActivity()).showNoInternetToast();
                    }
                }
            });
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }
}

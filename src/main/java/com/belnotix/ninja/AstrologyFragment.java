/*
 * Shows today's date, a native ad sized to the screen width, and twelve zodiac tiles that each
 * open a detail screen with that sign's horoscope fetched from the server. onCreateView inflates
 * the layout and reads the default preferences. onActivityCreated then posts a 200 ms delayed task
 * that fills in the date, places the ad and calls getAstrology. A successful response stores the
 * sign array in astroArray and binds the tile listeners. It then replays any tile requested
 * earlier through click(int) and swaps the progress bar for the content. The pending tile lives in
 * the click field and is read only once a response has been parsed, so click(int) has to be called
 * before that point to take effect.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tiles are bound by fixed position in the server array: aries uses index 0 and each later sign
 * uses the next index, so pisces uses 11. The server's ordering has to match this tile order.
 */
public class AstrologyFragment extends Fragment {

    /**
     * Kept so the delayed task and the asynchronous response handlers can look up views long after
     * onCreateView has returned.
     */
    View rootView;
    /**
     * Assigned in onCreateView, so getAstrology must not run before the view has been created.
     */
    private SharedPreferences sharedPreferences;
    private RelativeLayout adViewLayout;
    private NativeExpressAdView adView;
    Bundle args;
    private Object astrology;
    /**
     * Stays null until a response parses. Every tile listener reads it when tapped, not when
     * bound, so a later response would replace the data those listeners show.
     */
    private JSONArray astroArray;
    /**
     * Pending tile to open: 1 for aries through 12 for pisces, and 0 for none. It is set by
     * click(int) and cleared after the response handler has replayed it.
     */
    private int click;

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, including returns from the detail screen. This
        // relies on the application object being a CashNinjaApp.
        Tracker mTracker = ((CashNinjaApp) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Astrology");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.astrology, container, false);
        adViewLayout = (RelativeLayout) rootView.findViewById(R.id.ad_view_layout);
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The work waits 200 ms on the main thread. By then the fragment may have been detached,
        // which is why run checks getActivity first and does nothing when it is null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                TextView tv = (TextView) rootView.findViewById(R.id.date_tv);
                tv.setText("Today's Astrology" + " - " + getDate());

                adView = new NativeExpressAdView(getActivity());

                DisplayMetrics outMetrics = getActivity().getResources().getDisplayMetrics();
                float density  = outMetrics.density;
                float widthPixels = outMetrics.widthPixels;

                // Converts the screen width from pixels to density-independent units. For example,
                // 1080 px at density 3.0 gives 360, so the ad below is requested at 340 by 80.
                int width = (int) (widthPixels / density);

                AdSize adSize = new AdSize(width - 20, 80);
                adView.setAdSize(adSize);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                AdRequest adRequest = new AdRequest.Builder()
                        .setIsDesignedForFamilies(false)
                        .addTestDevice("77715D4666C6F5DE8ADB0B2B9A707136")
                        .addTestDevice("850E758209CA7361C4B8184386B148B3")
                        .build();

                adView.loadAd(adRequest);
                // The ad is added to the layout before the data request starts, so it can load
                // while the horoscope response is pending.
                adViewLayout.addView(adView);

                // Runs only after the activity check above passes. Because the post happens once
                // per onActivityCreated, one request is made each time the fragment's activity is
                // created.
                getAstrology();
            }
        }, 200);
    }


    /**
     * Formats the current time with the device's default locale and time zone. The day and month
     * are zero-padded to two digits, so the fifth day of the third month gives "05/03/" followed
     * by the four-digit year.
     */
    private String getDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        return formatter.format(date);
    }

    /**
     * Sends a request only when the stored "network_state" flag is true. Otherwise nothing is
     * sent, and the progress bar stays up because only a response hides it.
     */
    public void getAstrology() {
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The stored id defaults to an empty string, so a request is still sent when no id has
            // been saved.
            params.put("id", sharedPreferences.getString("id", ""));
            // Android SDK level of the device
            params.put("version", Build.VERSION.SDK_INT);
            // The client and the params each go through their own AuthUtils instance before the
            // POST. Both are built from getActivity(), which at this point is the activity the
            // delayed task has just checked.
            new AuthUtils(getActivity()).getAuthHeaderClient(client)
                    .post("https://api.example/appv1/astrology.php", new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                // ResponseHelper turns the raw body into the JSON text to parse.
                                // When it yields null, the whole block below is skipped, so no
                                // tile gets a listener and the progress bar stays visible.
                                ResponseHelper responseHelper = new ResponseHelper(getActivity());
                                String data = responseHelper.getJSON(new String(responseBody, "UTF-8"));
                                if (!(data == null)) {
                                    JSONObject astrologyData = new JSONObject(data);
                                    // A missing "astrology" key throws JSONException here, which
                                    // is caught below. The listeners are then never bound and the
                                    // loading state remains.
                                    astroArray = astrologyData.getJSONArray("astrology");

                                    // Each tile listener follows the same pattern: it fetches its
                                    // fixed index, then starts ZodiacSignActivity with the sign's
                                    // image resource, the "horoscope" text as "desc" and the
                                    // "sign" text as "title". If the array is shorter than the
                                    // index or a key is missing, the exception is swallowed and
                                    // the tap does nothing.
                                    rootView.findViewById(R.id.aries_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(0);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.aries)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.taurus_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(1);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.taurus)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.gemini_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(2);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.gemini)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.cancer_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(3);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.cancer)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.leo_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(4);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.leo)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.virgo_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(5);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.virgo)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.libra_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(6);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.libra)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.scorpio_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(7);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.scorpio)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.sagittarius_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(8);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.sagittarius)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.capricorn_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(9);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.capricorns)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.aquarius_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(10);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.aquarius)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    rootView.findViewById(R.id.pisces_block).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject astroData = astroArray.getJSONObject(11);
                                                startActivity(
                                                        new Intent(getActivity(),
                                                                ZodiacSignActivity.class)
                                                                .putExtra("img", R.drawable.pisces)
                                                                .putExtra("desc", astroData.getString("horoscope")).putExtra("title", astroData.getString("sign")));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    // Replays a tile chosen before the data arrived. Each case n
                                    // taps the tile bound to index n - 1; for example, click(5)
                                    // opens leo with astroArray entry 4. A value outside 1 to 12
                                    // matches no case and is simply cleared.
                                    if (click != 0) {
                                        switch (click) {
                                            case 1:
                                                // performClick runs the listener bound just above,
                                                // so this has to come after all twelve
                                                // setOnClickListener calls.
                                                rootView.findViewById(R.id.aries_block).performClick();
                                                break;
                                            case 2:
                                                rootView.findViewById(R.id.taurus_block).performClick();
                                                break;
                                            case 3:
                                                rootView.findViewById(R.id.gemini_block).performClick();
                                                break;
                                            case 4:
                                                rootView.findViewById(R.id.cancer_block).performClick();
                                                break;
                                            case 5:
                                                rootView.findViewById(R.id.leo_block).performClick();
                                                break;
                                            case 6:
                                                rootView.findViewById(R.id.virgo_block).performClick();
                                                break;
                                            case 7:
                                                rootView.findViewById(R.id.libra_block).performClick();
                                                break;
                                            case 8:
                                                rootView.findViewById(R.id.scorpio_block).performClick();
                                                break;
                                            case 9:
                                                rootView.findViewById(R.id.sagittarius_block).performClick();
                                                break;
                                            case 10:
                                                rootView.findViewById(R.id.capricorn_block).performClick();
                                                break;
                                            case 11:
                                                rootView.findViewById(R.id.aquarius_block).performClick();
                                                break;
                                            case 12:
                                                rootView.findViewById(R.id.pisces_block).performClick();
                                                break;
                                        }
                                        // Cleared so that a later successful response does not
                                        // reopen the same sign.
                                        click = 0;
                                    }
                                    // The content is revealed only on this path, where the data
                                    // parsed. Any exception above skips both visibility changes.
                                    rootView.findViewById(R.id.astrology_progressbar).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.rootview).setVisibility(View.VISIBLE);
                                }
                            } catch (UnsupportedEncodingException e) {
                                // Java requires every platform to support UTF-8, so this branch
                                // only satisfies the checked exception from the String
                                // constructor.
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A failed request hides the progress bar: a refused sign-in signs out, any
                        // other failure shows the no-internet message.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Either way, the content view is not revealed after a failure; only
                            // the progress bar is hidden.
                            if (statusCode == 401)
                                new AuthUtils(rootView.getContext()).on401Error();
                            else
                                new ToastUtils(rootView.getContext()).showNoInternetToast();
                            rootView.findViewById(R.id.astrology_progressbar).setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Only records the request. The tile opens when a successful response is next handled in
     * getAstrology, and nothing happens if that response has already been processed.
     */
    public void click(int n) {
        click = n;
    }

}

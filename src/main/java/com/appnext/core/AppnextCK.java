/*
 * Does the module's tracking work on the shared background executor. Impressions and server
 * notifications are one-off HTTP calls whose failures are only logged. resolve walks a click
 * link's redirect chain by hand and posts the outcome to an IMarket on the main thread. Cookies
 * set along that chain go into the WebView CookieManager, where AppnextHelperClass.getCookie can
 * read them later.
 */
package com.appnext.core;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Click and impression tracking: resolves an ad's click link to its market link, reports
 * impressions and tells the ad server what happened after a click.
 */
public class AppnextCK {

    /**
     * serverNotify appends the action name to this base; for example, "SetOpenV1" targets
     * NOTIFY_URL + "SetOpenV1".
     */
    private static final String NOTIFY_URL = "https://admin.example/AdminService.asmx/";

    public interface IMarket {
        void onMarket(String url);

        void error(String error);
    }

    public void adImpression(AppnextAd ad) {
        call(ad.getUrlImpression(), null);
    }

    /**
     * Passing a non-null params map makes performURLCall send these four values as a form POST.
     */
    public void serverNotify(String guid, String bannerID, String placementID, String vid, String action) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("guid", guid);
        params.put("bannerid", bannerID);
        params.put("placementid", placementID);
        params.put("vid", vid);
        call(NOTIFY_URL + action, params);
    }

    /**
     * Follows the link's redirects (keeping the cookies they set) up to a market:// link, then calls
     * market.onMarket with it, or market.error, on the main thread.
     */
    void resolve(final String link, final IMarket market) {
        AppnextHelperClass.runInBackground(new Runnable() {
            @Override
            public void run() {
                String url = link;
                String error = null;
                try {
                    for (int hops = 0; !url.startsWith("market://"); hops++) {
                        // Allows ten requests at most: if the Location of the tenth reply is still
                        // not a market link, the check at hops 10 throws. A link with a scheme
                        // other than http or https also fails here.
                        if (hops == 10 || !url.startsWith("http")) {
                            throw new IOException("no market link: " + url);
                        }
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Redirects are followed by hand so that each hop's cookies and Location
                        // header can be read.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        int code = connection.getResponseCode();
                        // Header index 0 is the status line, so the scan starts at 1; each
                        // Set-Cookie header is stored under the URL that sent it.
                        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                                CookieManager.getInstance().setCookie(url, connection.getHeaderField(i));
                            }
                        }
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        // Only a 3xx reply with a Location header continues the chain; for
                        // example, a 200, or a 302 without Location, ends it as an error.
                        if (code / 100 != 3 || location == null) {
                            throw new IOException("HTTP " + code + " without redirect for " + url);
                        }
                        // Location is used as given, so a relative one such as "/next" fails the
                        // http check on the next pass.
                        url = location;
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                // After a failure, url holds the last link reached, but only the error is
                // delivered.
                final String marketUrl = url;
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            market.onMarket(marketUrl);
                        } else {
                            market.error(failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the call without waiting for it; the caller never learns the outcome.
     */
    private void call(final String url, final HashMap<String, String> params) {
        AppnextHelperClass.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    AppnextHelperClass.performURLCall(url, params);
                } catch (IOException e) {
                    AppnextHelperClass.log("call failed: " + e);
                }
            }
        });
    }
}

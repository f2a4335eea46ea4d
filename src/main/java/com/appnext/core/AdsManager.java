package com.appnext.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads a placement's ads from the ad server on a background thread, keeps them per placement and
 * lets the subclass prepare them (SyncCustomAdLoad) before the listener hears of them on the main
 * thread.
 */
public abstract class AdsManager {

    public interface AdListener {
        void loaded(ArrayList<AppnextAd> ads);

        void error(String error);
    }

    private final Map<String, AdContainer> containers = new ConcurrentHashMap<String, AdContainer>();

    protected abstract boolean adFilter(AppnextAd ad);

    protected abstract String urlForAds(Context context, String placementID);

    protected abstract void onError(String error, String placementID);

    protected abstract void SyncCustomAdLoad(Context context, AdContainer adContainer) throws Exception;

    /** The placement's ads: those already loaded, else a fresh load. */
    public void getAdList(Context context, String placementID, AdListener listener) {
        AdContainer container = getContainer(placementID);
        if (container != null) {
            deliver(listener, container.getAds(), null);
        } else {
            load(context.getApplicationContext(), placementID, listener);
        }
    }

    /** Loads the placement's ads again, so the next unshown ad gets ready. */
    public void forceUpdate(Context context, String placementID) {
        load(context.getApplicationContext(), placementID, null);
    }

    public AppnextAd parseAd(String json) {
        try {
            return new AppnextAd(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public String getAdJSON(AppnextAd ad) {
        return ad.getJSON();
    }

    protected AdContainer getContainer(String placementID) {
        return containers.get(placementID);
    }

    protected void reportError(String error, String placementID) {
        onError(error, placementID);
    }

    private void load(final Context context, final String placementID, final AdListener listener) {
        AppnextHelperClass.runInBackground(new Runnable() {
            @Override
            public void run() {
                AdContainer container;
                try {
                    JSONArray apps = new JSONObject(AppnextHelperClass.performURLCall(urlForAds(context, placementID), null)).getJSONArray("apps");
                    ArrayList<AppnextAd> ads = new ArrayList<AppnextAd>();
                    for (int i = 0; i < apps.length(); i++) {
                        AppnextAd ad = new AppnextAd(apps.getJSONObject(i));
                        if (adFilter(ad)) {
                            ads.add(ad);
                        }
                    }
                    container = new AdContainer(placementID, ads);
                } catch (Exception e) {
                    onError(e.toString(), placementID);
                    deliver(listener, null, e.toString());
                    return;
                }
                // SyncCustomAdLoad finds the container by its placement, so it is registered first;
                // a failed preparation drops it again (the subclass reports its own failures).
                containers.put(placementID, container);
                try {
                    SyncCustomAdLoad(context, container);
                } catch (Exception e) {
                    containers.remove(placementID, container);
                    deliver(listener, null, e.getMessage());
                    return;
                }
                deliver(listener, container.getAds(), null);
            }
        });
    }

    private void deliver(final AdListener listener, final ArrayList<AppnextAd> ads, final String error) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ads != null) {
                    listener.loaded(ads);
                } else {
                    listener.error(error);
                }
            }
        });
    }
}

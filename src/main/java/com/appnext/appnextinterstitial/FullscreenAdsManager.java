/*
 * Loads the ad list for a placement, picks the first ad that has a video URL and has not been
 * shown, and caches that ad's video file in app storage. urlForAds builds the list request;
 * SyncCustomAdLoad then fetches the page HTML, selects the ad, picks a video URL by the configured
 * length and downloads it unless the file is already there. The shown-banner list is shared state:
 * setShown fills it, getFirst skips its entries, and it is cleared once no ad is left. isReady
 * repeats the same selection and file naming, so both must stay in step to find the same file.
 */
package com.appnext.appnextinterstitial;

import android.content.Context;

import com.appnext.core.AdContainer;
import com.appnext.core.AdsManager;
import com.appnext.core.AppnextAd;
import com.appnext.core.AppnextHelperClass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class FullscreenAdsManager extends AdsManager {

    private static FullscreenAdsManager instance;
    protected static final String       SERVER_BASE_URL     = "https://sdk-cdn.example/";
    protected static final String       SERVER_URL          = SERVER_BASE_URL + "tools/sdk/rewarded/v14/index.html";

    /**
     * Sent as the cnt parameter of the list request.
     */
    private final int                   AD_COUNT            = 30;
    /**
     * Banner IDs already shown, each at most once; emptied when every video ad has been shown.
     */
    private ArrayList<String>           shownBanners        = new ArrayList<String>();

    private FullscreenAdsManager() {

    }

    public static FullscreenAdsManager getInstance() {
        if (instance == null) {
            instance = new FullscreenAdsManager();
        }

        return instance;
    }

    @Override
    protected boolean adFilter(AppnextAd ad) {
        // Keeps every ad.
        return true;
    }

    @Override
    protected String urlForAds(Context context, String placementID) {
        AppnextHelperClass.report("15.12.17.RVSDK", placementID, "", "SDK_load_ads_request");
        // The cat and pbk parts are added only when InterstitialManager returns non-null values;
        // the random integer at the end makes each request URL differ.
        String url = "https://admin.example/offerWallApi.aspx?ext=t&pimp=1&vs=1&id=" + placementID + "&cnt=" + AD_COUNT + "&type=json"
                + "&tid=" + "15.12.17.RVSDK" +
                (InterstitialManager.getCategories() != null ? "&cat=" + InterstitialManager.getCategories() : "") +
                (InterstitialManager.getPostback() != null ? "&pbk=" + InterstitialManager.getPostback() : "") + "&adsid=" + AppnextHelperClass.getAdsID(context) + "&device=" + AppnextHelperClass.getDevice() + "&rnd=" + (new Random()).nextInt();

        AppnextHelperClass.log(url);
        return url;
    }

    @Override
    protected void onError(String error, String placementID) {
        AppnextHelperClass.report("15.12.17.RVSDK", placementID, error, "SDK_load_ads_error");
    }

    @Override
    protected void SyncCustomAdLoad(Context context, AdContainer adContainer) throws Exception {
        try {
            long timeStart = System.currentTimeMillis();
            AppnextAd ad = null;
            AppnextHelperClass.report("15.12.17.RVSDK", adContainer.getPlacementID(), "", "SDK_load_ads_success");
            // Stores the page fetched from SERVER_URL, with a random 0 to 9998 query value, on the
            // container before any ad is chosen.
            adContainer.setHtml(AppnextHelperClass.performURLCall(SERVER_URL + "?rnd=" + (new Random().nextInt(9999)), null));
            AppnextHelperClass.log("------------------------------");
            AppnextHelperClass.log("ads list");
            AppnextHelperClass.log("------------------------------");
            for (AppnextAd listedAd : adContainer.getAds()) {
                AppnextHelperClass.log(listedAd.getAdTitle() + ": " + isShown(listedAd.getBannerID()));
            }
            ad = getFirst(adContainer.getPlacementID());
            if (ad == null) {
                // every ad has been shown already, start over
                clearShownList();
                ad = getFirst(adContainer.getPlacementID());
            }
            AppnextHelperClass.log("------------------------------");
            // Still null after the clear means no ad has a plain video URL or there is no list at
            // all, so the load fails through the catch below.
            if (ad == null) {
                throw new Exception("No ads");
            }

            String url = "";

            // The config's video_length chooses the URL; without a config "15" is used, which
            // takes the non-30 path of getVideoUrl.
            if (FullscreenSettingsManager.getInstance().getConfig() != null) {
                url = getVideoUrl(ad, FullscreenSettingsManager.getInstance().getConfig().get("video_length"));
            } else {
                AppnextHelperClass.log("no config");
                url = getVideoUrl(ad, "15");
            }
            // The file name is the last path segment without its query; "a/b/clip.mp4?s=2" gives
            // "clip.mp4?s=2" and then "clip.mp4".
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            if (fileName.contains("?")) {
                fileName = fileName.substring(0, fileName.indexOf("?"));
            }
            File file = new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + fileName);
            // A cached video counts as a finished load: its modification time is refreshed and
            // nothing is downloaded.
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                AppnextHelperClass.log(file.getPath() + " exists");
                AppnextHelperClass.report("15.12.17.RVSDK", adContainer.getPlacementID(), "", "SDK_video_exists");
                return;
            }

            (new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/")).mkdirs();

            URL videoUrl = new URL(url);
            URLConnection connection = videoUrl.openConnection();
            connection.connect();
            InputStream input = new BufferedInputStream(videoUrl.openStream(), 8192);
            // The video is written under a ".part" name and takes its own name only once complete,
            // so a download cut short is never taken for a cached video.
            OutputStream output = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + fileName + ".part");
            byte data[] = new byte[1024];

            int count;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            AppnextHelperClass.log("downloaded " + context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + fileName);
            output.flush();
            output.close();
            input.close();
            new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + fileName + ".part").renameTo(file);
            AppnextHelperClass.report("15.12.17.RVSDK", adContainer.getPlacementID(), "" + (System.currentTimeMillis() - timeStart), "SDK_video_downloaded");
        } catch (Exception e) {
            reportError("Error loading video", adContainer.getPlacementID());
            AppnextHelperClass.report("15.12.17.RVSDK", adContainer.getPlacementID(), URLEncoder.encode(AppnextHelperClass.convertExceptionToString(e), "UTF-8"), "SDK_error_downloading_video");
            throw e;
        }

    }

    /**
     * For "30" the order tried is high 30 s, 30 s, high, then plain; any other length tries high,
     * then plain. The result is empty when all are empty, and length must not be null.
     */
    protected String getVideoUrl(AppnextAd ad, String length) {
        String url = "";
        if (length.equals("30")) {
            url = ad.getVideoUrlHigh30Sec();

            if (url.equals("")) {
                url = ad.getVideoUrl30Sec();
            }

            if (url.equals("")) {
                url = ad.getVideoUrlHigh();
            }

            if (url.equals("")) {
                url = ad.getVideoUrl();
            }

        } else {
            url = ad.getVideoUrlHigh();
            if (url.equals("")) {
                url = ad.getVideoUrl();
            }
        }
        AppnextHelperClass.log("returning video url for: " + ad.getBannerID() + " with len: " + length + " url: " + url);
        return url;
    }

    protected AdContainer getContainer(String placementID) {
        return super.getContainer(placementID);
    }

    /**
     * Adding only when absent keeps each banner ID once.
     */
    protected void setShown(String bannerID) {
        if (!shownBanners.contains(bannerID)) {
            shownBanners.add(bannerID);
        }
    }

    protected boolean isShown(String bannerID) {
        return shownBanners.contains(bannerID);
    }

    protected void clearShownList() {
        shownBanners.clear();
    }

    /**
     * True as soon as any ad has any of its four video URLs non-empty; false for an empty list.
     */
    private boolean hasVideo(ArrayList<AppnextAd> ads) {
        for (AppnextAd ad : ads) {
            if (!ad.getVideoUrl().equals("") || !ad.getVideoUrlHigh().equals("") || !ad.getVideoUrl30Sec().equals("") || !ad.getVideoUrlHigh30Sec().equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first ad in list order whose plain video URL is non-empty and whose banner is
     * not shown, or null when there is no container, no list or no match. Only the plain URL is
     * checked, though getVideoUrl may then prefer another.
     */
    protected AppnextAd getFirst(String placementID) {
        if (getContainer(placementID) == null) {
            return null;
        }
        ArrayList<AppnextAd> ads = getContainer(placementID).getAds();
        if (ads == null) {
            return null;
        }
        Iterator<AppnextAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            AppnextAd ad = iterator.next();
            if (ad.getVideoUrl() != null && !ad.getVideoUrl().equals("") && !isShown(ad.getBannerID())) {
                return ad;
            }
        }

        return null;
    }

    /**
     * Repeats the ad choice and file naming of SyncCustomAdLoad without clearing the shown list;
     * when getFirst finds no ad or any step throws, the answer is false.
     */
    protected boolean isReady(Context context, String placementID) {
        try {
            String url = "";
            if (FullscreenSettingsManager.getInstance().getConfig() != null) {
                url = getVideoUrl(getFirst(placementID), FullscreenSettingsManager.getInstance().getConfig().get("video_length"));
            } else {
                url = getVideoUrl(getFirst(placementID), "15");
            }
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            if (fileName.contains("?")) {
                fileName = fileName.substring(0, fileName.indexOf("?"));
            }
            // The path must match where SyncCustomAdLoad renames the finished download.
            return (new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + fileName)).exists();
        } catch (Exception e) {
            return false;
        }
    }
}

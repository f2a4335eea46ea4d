package com.appnext.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Base of the module's ad screens: the screen's root layout and placement, click tracking, the
 * loader mask shown while a click resolves, and the install tracking started after a click.
 */
public abstract class AppnextActivity extends Activity {

    protected RelativeLayout mainLayout;
    protected String placementID;
    protected AppnextCK click = new AppnextCK();
    protected int screenWidth;
    protected int screenHeight;
    private RelativeLayout clickMask;

    protected abstract void onError(String error);

    /** Resolves the ad's link ahead of a click; market hears whether it leads to the market. */
    protected void postView(AppnextAd ad, AppnextCK.IMarket market) {
        click.resolve(ad.getUrlApp(), market);
    }

    /** Resolves the clicked ad's link; market opens the market link it leads to, or handles the error. */
    protected void doClick(AppnextAd ad, AppnextCK.IMarket market) {
        click.resolve(ad.getUrlApp(), market);
    }

    protected static int convertDpToPixel(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /** Covers layout with a dimmed mask that shows the image and swallows taps. */
    protected void showClickMask(RelativeLayout layout, byte[] image) {
        hideClickMask();
        clickMask = new RelativeLayout(this);
        clickMask.setBackgroundColor(0x99000000);
        clickMask.setClickable(true);
        ImageView loader = new ImageView(this);
        loader.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        center.addRule(RelativeLayout.CENTER_IN_PARENT);
        clickMask.addView(loader, center);
        layout.addView(clickMask, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void hideClickMask() {
        if (clickMask != null) {
            ((ViewGroup) clickMask.getParent()).removeView(clickMask);
            clickMask = null;
        }
    }

    protected void calculateScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /** The "vid" of an ad's JSON as the end page sends it back, or "". */
    protected String getVid(String adJson) {
        try {
            return new JSONObject(adJson).getString("vid");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tells DownloadService of a clicked ad's package. It binds to the service and adds the package
     * through the binder on the main thread, where the service's install check then runs; it
     * unbinds once the receiver hears the package was installed and started.
     */
    public static class InterstitialService implements ServiceConnection {
        private String pack;
        private String link;
        private String guid;
        private String bannerID;
        private String placementID;
        private String vid;
        private DownloadReceiver receiver;
        private Context context;

        public InterstitialService(String pack, String link, String guid, String bannerID, String placementID, String vid, DownloadReceiver receiver) {
            this.pack = pack;
            this.link = link;
            this.guid = guid;
            this.bannerID = bannerID;
            this.placementID = placementID;
            this.vid = vid;
            this.receiver = receiver;
            receiver.service = this;
        }

        public void doConnection(Context context) {
            this.context = context;
            context.bindService(new Intent(context, DownloadService.class), this, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((DownloadService.LocalBinder) binder).getService().addPack(pack, link, guid, bannerID, placementID, vid, receiver);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /** Hears DownloadService's START_APP and tells the ad server the clicked app was installed and opened. */
    public static class DownloadReceiver extends ResultReceiver {
        private InterstitialService service;

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (resultCode != DownloadService.START_APP) {
                return;
            }
            new AppnextCK().serverNotify(data.getString("guid"), data.getString("bannerid"), data.getString("placementid"), data.getString("vid"), "SetOpenV1");
            if (service != null) {
                service.context.unbindService(service);
            }
        }
    }
}

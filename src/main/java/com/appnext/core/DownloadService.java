/*
 * Watches for packages passed in by intent and, once each one is installed, reports it to the
 * caller's ResultReceiver and launches it. onHandleIntent takes an ADD_PACK request and passes its
 * extras to addPack, which records or refreshes a Pack in the shared packs list. The first add
 * also starts a main-looper Handler that polls every 10 seconds. Each poll checks the
 * not-yet-started Packs through PackageManager, sends START_APP with the Pack's fields and starts
 * the package's launch intent, then reschedules itself until all are started, after which it calls
 * stopSelf.
 */
package com.appnext.core;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;

public class DownloadService extends IntentService {
    private Handler mHandler;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other added_info value, including the default 0 when the extra is absent, is
        // ignored.
        int info = intent.getIntExtra("added_info", 0);
        if (info == ADD_PACK) {
            addPack(intent.getStringExtra("package"), intent.getStringExtra("link"), intent.getStringExtra("guid"), intent.getStringExtra("bannerid"), intent.getStringExtra("placementid"), intent.getStringExtra("vid"), (ResultReceiver) intent.getParcelableExtra("receiver"));
        }
    }

    /**
     * START_APP is the result code sent to each receiver; ADD_PACK is the only added_info value
     * onHandleIntent acts on.
     */
    public static final int START_APP = 8346;
    public static final int ADD_PACK = 8348;

    private Runnable checkPackRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays true only if every Pack is started after this pass, and that decides between
            // polling again in 10 seconds and stopping the service.
            boolean allStarted = true;
            for (Pack ppack : packs) {
                if (!ppack.started && isPackageExists(ppack.pack)) {
                    ppack.started = true;

                    Bundle resultData = new Bundle();
                    resultData.putString("package", ppack.pack);
                    resultData.putString("link", ppack.link);
                    resultData.putString("guid", ppack.guid);
                    resultData.putString("bannerid", ppack.banner);
                    resultData.putString("placementid", ppack.placement);
                    resultData.putString("vid", ppack.vid);

                    // The receiver hears about the package before its launch intent is started,
                    // and started is already true, so this Pack is not reported again unless
                    // update resets it.
                    ppack.receiver.send(START_APP, resultData);
                    Intent startAppIntent = getPackageManager().getLaunchIntentForPackage(ppack.pack);

                    startActivity(startAppIntent);
                }

                if (!ppack.started) {
                    allStarted = false;
                }
            }
            if (!allStarted) {
                mHandler.postDelayed(checkPackRunnable, 10000);
            } else {
                stopSelf();
            }
        }
    };

    /**
     * Created lazily by the first addPack and then read by checkPackRunnable on the main looper.
     */
    private ArrayList<Pack> packs;

    /**
     * One tracked package plus the identifiers echoed back in the START_APP bundle; started turns
     * true once it has been reported and launched.
     */
    private class Pack {
        String pack;
        boolean started = false;
        String link;
        ResultReceiver receiver;
        String guid;
        String banner;
        String placement;
        String vid;
    }


    public void addPack(String pack, String link, String guid, String banner, String placement, String vid, ResultReceiver receiver) {
        // A package already in the list is never added twice; its fields are overwritten instead,
        // while its vid and receiver keep their first values.
        if (isExist(pack)) {
            update(pack, link, guid, banner, placement);
            return;
        }
        if (packs == null) {
            packs = new ArrayList<Pack>();
        }
        Pack ppack = new Pack();
        ppack.pack = pack;
        ppack.link = link;
        ppack.receiver = receiver;
        ppack.guid = guid;
        ppack.banner = banner;
        ppack.placement = placement;
        ppack.vid = vid;
        packs.add(ppack);
        // Only the first add creates the Handler and starts polling. Later adds join the running
        // loop. The Handler binds to the main looper, because the worker thread that runs
        // onHandleIntent quits once the intent is handled.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(checkPackRunnable, 10000);
        }
    }

    private boolean isExist(String pack) {
        if (packs == null) {
            return false;
        }
        for (Pack p : packs) {
            if (pack.equals(p.pack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing started makes the next poll report and launch this package again if it is
     * installed; vid is left unchanged.
     */
    private void update(String pack, String link, String guid, String banner, String placement) {
        if (packs == null) {
            return;
        }
        for (Pack p : packs) {
            if (pack.equals(p.pack)) {
                p.started = false;
                p.link = link;
                p.guid = guid;
                p.banner = banner;
                p.placement = placement;
            }
        }
    }

    /**
     * A package counts as installed exactly when getPackageInfo succeeds; NameNotFoundException
     * maps to false.
     */
    private boolean isPackageExists(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * LocalBinder hands in-process clients this service instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

}

/*
 * Stand-in (stubs/) for Google Play's APK expansion downloader library, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Base of the app's downloader service. The download comes from Google Play's store service once
 * Google Play's licence server allows it; neither is here, so the licence check always refuses:
 * nothing is downloaded and the service stops itself.
 */
public class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed()) {
            Log.w(TAG, "licence check refused: the expansion file is not downloaded");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The licence server's answer; this stand-in always refuses.
     */
    private boolean isLicensed() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Unlike the library's service, binding returns no binder here.
        return null;
    }
}

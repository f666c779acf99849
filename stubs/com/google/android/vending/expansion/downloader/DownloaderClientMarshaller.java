/*
 * Stand-in (stubs/) for Google Play's APK expansion downloader library, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts the app's downloader service for a client that found its expansion file missing.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * The caller checks the files first, so a download is always needed here: the service is
     * started and DOWNLOAD_REQUIRED returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        // notificationClient is ignored, unlike the library, which passes it on.
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}

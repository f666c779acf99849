/*
 * Stand-in (stubs/) for Google Play's APK expansion downloader library, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the downloader service reports to the activity that waits for the expansion file.
 */
public interface IDownloaderClient {
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}

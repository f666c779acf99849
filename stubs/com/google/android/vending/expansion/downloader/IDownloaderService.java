/*
 * Stand-in (stubs/) for Google Play's APK expansion downloader library, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The downloader service as its client sees it.
 */
public interface IDownloaderService {
    /**
     * Tells the service the messenger through which it reaches the client.
     */
    void onClientUpdated(Messenger clientMessenger);
}

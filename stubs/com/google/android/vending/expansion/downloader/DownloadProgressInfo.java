/*
 * Stand-in (stubs/) for Google Play's APK expansion downloader library, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

/**
 * The progress of a download, as handed to IDownloaderClient.onDownloadProgress.
 */
public class DownloadProgressInfo {
}

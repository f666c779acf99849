package com.cyberix.pattern500alite.expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the app's expansion file (the lecture audio) from Google Play; MainActivity starts it
 * when the file is missing. The download waits on Google Play's licence check.
 */
public class ExpansionFileDownloaderService extends DownloaderService {
}

/*
 * Stand-in (stubs/) for Google Play's APK expansion downloader library, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
    /**
     * The library's IStub also has connect and disconnect.
     */
    Messenger getMessenger();
}

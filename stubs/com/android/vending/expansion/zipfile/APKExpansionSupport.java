/*
 * Stand-in (stubs/) for Google Play's APK expansion zip library, which no registry here serves:
 * only the members this app calls, written from its callers, reading the zips with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the app's expansion zips in its obb folder.
 */
public class APKExpansionSupport {
    /**
     * The main and patch files of the given versions that are present (a version of 0 or less
     * asks for none), or null when there is none.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        List<File> files = new ArrayList<File>();
        addIfPresent(ctx, true, mainVersion, files);
        addIfPresent(ctx, false, patchVersion, files);
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }

    private static void addIfPresent(Context ctx, boolean main, int version, List<File> files) {
        if (version > 0) {
            // The library builds this folder from external storage, not from getObbDir.
            File file = new File(ctx.getObbDir(), Helpers.getExpansionAPKFileName(ctx, main, version));
            if (file.isFile()) {
                files.add(file);
            }
        }
    }
}

/*
 * Stand-in (stubs/) for Google Play's APK expansion zip library, which no registry here serves:
 * only the members this app calls, written from its callers, reading the zips with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of one or more expansion zips; an entry of a later zip (the patch) hides the same
 * entry of an earlier one (the main file).
 */
public class ZipResourceFile {
    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            zipFiles.add(new ZipFile(file));
        }
    }

    /**
     * The entry's content, or null when no zip holds it.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zipFiles.size() - 1; i >= 0; i--) {
            ZipEntry entry = zipFiles.get(i).getEntry(assetPath);
            if (entry != null) {
                return zipFiles.get(i).getInputStream(entry);
            }
        }
        return null;
    }
}

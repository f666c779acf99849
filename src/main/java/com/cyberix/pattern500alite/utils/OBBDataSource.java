/*
 * Streams media bytes for ExoPlayer out of the app's APK expansion zip. The open method turns the
 * request URI path into a zip entry name, skips to the requested position and sets
 * mBytesRemaining; read copies bytes while counting that value down; close releases the stream.
 * Each phase notifies every registered TransferListener with start, bytes or end events. Calls
 * must run open, then read, then close, and the Factory builds a fresh source for each load.
 */
package com.cyberix.pattern500alite.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OBBDataSource implements DataSource {

    private static final String TAG = "OBB_DATA_SOURCE";
    /**
     * Holds listeners in insertion order; neither add path checks for duplicates, so one listener
     * added twice gets each event twice.
     */
    private final ArrayList<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;
    private Context mContext;
    private Uri mUri;
    /**
     * Set only after a successful open, so close fires onTransferEnd only for a matching
     * onTransferStart.
     */
    private boolean mOpened;
    private InputStream mInputStream;
    /**
     * Bytes still allowed in this request, or C.LENGTH_UNSET when the total is unknown; 0 makes
     * read report end of input.
     */
    private long mBytesRemaining;

    public OBBDataSource(Context context) {
        this(context, null);
    }

    public OBBDataSource(Context context, TransferListener listener) {
        this.mContext = context;
        if(listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }


    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }

    /**
     * On any IOException the method throws before mOpened, dataSpec and the start events are set,
     * so a failed open gives listeners no start event.
     */
    @Override
    public long open(DataSpec dataSpec) throws OBBDataSourceException {
        try {
            mUri = dataSpec.uri;
            String path = mUri.getPath();
            // Strips the asset prefix or a single leading slash to form the entry name, e.g.
            // "/android_asset/a/b.mp3" drops its 15-character prefix to give "a/b.mp3", and
            // "/a/b.mp3" gives "a/b.mp3".
            if (path.startsWith("/android_asset/")) {
                path = path.substring(15);
            } else if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // Null when the expansion file cannot be opened or lacks the entry; that fails as an
            // OBBDataSourceException.
            mInputStream = getInputStreamFromExpansionAPKFile(path);
            if (mInputStream == null) {
                throw new FileNotFoundException(path);
            }
            // A short skip counts as end of input with no retry, e.g. position 5000 with only 3000
            // skipped throws EOFException.
            long skipped = mInputStream.skip(dataSpec.position);
            if (skipped < dataSpec.position) {
                throw new EOFException();
            } else {
                if (dataSpec.length != C.LENGTH_UNSET) {
                    this.mBytesRemaining = dataSpec.length;
                } else {
                    // Unbounded request: remaining length is taken from available();
                    // Integer.MAX_VALUE is treated as unknown length (C.LENGTH_UNSET).
                    long assetSize = mInputStream.available();
                    if (assetSize == Integer.MAX_VALUE) {
                        this.mBytesRemaining = C.LENGTH_UNSET;
                    } else {
                        this.mBytesRemaining = assetSize;
                    }
                }
            }
        } catch (IOException e) {
            throw new OBBDataSourceException(e);
        }
        mOpened = true;
        this.dataSpec=dataSpec;
        Iterator<TransferListener> listenerIterator = this.listeners.iterator();
        while (listenerIterator.hasNext()) {
            TransferListener listener = listenerIterator.next();
            listener.onTransferStart(this, dataSpec, false);
        }
        // ExoPlayer reads this as the request length: the bytes from the DataSpec or available(),
        // or C.LENGTH_UNSET.
        return mBytesRemaining;
    }

    @Override
    public int read(byte[] bytes, int readOffset, int readLength) throws OBBDataSourceException {
        // A zero-length request returns 0 before the remaining count is checked, even when the
        // data is exhausted.
        if (readLength == 0) {
            return 0;
        } else if (mBytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        } else {
            int bytesRead = 0;
            try {
                // With a known length, never read past it; C.LENGTH_UNSET means read until the stream
                // ends.
                int bytesToRead = mBytesRemaining == C.LENGTH_UNSET
                        ? readLength
                        : (int) Math.min(mBytesRemaining, readLength);
                bytesRead = mInputStream.read(bytes, readOffset, bytesToRead);
            } catch (IOException e) {
                throw new OBBDataSourceException(e);
            }

            // With a known length, -1 means the entry ended before the promised bytes and fails;
            // with an unknown length it is the normal end.
            if (bytesRead == -1) {
                if (mBytesRemaining != C.LENGTH_UNSET) {
                    // End of stream reached having not read sufficient data.
                    throw new OBBDataSourceException(new EOFException());
                }
                return C.RESULT_END_OF_INPUT;
            }

            // Counts down only a known length, so C.LENGTH_UNSET stays as the marker. E.g. with
            // 4096 left and readLength 8192, one read takes 4096, leaving 0, and the next call
            // returns C.RESULT_END_OF_INPUT.
            if (mBytesRemaining != C.LENGTH_UNSET) {
                mBytesRemaining -= bytesRead;
            }
            Iterator<TransferListener> listenerIterator = this.listeners.iterator();

            while(listenerIterator.hasNext()) {
                TransferListener transferListener = listenerIterator.next();
                transferListener.onBytesTransferred(this, dataSpec, false, bytesRead);
            }

            return bytesRead;
        }
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    /**
     * The finally block clears the stream and sends onTransferEnd even when closing the stream
     * throws.
     */
    @Override
    public void close() throws OBBDataSourceException {
        mUri = null;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            throw new OBBDataSourceException(e);
        } finally {
            mInputStream = null;
            if (mOpened) {
                mOpened = false;
                Iterator<TransferListener> listenerIterator = this.listeners.iterator();

                while(listenerIterator.hasNext()) {
                    TransferListener transferListener = listenerIterator.next();
                    transferListener.onTransferEnd(this, dataSpec, false);
                }

            }
        }
    }

    /**
     * Opens the expansion zip on every call with main version MACRO.OBB_VERSION and patch version
     * -1; an IOException is logged and becomes null, which open reports as FileNotFoundException.
     */
    private InputStream getInputStreamFromExpansionAPKFile(String filePath) {
        try {
            ZipResourceFile expansionFile
                    = APKExpansionSupport.getAPKExpansionZipFile(mContext, MACRO.OBB_VERSION, -1);
            return expansionFile.getInputStream(filePath);
        } catch (IOException e) {
            Log.w(TAG, "Failed to find expansion file", e);
            return null;
        }
    }

    /**
     * Wraps each IOException from this source so callers see a single exception type.
     */
    public static final class OBBDataSourceException extends IOException {
        public OBBDataSourceException(IOException e) {
            super(e);
        }
    }

    /**
     * Each createDataSource call returns a new OBBDataSource sharing only the Context, so
     * concurrent loads keep separate stream and position state.
     */
    public static class Factory implements DataSource.Factory {
        Context context;
        public Factory(Context context){
            this.context=context;
        }

        @Override
        public DataSource createDataSource() {
            return new OBBDataSource(context);
        }
    }

}

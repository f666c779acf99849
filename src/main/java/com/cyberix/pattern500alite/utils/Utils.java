/*
 * Builds paused ExoPlayer instances for a raw resource or an expansion-file path, and offers
 * helpers that render a drawable into a bitmap and register a notification channel. Each
 * createPlayer overload reuses the player it is given or builds one with default renderers, track
 * selector and load control, then replaces its media source and prepares it. The caller owns the
 * returned player and starts playback.
 */
package com.cyberix.pattern500alite.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

public class Utils {

    /**
     * Passes null, so a new player is always built.
     */
    public static ExoPlayer createPlayer(Context context, int file) {
        return createPlayer(context, file, null);
    }

    /**
     * Given an existing player, swaps its media and prepares it again while keeping the same
     * instance.
     */
    public static  ExoPlayer createPlayer(Context context, int file, ExoPlayer mExoPlayer) {
        if (mExoPlayer == null) {
            RenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            LoadControl loadControl = new DefaultLoadControl();

            mExoPlayer = new ExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
        }

        Uri uri = RawResourceDataSource.buildRawResourceUri(file);
        DataSpec dataSpec = new DataSpec(uri);
        final RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(context);
        try {
            // Opening first makes getUri return the resource URI that the MediaItem is built from;
            // a failed open is only printed and the method carries on.
            rawResourceDataSource.open(dataSpec);
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();
        }

        // The factory hands out this one source on every call, so all loads share one instance.
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return rawResourceDataSource;
            }
        };

        // Create a MediaItem and MediaSource
        MediaItem media = new MediaItem.Builder().setUri(rawResourceDataSource.getUri()).build();
        // The player opens the source again when it loads, so the up-front open is closed.
        try {
            rawResourceDataSource.close();
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();
        }
        // The progressive source pulls bytes through the factory, so playback reads the raw
        // resource through the shared instance.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(media);
        mExoPlayer.setMediaSource(mediaSource);
        // Prepare starts buffering, and setPlayWhenReady(false) keeps the player paused until the
        // caller starts it.
        mExoPlayer.prepare();
        mExoPlayer.setPlayWhenReady(false);
        return mExoPlayer;
    }
    public static ExoPlayer createPlayer(Context context, String path){
        return createPlayer(context,path,null);
    }

    /**
     * The path is parsed as a URI, and OBBDataSource maps its path to a zip entry, e.g.
     * "/android_asset/x.mp3" reads entry "x.mp3". Each load gets a fresh source from the factory.
     */
    public static ExoPlayer createPlayer(Context context, String path, ExoPlayer mExoPlayer) {
        if (mExoPlayer == null) {
            RenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            LoadControl loadControl = new DefaultLoadControl();

            mExoPlayer = new ExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
        }

        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(new OBBDataSource.Factory(context));
        Uri uri = Uri.parse(path);
        // Create a MediaItem and MediaSource
        MediaItem media = new MediaItem.Builder().setUri(uri).build();
        ProgressiveMediaSource mediaSource = factory.createMediaSource(media);
        mExoPlayer.setMediaSource(mediaSource);
        mExoPlayer.prepare();
        mExoPlayer.setPlayWhenReady(false);
        return mExoPlayer;
    }
    /**
     * Returns null for an unresolvable id; the drawable is mutated so setting its bounds does not
     * change other users of the same resource, and the bitmap takes its intrinsic size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    /**
     * Registers a channel with IMPORTANCE_NONE and private lock-screen visibility and returns the
     * same id for building notifications; NotificationChannel exists only from API 26.
     */
    public static String createNotificationChannel(Context mContext,String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }
}

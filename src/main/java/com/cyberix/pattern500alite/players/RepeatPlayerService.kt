/*
 * Runs sentence-repeat audio as a service that can be both bound and started, keeping a
 * RepeatPlayer, a media-style notification and a media session in step. onCreate sets up the
 * notification manager with every transport action off and a session with a fixed queue
 * description. handleIntent runs from both onBind and onStartCommand, builds a RepeatPlayer from
 * the intent's repeat count, speed and sentence list, and attaches its ExoPlayer. Later ExoPlayer
 * changes reach the notification and session only through attach, while prev, next and stop just
 * forward to the player. Session play and pause requests go to the player's activity on its UI
 * thread, and play() and pause() only publish the matching session state.
 */
package com.cyberix.pattern500alite.players

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageView
import androidx.lifecycle.LifecycleService
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.cyberix.pattern500alite.R
import com.cyberix.pattern500alite.repeat.RepeatPlayActivity
import com.cyberix.pattern500alite.utils.Constants
import com.cyberix.pattern500alite.utils.Utils

class RepeatPlayerService : LifecycleService() {

    /**
     * Created in onCreate. Every use goes through ?., so nothing happens when it is unset.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null

    /**
     * Rebuilt for every handled intent. Being lateinit, it throws if read before the first bind or
     * start.
     */
    lateinit var player: RepeatPlayer

    override fun onCreate() {
        super.onCreate()

        // A channel is created only on Android O and later, where channels exist. The name and
        // description are the same as in LecturePlayerService.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.createNotificationChannel(applicationContext, "Repeat Service", "Pattern Repeat")
        else
            ""
        playerNotificationManager = PlayerNotificationManager.Builder(
            this,
            PLAYBACK_NOTIFICATION_ID,
            channelId
        )
            .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                // A fixed title, with no text and no tap intent, so the notification does not
                // change with the sentence being played.
                override fun getCurrentContentTitle(player: Player): CharSequence {
                    return "Pattern Repeat"
                }

                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    return null
                }

                override fun getCurrentContentText(player: Player): CharSequence? {
                    return null
                }

                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: PlayerNotificationManager.BitmapCallback
                ): Bitmap? {
                    // The launcher icon is converted on every call and returned at once, leaving
                    // the async callback unused.
                    return Utils.getBitmapFromVectorDrawable(
                        applicationContext,
                        R.mipmap.ic_launcher
                    )
                }
            })
            .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    // Ongoing means playback is active, so the service goes foreground with this
                    // notification. stopForeground(false) leaves the notification up when that
                    // ends.
                    if (ongoing) {
                        startForeground(notificationId, notification)
                    } else {
                        stopForeground(false)
                    }
                }

                override fun onNotificationCancelled(
                    notificationId: Int,
                    dismissedByUser: Boolean
                ) {
                    super.onNotificationCancelled(notificationId, dismissedByUser)
                }
            })
            .build()

        // All actions, including play/pause, are disabled, so the notification shows no buttons.
        // Control comes through the media session instead.
        playerNotificationManager?.setUseRewindAction(false)
        playerNotificationManager?.setUseFastForwardAction(false)
        playerNotificationManager?.setUsePreviousAction(false)
        playerNotificationManager?.setUseNextAction(false)
        playerNotificationManager?.setUseStopAction(false)
        playerNotificationManager?.setUsePlayPauseActions(false)
        playerNotificationManager?.setUsePreviousActionInCompactView(false)
        playerNotificationManager?.setUseRewindActionInCompactView(false)
        playerNotificationManager?.setUseNextActionInCompactView(false)
        playerNotificationManager?.setUseFastForwardActionInCompactView(false)

        // MediaSessionConnection
        mediaSession = MediaSessionCompat(applicationContext, MEDIA_SESSION_TAG)
        // The session is activated, then its token is handed to the notification manager so the
        // notification is tied to this session.
        mediaSession?.isActive = true
        mediaSession?.sessionToken?.let { playerNotificationManager?.setMediaSessionToken(it) }
        mediaSession?.let {
            mediaSessionConnector = MediaSessionConnector(it)

            // The description ignores windowIndex: every window reports the launcher icon and the
            // title "Pattern Repeat".
            mediaSessionConnector?.setQueueNavigator(object : TimelineQueueNavigator(it) {
                override fun getMediaDescription(
                    player: Player,
                    windowIndex: Int
                ): MediaDescriptionCompat {

                    val bitmap = Utils.getBitmapFromVectorDrawable(
                        applicationContext,
                        R.mipmap.ic_launcher
                    )

                    val bundle = Bundle()
                    // The same bitmap also goes into the extras under the album-art and
                    // display-icon metadata keys.
                    bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                    return MediaDescriptionCompat.Builder()
                        .setIconBitmap(bitmap)
                        .setTitle("Pattern Repeat")
                        .setExtras(bundle)
                        .build()
                }
            })

            // The initial state is paused at position -1 with speed 0, and only play and pause are
            // offered.
            it.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_PAUSE
                    )
                    .setState(PlaybackStateCompat.STATE_PAUSED, -1, 0F)
                    .build()
            )

            it.setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    // Skipped when the player has no activity. The UI thread is needed for
                    // findViewById and the activity's play. Both callbacks update the session
                    // state first, then call the activity's play with the repeat_play view.
                    player.activity?.run {
                        runOnUiThread {
                            // The qualifier selects the service's play, which sets STATE_PLAYING
                            // on the session, instead of anything on the activity.
                            this@RepeatPlayerService.play()
                            val playButton = findViewById<ImageView>(R.id.repeat_play)
                            play(playButton)
                        }
                    }
                }

                override fun onPause() {
                    player.activity?.run {
                        runOnUiThread {
                            this@RepeatPlayerService.pause()
                            val playButton = findViewById<ImageView>(R.id.repeat_play)
                            play(playButton)
                        }
                    }
                }
            })
        }
    }

    /**
     * handleIntent runs on every bind, so a new bind with new extras replaces the player.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        handleIntent(intent)
        return RepeatPlayerBinder()
    }

    /**
     * A null intent leaves the current player untouched.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.run {
            // Missing extras fall back to 10 repeats and Constants.speed_normal.
            val repeat = getIntExtra("repeat", 10)
            val speed = getIntExtra("speed", Constants.speed_normal)
            // The sentences extra must be present: a missing one gives null, and casting null to a
            // non-null ArrayList throws. The map types are not checked at runtime, hence the
            // suppression.
            @Suppress("UNCHECKED_CAST")
            val sentences = getSerializableExtra("sentences") as ArrayList<Map<String, Int>>

            // The replaced player's ExoPlayer is released.
            if (this@RepeatPlayerService::player.isInitialized) player.player?.release()
            // The old ExoPlayer has already been released, so the notification and connector are
            // pointed at the new one straight after.
            player = RepeatPlayer(repeat, speed, sentences, this@RepeatPlayerService)
            playerNotificationManager?.setPlayer(player.player)
            mediaSessionConnector?.setPlayer(player.player)

        }
    }

    /**
     * Publishes STATE_PLAYING with speed 1 and position -1. Playback itself is left to
     * RepeatPlayer.
     */
    fun play() {
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder().setState(
                PlaybackStateCompat.STATE_PLAYING,
                -1,
                1F
            ).setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE
            ).build()
        )
    }

    /**
     * Publishes STATE_PAUSED with speed 0 and position -1. The ExoPlayer is not paused here.
     */
    fun pause() {
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder().setState(
                PlaybackStateCompat.STATE_PAUSED,
                -1,
                0F
            ).setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE
            ).build()
        )
    }

    /**
     * Points the notification and the media session at the ExoPlayer RepeatPlayer loaded last.
     */
    fun attach(exoPlayer: ExoPlayer?) {
        // Passing null detaches both, as onDestroy does for the notification.
        playerNotificationManager?.setPlayer(exoPlayer)
        mediaSessionConnector?.setPlayer(exoPlayer)
    }

    /**
     * Releases the session, then detaches the notification with a null player, then releases the
     * ExoPlayer if a player was ever built.
     */
    override fun onDestroy() {
        mediaSession?.release()
        playerNotificationManager?.setPlayer(null)
        if (::player.isInitialized) player.player?.release()
        super.onDestroy()
    }

    /**
     * Throws if no intent has been handled yet, because player is lateinit.
     */
    fun isPlaying(): Boolean = player.isPlaying()

    /**
     * Only forwards to the player. The notification and session follow a changed ExoPlayer only
     * once attach is called.
     */
    fun prev() {
        player.prev()
    }

    fun next() {
        player.next()
    }

    fun stop() {
        player.stop()
    }

    companion object {
        /**
         * The tag and ID differ from LecturePlayerService's, so the two services post separate
         * notifications.
         */
        private const val MEDIA_SESSION_TAG = "sed_audio"
        private const val PLAYBACK_NOTIFICATION_ID = 1
    }

    /**
     * getExoPlayer reads player at each call, so clients get the ExoPlayer of the most recent
     * intent.
     */
    inner class RepeatPlayerBinder : Binder() {
        fun getService() = this@RepeatPlayerService
        fun getExoPlayer(): ExoPlayer = player.player
    }
}

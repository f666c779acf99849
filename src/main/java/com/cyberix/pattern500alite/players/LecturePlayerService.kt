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
import android.widget.ImageButton
import androidx.lifecycle.LifecycleService
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.cyberix.pattern500alite.R
import com.cyberix.pattern500alite.lecture.LecturePlayerActivity
import com.cyberix.pattern500alite.utils.Utils

class LecturePlayerService : LifecycleService() {

    /**
     * Set once in onCreate and otherwise only reached through ?., so a call made before onCreate
     * does nothing.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null

    /**
     * Replaced on every handled intent. Because it is lateinit, reading it before the first bind
     * or start throws.
     */
    lateinit var player: LecturePlayer

    override fun onCreate() {
        super.onCreate()

        // Notification channels exist only from Android O, so a channel is created only there.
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
                // The title, icon, empty text and missing tap intent are all fixed, so the
                // notification looks the same for every lecture and position.
                override fun getCurrentContentTitle(player: Player): CharSequence {
                    return "Pattern Lecture"
                }

                // Null means tapping the notification launches nothing.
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
                    // The bitmap is returned directly on each call, so the callback for loading it
                    // later is never used.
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
                    // An ongoing notification makes the service foreground with that notification.
                    // Otherwise the foreground state ends, and passing false leaves the
                    // notification shown.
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

        // Every button is turned off, play/pause included, so the notification carries no controls
        // of its own.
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
        // The session is made active before its token goes to the notification manager, which
        // links the media-style notification to this session.
        mediaSession?.isActive = true
        mediaSession?.sessionToken?.let { playerNotificationManager?.setMediaSessionToken(it) }
        mediaSession?.let {
            mediaSessionConnector = MediaSessionConnector(it)

            // Every queue window gets the same description whatever windowIndex is: the launcher
            // icon and a fixed title.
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
                    // The bitmap is also put in the extras under the album-art and display-icon
                    // keys, besides being set as the icon bitmap.
                    bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                    return MediaDescriptionCompat.Builder()
                        .setIconBitmap(bitmap)
                        .setTitle("Pattern Lecture")
                        .setExtras(bundle)
                        .build()
                }
            })

            // The session starts paused with position -1 and speed 0, and offers only the play and
            // pause actions.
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
                    // Does nothing when the player has no activity. Otherwise it runs on the UI
                    // thread because it touches the activity's views. Both onPlay and onPause end
                    // by calling the activity's play with the play button.
                    player.activity?.run {
                        runOnUiThread {
                            // The qualifier calls the service's play, which only publishes
                            // STATE_PLAYING, rather than a member of the activity.
                            this@LecturePlayerService.play()
                            val playButton = findViewById<ImageButton>(R.id.lecture_play_button)
                            play(playButton)
                        }
                    }
                }

                override fun onPause() {
                    player.activity?.run {
                        runOnUiThread {
                            this@LecturePlayerService.pause()
                            val playButton = findViewById<ImageButton>(R.id.lecture_play_button)
                            play(playButton)
                        }
                    }
                }
            })
        }
    }

    /**
     * Each bind runs handleIntent, so binding again swaps in a new player for the intent's
     * lecture.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        handleIntent(intent)
        return LecturePlayerBinder()
    }

    /**
     * A null intent is ignored by handleIntent, so the current player stays.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.run {
            // Falls back to lecture 1 when the extra is absent.
            val lecture = getIntExtra("lecture", 1)
            // The replaced player's ExoPlayer is released.
            if (this@LecturePlayerService::player.isInitialized) player.player?.release()
            player = LecturePlayer(lecture, this@LecturePlayerService)
            // Both are repointed so that neither keeps driving the released ExoPlayer.
            playerNotificationManager?.setPlayer(player.player)
            mediaSessionConnector?.setPlayer(player.player)

        }
    }

    /**
     * Changes only the session's reported state, with speed 1 and position -1. The ExoPlayer
     * itself is not started here.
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

    override fun onDestroy() {
        // Releases the session first, then detaches the notification by passing a null player,
        // then releases the ExoPlayer. The isInitialized check covers a service that never handled
        // an intent.
        mediaSession?.release()
        playerNotificationManager?.setPlayer(null)
        if (::player.isInitialized) player.player?.release()
        super.onDestroy()
    }

    /**
     * Needs player to be set, or the lateinit read throws.
     */
    fun isPlaying(): Boolean = player.isPlaying()

    /**
     * Reattaches after stepping, so the notification and session follow whatever ExoPlayer
     * LecturePlayer holds afterwards.
     */
    fun prev() {
        player.prev()
        playerNotificationManager?.setPlayer(player.player)
        mediaSessionConnector?.setPlayer(player.player)
    }

    fun next() {
        player.next()
        playerNotificationManager?.setPlayer(player.player)
        mediaSessionConnector?.setPlayer(player.player)
    }

    fun stop() {
        player.stop()
    }

    companion object {
        /**
         * The tag and notification ID differ from RepeatPlayerService's, so the two services post
         * separate notifications.
         */
        private const val MEDIA_SESSION_TAG = "lecture_sed_audio"
        private const val PLAYBACK_NOTIFICATION_ID = 2
    }

    /**
     * Gives bound clients this service and the current ExoPlayer. getExoPlayer reads player at
     * call time, so after a rebind it returns the new one.
     */
    inner class LecturePlayerBinder : Binder() {
        fun getService() = this@LecturePlayerService
        fun getExoPlayer(): ExoPlayer = player.player
    }
}

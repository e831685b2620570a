/*
 * Streams audio from a URL with ExoPlayer inside a foreground service and can poll the stream's
 * metadata to update the notification and app listeners. onStartCommand drives everything: a start
 * intent releases any previous player and MetadataService, builds a new player through play,
 * attaches a new MetadataService with this service as its listener, and posts the ongoing
 * notification, while any other intent reports finish and stops the service. The shared listener
 * turns player events into RESULT_PLAYING or RESULT_ERROR broadcasts on the local
 * "ExoPlayerResult" action. Metadata arrives through onMetadataRetrieved, which rebuilds the
 * notification under the same NOTIFICATION_ID and broadcasts the text on METADATA_FILTER.
 * onDestroy releases the player and metadata poll and removes the notification.
 */
package com.evnevia.coopradio.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.evnevia.coopradio.MainActivity
import com.evnevia.coopradio.R

class StreamingService : Service(), MetadataService.OnMetadataListener {
    private var exoPlayer: ExoPlayer? = null
    /**
     * Replaced on every start; stays non-null afterwards even when polling was never started, so
     * the stop calls in onPlayerError and onDestroy still reach it.
     */
    private var metadataService: MetadataService? = null
    /**
     * Set from each start intent; it only decides whether the new MetadataService is started.
     */
    private var showMetadata = false

    companion object {
        const val RESULT_PLAYING = "resultPlaying"
        const val RESULT_FINISH = "resultFinish"
        const val RESULT_ERROR = "resultError"
        const val ACTION_START = "actionStart"
        const val ACTION_STOP = "actionStop"
        const val METADATA_FILTER = "stream-metadata"
        const val NOTIFICATION_ID = 161
    }

    /**
     * Returning null means the service can only be started with intents, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                ACTION_START -> {
                    // A missing extra falls back to an empty string rather than null, so play and
                    // MetadataService always get a non-null String.
                    val url = it.getStringExtra("url") ?: ""
                    showMetadata = it.getBooleanExtra("showMetadata", false)
                    // A start while playing first stops the running metadata poll and player.
                    metadataService?.stop()
                    destroyPlayer()
                    play(url)
                    // The instance is created whether or not metadata is shown; only the start
                    // call below depends on showMetadata.
                    metadataService = MetadataService(url, this)
                    if (showMetadata) {
                        metadataService!!.start()
                    }
                    // NOTIFICATION_ID is shared with buildNotification and onMetadataRetrieved, so
                    // metadata updates replace this same foreground notification instead of adding
                    // a new one.
                    startForeground(NOTIFICATION_ID, buildNotification())
                }
                else -> {
                    // Any intent whose action is not ACTION_START, including ACTION_STOP, reports
                    // RESULT_FINISH to listeners of "ExoPlayerResult" before the service stops. It
                    // may come through startForegroundService, so startForeground is called here too.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ExoPlayerResult").putExtra("result", RESULT_FINISH))
                    startForeground(NOTIFICATION_ID, buildNotification())
                    stopSelf()
                }
            }
        }
        // A null intent, as on a restart by the system, skips both branches; the base Service
        // decides the restart mode returned here.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Builds a progressive source read over HTTP, with a user agent built from the app name.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource.Factory(
            DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)))
        ).createMediaSource(uri)
    }

    /**
     * Overwrites exoPlayer without releasing it, so callers must run destroyPlayer first, as
     * onStartCommand does, or the earlier player keeps running with no reference.
     */
    private fun play(url: String) {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(
            this,
            DefaultRenderersFactory(this),
            DefaultTrackSelector(),
            DefaultLoadControl()
        )
        // The same listener object is attached to every new player, so its broadcasts work no
        // matter how many times the stream is restarted.
        exoPlayer!!.addListener(listener)
        // Set before prepare so playback begins as soon as buffering reaches STATE_READY, which
        // also fires the RESULT_PLAYING broadcast.
        exoPlayer!!.playWhenReady = true

        // The two flags reset the playback position but keep the player's existing state.
        exoPlayer!!.prepare(buildMediaSource(Uri.parse(url)), true, false)
    }

    /**
     * For example, ("", "Song") gives "Song", ("Band", "Song") gives "Band - Song", and ("Band",
     * null) gives "Streaming...".
     */
    private fun buildNotification(metaArtist: String? = null, metaTitle: String? = null): Notification {
        // The title is shown as "artist - title" only when both values are present (the title
        // alone when the artist is empty); otherwise it falls back to "Streaming...".
        val title = if (metaArtist != null && metaTitle != null) {
            if (metaArtist.isEmpty()) metaTitle else "$metaArtist - $metaTitle"
        } else "Streaming..."

        val notifyIntent = Intent(this, MainActivity::class.java)
        // NEW_TASK together with MAIN and LAUNCHER reproduces a launcher tap, so a tap on the
        // notification opens MainActivity in its own task.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notifyIntent.action = Intent.ACTION_MAIN

        // From Android 12 on, every PendingIntent must state whether it is mutable, so that branch
        // adds FLAG_MUTABLE.
        val notifyPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Stop action handled by BroadcastStopRadio
        val intent = Intent(this, BroadcastStopRadio::class.java)
        intent.action = "StopRadioStreaming"
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE)

        val builder = NotificationCompat.Builder(this, MainActivity.CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_surround_sound_black_24dp)
            setContentTitle(title)
            setContentText("Toca para ir a ${getString(R.string.app_name)}")

            priority = NotificationCompat.PRIORITY_LOW
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            color = ContextCompat.getColor(this@StreamingService, R.color.colorPrimary)
            setColorized(true)
            setAutoCancel(false)
            setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            setContentIntent(notifyPendingIntent)
            addAction(R.drawable.ic_stop_black_24dp, getString(R.string.action_stop_streaming), pendingIntent)
            // Ongoing and not auto-cancelled, so the user cannot swipe it away; it goes when
            // stopForeground(true) runs in onDestroy.
            setOngoing(true)

        }
        val notification = builder.build()


        with(NotificationManagerCompat.from(this)) {
            // Posting here as well as via startForeground lets buildNotification refresh an already
            // visible notification when it is called later with metadata.
            notify(NOTIFICATION_ID, notification)
        }
        return notification
    }


    /**
     * A property initializer, so it exists from construction, before any onStartCommand calls
     * play.
     */
    private val listener: Player.DefaultEventListener = object : Player.DefaultEventListener() {
        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            metadataService?.stop()
            val intent = Intent("ExoPlayerResult")
            intent.putExtra("result", RESULT_ERROR)
            LocalBroadcastManager.getInstance(this@StreamingService).sendBroadcast(intent)
            // Stopping the service runs onDestroy, which stops metadata, releases the player and
            // removes the foreground notification.
            stopSelf()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            // This holds on every move into READY while playWhenReady is set, such as after
            // rebuffering, so RESULT_PLAYING can be broadcast more than once per stream.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                val intent = Intent("ExoPlayerResult")
                intent.putExtra("result", RESULT_PLAYING)
                LocalBroadcastManager.getInstance(this@StreamingService).sendBroadcast(intent)
            }
        }
    }

    /**
     * Stops the metadata poll first, then releases the player, then removes the foreground
     * notification.
     */
    override fun onDestroy() {
        metadataService?.stop()
        destroyPlayer()
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * Each step uses a null-safe call, so this does nothing when no player exists yet, as on the
     * first start.
     */
    private fun destroyPlayer() {
        exoPlayer?.playWhenReady = false
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * A null artist or title yields "Streaming..." with null parts. For example, ("Band", null)
     * sends "Streaming...", while ("Band", "Song") sends "Band - Song".
     */
    override fun onMetadataRetrieved(artist: String?, title: String?) {
        val notification: Notification
        if (artist != null && title != null) {
            // An empty artist leaves only the title, in the broadcast text and the notification.
            sendMetadata(if (artist.isEmpty()) title else "$artist - $title", artist, title)
            notification = buildNotification(artist, title)
        } else {
            sendMetadata("Streaming...", null, null)
            notification = buildNotification(null, null)
        }

        with(NotificationManagerCompat.from(this)) {
            notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Listeners on "stream-metadata" receive the combined text together with the raw artist and
     * title; the raw parts are null in the fallback case.
     */
    private fun sendMetadata(metadata: String?, onlyArtist: String?, onlyTitle: String?) {
        val intent = Intent(METADATA_FILTER)
        intent.putExtra("metadataTitle", metadata)
        intent.putExtra("onlyArtist", onlyArtist)
        intent.putExtra("onlyTitle", onlyTitle)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}

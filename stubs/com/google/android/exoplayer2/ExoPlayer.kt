/*
 * Stand-in for ExoPlayer 2.9 (Maven Central serves no version with this API). There is no audio
 * device here, so the player plays nothing: prepare() opens the media source on a background
 * thread and keeps reading it; listeners hear STATE_READY on the main thread once data arrives,
 * and onPlayerError when the stream cannot be opened or read.
 */
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.io.InputStream

interface Player {
    companion object {
        const val STATE_READY = 3
    }

    abstract class DefaultEventListener {
        open fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        open fun onPlayerError(error: ExoPlaybackException) {}
    }
}

class ExoPlaybackException(cause: Throwable) : Exception(cause)

class DefaultRenderersFactory(context: Context)

class DefaultLoadControl

class ExoPlayer internal constructor() : Player {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.DefaultEventListener>()
    @Volatile private var stream: InputStream? = null
    @Volatile private var reader: Thread? = null
    /**
     * Changing this neither pauses reading nor notifies listeners; ExoPlayer would pause and call
     * onPlayerStateChanged.
     */
    var playWhenReady = false

    fun addListener(listener: Player.DefaultEventListener) {
        listeners.add(listener)
    }

    /**
     * resetPosition and resetState are ignored, unlike in ExoPlayer.
     */
    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        stop()
        val thread = Thread {
            val me = Thread.currentThread()
            try {
                val input = mediaSource.open().also { stream = it }
                val buffer = ByteArray(8192)
                var ready = false
                while (reader === me && input.read(buffer) >= 0) {
                    if (!ready) {
                        ready = true
                        mainHandler.post { listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, Player.STATE_READY) } }
                    }
                }
            } catch (e: Exception) {
                if (reader === me) mainHandler.post { listeners.toList().forEach { it.onPlayerError(ExoPlaybackException(e)) } }
            }
        }
        reader = thread
        thread.start()
    }

    fun stop() {
        reader = null
        try {
            stream?.close()
        } catch (ignored: Exception) {
        }
        stream = null
    }

    fun release() {
        stop()
        listeners.clear()
    }
}

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(
        context: Context,
        renderersFactory: DefaultRenderersFactory,
        trackSelector: DefaultTrackSelector,
        loadControl: DefaultLoadControl
    ) = ExoPlayer()
}

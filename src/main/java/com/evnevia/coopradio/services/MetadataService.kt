package com.evnevia.coopradio.services

import android.os.Handler
import android.os.Looper
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Polls the stream's ICY metadata on a background thread and tells the listener each new title.
 * A stream that cannot be read is simply asked again at the next poll.
 */
class MetadataService(private val url: String, private val listener: OnMetadataListener) {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var poller: Thread? = null
    @Volatile private var connection: HttpURLConnection? = null

    interface OnMetadataListener {
        fun onMetadataRetrieved(artist: String?, title: String?)
    }

    fun start() {
        // Stopping first keeps a single poller. A thread that is no longer in poller ends its
        // loop.
        stop()
        val thread = Thread {
            val me = Thread.currentThread()
            var last: Pair<String?, String?>? = null
            while (poller === me) {
                try {
                    val metadata = split(readStreamTitle())
                    // Only a change is posted, and never after stop. The first reading is always
                    // posted, even (null, null).
                    if (metadata != last && poller === me) {
                        last = metadata
                        mainHandler.post { listener.onMetadataRetrieved(metadata.first, metadata.second) }
                    }
                } catch (ignored: Exception) {
                }
                try {
                    Thread.sleep(POLL_MILLIS)
                } catch (e: InterruptedException) {
                    // stop interrupts the sleep, so the thread exits without polling again.
                    break
                }
            }
        }
        poller = thread
        thread.start()
    }

    fun stop() {
        val thread = poller
        poller = null
        thread?.interrupt()
        // Disconnecting breaks a read in progress, so the thread reaches its check without waiting
        // out the timeout.
        connection?.disconnect()
    }

    /**
     * Reads one metadata block: the server sends "icy-metaint" bytes of audio, then a length byte
     * (in units of 16 bytes) and that many bytes of text such as StreamTitle='Artist - Title';
     */
    private fun readStreamTitle(): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        try {
            conn.setRequestProperty("Icy-MetaData", "1")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.connect()
            // Without this header the server sends no metadata, and the reading counts as no
            // title.
            val metaInt = conn.getHeaderField("icy-metaint")?.toIntOrNull() ?: return null
            val input = DataInputStream(conn.inputStream)
            input.readFully(ByteArray(metaInt))
            // Example: a length byte of 2 means 32 bytes follow; a length byte of 0 gives an empty
            // block and no title.
            val block = ByteArray(input.readUnsignedByte() * 16)
            input.readFully(block)
            return Regex("StreamTitle='(.*?)';").find(String(block, Charsets.UTF_8))?.groupValues?.get(1)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val POLL_MILLIS = 5000L

        /**
         * "Artist - Title" splits at the first " - "; a title without it has an empty artist, and
         * no title gives (null, null).
         */
        fun split(streamTitle: String?): Pair<String?, String?> {
            // "A - B - C" gives ("A", "B - C"); "Song" gives ("", "Song").
            if (streamTitle.isNullOrBlank()) return Pair(null, null)
            val at = streamTitle.indexOf(" - ")
            return if (at < 0) Pair("", streamTitle) else Pair(streamTitle.substring(0, at), streamTitle.substring(at + 3))
        }
    }
}

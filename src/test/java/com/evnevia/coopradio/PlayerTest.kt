/*
 * Robolectric tests of playback from MainActivity and StreamingService against a local HTTP server
 * with three routes: an ICY stream, a Last.fm-style lookup that answers with lastFmAnswer and
 * records each query, and a cover PNG. The start method builds the server and points the system
 * property lastfm.api.url at it, so it must run before any test launches the home screen. Each
 * test writes the radio JSON with Host.config, then waits on views, the service and notification
 * 161. The two stream counters let a test tell connections ever opened from connections still
 * being served.
 */
package com.evnevia.coopradio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnevia.coopradio.Host.url
import com.evnevia.coopradio.services.StreamingService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var server: HttpServer
    private val lastFmQueries = mutableListOf<String>()
    /**
     * Read by the /lastfm handler at request time, so a test must set it before launching the home
     * screen.
     */
    private var lastFmAnswer = ""
    /**
     * Counts every request to /stream, including ones that have already ended.
     */
    private val streamsOpened = AtomicInteger()
    /**
     * Goes back down when the handler returns, so it counts streams still being written;
     * AtomicInteger because the server's handler updates it while the test thread reads it.
     */
    private val streamsOpen = AtomicInteger()

    @Before
    fun start() {
        Host.boot()
        server = Host.server(
            "/stream" to { exchange ->
                streamsOpened.incrementAndGet()
                streamsOpen.incrementAndGet()
                // The finally block lowers the count even when writing the stream throws, for
                // instance after the client closes the connection.
                try {
                    Host.icyStream("Los Cooperativos - Canción del valle")(exchange)
                } finally {
                    streamsOpen.decrementAndGet()
                }
            },
            "/lastfm" to { exchange ->
                lastFmQueries.add(exchange.requestURI.rawQuery)
                Host.text(lastFmAnswer)(exchange)
            },
            "/cover.png" to { exchange ->
                val png = File("src/main/res/drawable/ic_face.png").readBytes()
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.write(png)
            })
        // Set after the server exists, so the URL carries its port.
        System.setProperty("lastfm.api.url", server.url("/lastfm"))
    }

    /**
     * A delay of zero stops at once, without waiting for streams that are still being written.
     */
    @After
    fun stop() = server.stop(0)

    private fun home(): MainActivity = Host.launch(MainActivity::class.java).get()

    /**
     * Queried again on every read, so it stays null until a notification with id 161 is posted.
     */
    private val notification
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(161)

    /**
     * Gives null when the logo holds no bitmap, so a wait on this colour simply keeps failing.
     */
    private fun ImageView.color() = (drawable as? BitmapDrawable)?.bitmap?.getPixel(24, 24)

    @Test
    fun streamPlaysAndPlayPauseStopsIt() {
        Host.config(radio = """{"url": "${server.url("/stream")}", "desc": "Coop Radio"}""")
        val home = home()
        val play = home.findViewById<ImageView>(R.id.btnPlayPause)
        val timer = home.findViewById<TextView>(R.id.timer)
        // A non-empty timer is taken as the sign that playback has started.
        assertTrue(Host.run(5000) { timer.text.isNotEmpty() })
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.drawable).createdFromResId)
        assertEquals(View.GONE, home.findViewById<View>(R.id.loader).visibility)
        assertEquals("Coop Radio", home.findViewById<TextView>(R.id.streamingTitle).text.toString())

        play.performClick()
        Host.run(500)
        // Pause must stop the service entirely, not merely pause it.
        assertEquals(null, Host.service(StreamingService::class.java))
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.drawable).createdFromResId)

        play.performClick()
        assertTrue(Host.run(5000) { Host.service(StreamingService::class.java) != null && notification != null })
        // The notification's first action must stop the service just as the button does, and the
        // home screen's icon follows.
        notification.actions[0].actionIntent.send()
        assertTrue(Host.run(1000) { Host.service(StreamingService::class.java) == null })
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.drawable).createdFromResId)
    }

    @Test
    fun aSecondStartReplacesThePlayingStream() {
        val app = RuntimeEnvironment.getApplication()
        // The same start intent is sent twice with no stop in between.
        val start = Intent(app, StreamingService::class.java).setAction(StreamingService.ACTION_START)
            .putExtra("url", server.url("/stream"))
        app.startService(start)
        assertTrue(Host.run(3000) { streamsOpen.get() == 1 })
        app.startService(start)
        // Two connections opened but only one still served shows the first stream was closed, not
        // left running beside the second.
        assertTrue(Host.run(3000) { streamsOpened.get() == 2 && streamsOpen.get() == 1 })
    }

    @Test
    fun metadataReachesTheTitleTheNotificationAndTheCover() {
        // Only /cover.png has a handler: the small entry points to an unserved path and the
        // extralarge one is empty, so the logo shows the expected pixel only if the large image is
        // used.
        lastFmAnswer = """{"track": {"album": {"image": [{"#text": "${server.url("/small.png")}", "size": "small"},
            {"#text": "${server.url("/cover.png")}", "size": "large"}, {"#text": "", "size": "extralarge"}]}}}"""
        Host.config(radio = """{"url": "${server.url("/stream")}", "showMetadata": true, "lastFmApiKey": "k"}""")
        val home = home()
        val title = home.findViewById<TextView>(R.id.streamingTitle)
        assertTrue(Host.run(5000) { title.text.toString() == "Los Cooperativos - Canción del valle" })
        assertEquals("Los Cooperativos - Canción del valle", notification.extras.getString("android.title"))
        val logo = home.findViewById<ImageView>(R.id.logo)
        assertTrue(Host.run(5000) { logo.color() == 0xFFFFB300.toInt() })
        // Exactly one lookup, with the ICY title split at " - " into artist and track and
        // form-encoded: spaces as "+", "ó" as its UTF-8 bytes %C3%B3.
        assertTrue(lastFmQueries.single().contains("api_key=k&artist=Los+Cooperativos&track=Canci%C3%B3n+del+valle"))
    }

    @Test
    fun noCoverFallsBackToTheLogo() {
        // A Last.fm error body, so no cover is found and the logo must keep its own image.
        lastFmAnswer = """{"error": 6, "message": "Track not found"}"""
        Host.config(radio = """{"url": "${server.url("/stream")}", "showMetadata": true, "lastFmApiKey": "k"}""")
        val logo = home().findViewById<ImageView>(R.id.logo)
        assertTrue(Host.run(5000) { logo.color() == 0xFF1565C0.toInt() })
    }

    @Test
    fun unreachableStreamDisablesTheControls() {
        // Nothing is expected to listen on port 1, so the stream cannot be opened.
        Host.config(radio = """{"url": "http://localhost:1/stream"}""")
        val home = home()
        val play = home.findViewById<View>(R.id.btnPlayPause)
        assertTrue(Host.run(5000) { !play.isEnabled })
        assertFalse(home.findViewById<View>(R.id.btnVUp).isEnabled)
        assertEquals(home.getString(R.string.msg_sww_streaming), ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Robolectric checks of single rules: how an ICY title splits into artist and track, that the
 * elapsed-time clock ignores the zone offset and does not restart, that a stop request still
 * starts the foreground, how the notification titles a track with an empty artist, and that a
 * destroyed home screen stops hearing the "ExoPlayerResult" local broadcasts.
 */
package com.evnevia.coopradio

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evnevia.coopradio.Host.url
import com.evnevia.coopradio.services.MetadataService
import com.evnevia.coopradio.services.StreamingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun boot() = Host.boot()

    @Test
    fun icyTitleSplitsAtTheFirstDash() {
        // Only the first " - " splits; a title with no dash gives an empty artist, and an empty
        // string gives two nulls.
        assertEquals(Pair("Los Cooperativos", "Valle - en vivo"), MetadataService.split("Los Cooperativos - Valle - en vivo"))
        assertEquals(Pair("", "Valle"), MetadataService.split("Valle"))
        assertEquals(Pair(null, null), MetadataService.split(""))
    }

    @Test
    fun oneClockCountsTheElapsedTimeWithoutAZoneOffset() {
        val zone = TimeZone.getDefault()
        // India's offset is five and a half hours, so a clock that formatted elapsed time with the
        // zone would show 05:30 in place of 00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val server = Host.server("/stream" to Host.icyStream("x"))
        try {
            Host.config(radio = """{"url": "${server.url("/stream")}"}""")
            val home = Host.launch(MainActivity::class.java).get()
            val timer = home.findViewById<TextView>(R.id.timer)
            assertTrue(Host.run(5000) { timer.text.isNotEmpty() })
            // the player reports READY again, as after a rebuffer
            LocalBroadcastManager.getInstance(home).sendBroadcast(Intent("ExoPlayerResult").putExtra("result", "resultPlaying"))
            Host.run(100)
            // Seconds field of the timer text, the last two characters of HH:MM:SS.
            val start = timer.text.toString().takeLast(2).toInt()
            // Moves the main looper's clock on one second at a time, running the timer's posted
            // ticks without real waiting.
            repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
            // Sixty seconds on: a start of 7 gives 67, shown as 00:01:07; the check covers only
            // times under an hour.
            assertEquals(String.format("00:%02d:%02d", (start + 60) / 60, (start + 60) % 60), timer.text.toString())
        } finally {
            // The default zone is global to the JVM, so it is restored for the tests that follow.
            TimeZone.setDefault(zone)
            server.stop(0)
        }
    }

    @Test
    fun aStopRequestAlsoStartsTheForegroundAsStartForegroundServiceRequires() {
        // A service started with startForegroundService must call startForeground soon after, even
        // when the first command it gets is a stop.
        val stop = Intent().setAction(StreamingService.ACTION_STOP)
        val service = Robolectric.buildService(StreamingService::class.java, stop).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anEmptyArtistShowsTheTitleAloneInTheNotification() {
        val service = Robolectric.buildService(StreamingService::class.java).create().get()
        // Called directly with an empty artist; the title must be the track alone, with no artist
        // or separator.
        service.onMetadataRetrieved("", "Valle")
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(161)
        assertEquals("Valle", notification.extras.getString("android.title"))
    }

    @Test
    fun aLeftHomeScreenHearsNoMoreBroadcasts() {
        Host.config()
        val first = Host.launch(MainActivity::class.java)
        Host.run(300)
        first.pause().stop().destroy()
        Host.run(300)
        // An error result, which otherwise disables the controls, so a play button still enabled
        // shows the destroyed screen no longer receives it.
        LocalBroadcastManager.getInstance(first.get()).sendBroadcast(Intent("ExoPlayerResult").putExtra("result", "resultError"))
        Host.run(300)
        assertTrue(first.get().findViewById<View>(R.id.btnPlayPause).isEnabled)
    }
}

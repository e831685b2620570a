/*
 * Robolectric tests of how SplashActivity routes the user from two documents under Host.APP:
 * simgbg, an optional splash image, and profile, with appversion and a store link. With an image
 * the splash stays up for a while before moving on, and without one it moves on at once. In these
 * tests appversion 3 leads to UpdateDetected carrying the playstore link, and 2 leads to
 * MainActivity. UpdateDetected then opens the store link or goes on to the home screen.
 */
package com.evnevia.coopradio

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Before
    fun boot() = Host.boot()

    @Test
    fun splashImageWaitsThenANewerVersionOpensTheUpdatePrompt() {
        Host.firestore("""{"${Host.APP}": {"simgbg": {"url": "http://localhost:1/splash.png"},
            "profile": {"appversion": 3, "playstore": "http://localhost:1/store"}}}""")
        val splash = Host.launch(SplashActivity::class.java).get()
        // One second in, the image wait is still running.
        Host.run(1000)
        assertFalse(splash.isFinishing)
        // The splash then finishes within the next six seconds.
        assertTrue(Host.run(6000) { splash.isFinishing })
        val update = shadowOf(splash).nextStartedActivity
        assertEquals(UpdateDetected::class.java.name, update.component!!.className)
        assertEquals("http://localhost:1/store", update.getStringExtra("playstore"))
    }

    @Test
    fun leavingDuringTheSplashImageOpensNothing() {
        Host.firestore("""{"${Host.APP}": {"simgbg": {"url": "http://localhost:1/splash.png"}, "profile": {"appversion": 2}}}""")
        val splash = Host.launch(SplashActivity::class.java)
        Host.run(500)
        // Leaving during the wait must cancel the move on, so nothing starts once the wait would
        // have ended.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        Host.run(4500)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun noSplashImageGoesStraightToHomeWhenTheVersionIsCurrent() {
        Host.firestore("""{"${Host.APP}": {"profile": {"appversion": 2, "playstore": "http://localhost:1/store"}}}""")
        val splash = Host.launch(SplashActivity::class.java).get()
        assertTrue(Host.run(500) { splash.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun updatePromptOpensTheStoreLinkOrGoesOn() {
        val intent = Intent().putExtra("playstore", "http://localhost:1/store")
        val update = Host.launch(UpdateDetected::class.java, intent).get()
        // These handlers take a View, as click handlers do; the decor view serves as any view.
        update.showPlaystore(update.window.decorView)
        val store = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("http://localhost:1/store"), store.data)
        assertTrue(update.isFinishing)

        val other = Host.launch(UpdateDetected::class.java, intent).get()
        other.dismissUpdate(other.window.decorView)
        assertEquals(MainActivity::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }
}

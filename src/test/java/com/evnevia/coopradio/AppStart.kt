/*
 * Runs the app's cold start under Robolectric and prints the state of the home screen instead of
 * asserting it.
 */
package com.evnevia.coopradio

import android.widget.ListView
import android.widget.TextView
import android.view.View
import com.evnevia.coopradio.model.SocialLink
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start (README): launches SplashActivity on the Firestore stand-in's sample data, follows it
 * into the next screen and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.boot()
        val splash = Host.launch(SplashActivity::class.java).get()
        // Waits up to ten seconds for the splash screen to finish before taking the activity it
        // started.
        Host.run(10000) { splash.isFinishing }
        val home = Host.follow(splash)
        // Gives the home screen four seconds to load its configuration, feed and stream.
        Host.run(4000)
        println("== ${home.javaClass.simpleName} ==")
        if (home is MainActivity) {
            println("station: " + home.findViewById<TextView>(R.id.streamingTitle).text)
            val menu = home.findViewById<ListView>(R.id.listMenu).adapter
            // Each drawer row is a SocialLink, and a name of 0 has no string resource, so it marks
            // the logo header.
            val entries = (0 until menu.count).map { (menu.getItem(it) as SocialLink).name }
            println("drawer: " + entries.joinToString { if (it == 0) "[logo]" else home.getString(it) })
            val playing = home.findViewById<View>(R.id.btnPlayPause).isEnabled
            println("player: " + (if (playing) "enabled" else "disabled") + ", clock '" +
                    home.findViewById<TextView>(R.id.timer).text + "'")
            println("news slider: " + if (home.findViewById<View>(R.id.listRss).visibility == View.VISIBLE) "shown" else "hidden")
        }
        // Any toast raised during the start, such as one from a failed configuration read, is
        // printed last.
        println("toast: " + (ShadowToast.getTextOfLatestToast() ?: "none"))
    }
}

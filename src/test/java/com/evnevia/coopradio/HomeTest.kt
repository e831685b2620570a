package com.evnevia.coopradio

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnevia.coopradio.Host.url
import com.evnevia.coopradio.adapter.ProgAdapter
import com.evnevia.coopradio.fragments.FragmentProgramacion
import com.evnevia.coopradio.fragments.FragmentWeb
import com.evnevia.coopradio.model.SocialLink
import com.evnevia.coopradio.services.StreamingService
import com.evnevia.coopradio.view.activity.NewsActivity
import com.smarteist.autoimageslider.SliderView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import android.os.Looper
import android.app.NotificationManager
import com.evnevia.coopradio.services.Messaging
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: HttpServer

    @Before
    fun start() {
        Host.boot()
        // Builds one RSS item, and an empty link argument gives an item with no link.
        val item = { title: String, link: String -> "<item><title>$title</title>$link<description>d</description></item>" }
        // The feed holds six items: one without a link, then Nota 1 to Nota 5 with links.
        server = Host.server(
            "/rss.xml" to Host.text("<rss><channel><title>Noticias</title>" + item("Sin enlace", "") +
                    (1..5).joinToString("") { item("Nota $it", "<link>http://localhost:1/nota$it</link>") } + "</channel></rss>"),
            "/bad.xml" to Host.text("not found", 404),
            "/stream" to Host.icyStream("x"))
    }

    /**
     * Stops the server at once, without waiting for open exchanges.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * Launches with the default documents and returns the activity itself.
     */
    private fun home(others: String = """{"rss_url": "", "video_in_home_url": ""}""", profile: String = "{}") =
        launchHome(others, profile).get()

    private fun launchHome(others: String = """{"rss_url": "", "video_in_home_url": ""}""", profile: String = "{}"): ActivityController<MainActivity> {
        // Besides the radio URL and the two other documents, this adds a two-row schedule
        // collection that FragmentProgramacion reads.
        Host.config(radio = """{"url": "${server.url("/stream")}"}""", others = others, profile = profile, more = """, "app/m350YQHzy1YHIWITd3XqAAQL4ew2/programacion":
            {"1": {"horario": "06:00", "descripcion": "Noticias"}, "2": {"horario": "09:00", "descripcion": "Música"}}""")
        val home = Host.launch(MainActivity::class.java)
        // 300 ms of looper time lets the Firestore reads land before the test looks at the views.
        Host.run(300)
        return home
    }

    @Test
    fun drawerListsTheFixedEntriesThenTheProfileLinks() {
        // The empty facebook entry is expected to be left out of the drawer.
        val home = home(profile = """{"web": "http://localhost:1/", "facebook": "", "whatsapp": "521", "pols": "http://localhost:1/p"}""")
        val menu = home.findViewById<ListView>(R.id.listMenu).adapter
        val names = (0 until menu.count).map { (menu.getItem(it) as SocialLink).name }
        // The order is the logo header (name 0), the two fixed entries, then the web site,
        // WhatsApp and the pols link.
        assertEquals(listOf(0, R.string.menu_message, R.string.menu_programacion, R.string.sitio_web, R.string.whatsapp, R.string.pols), names)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawerLayout).visibility)
        // two kinds of rows, so a header view is never handed to a link row
        assertEquals(2, menu.viewTypeCount)
        assertTrue(menu.getItemViewType(0) != menu.getItemViewType(1))
    }

    @Test
    fun failedReadToastsAndFinishes() {
        // A data file that cannot be read makes the configuration read fail.
        System.setProperty("firestore.file", "target/no-such-dir/firestore.json")
        val home = Host.launch(MainActivity::class.java).get()
        Host.run(300)
        // A failed read ends the activity with a try-again-later toast.
        assertTrue(home.isFinishing)
        assertEquals(home.getString(R.string.msg_try_again_later), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun volumeButtonsMoveTheMusicStreamAndTheSeekBar() {
        val home = home()
        val audio = home.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starting from 5, one press down gives 4 and two presses up give 6, and the seek bar
        // follows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        home.findViewById<View>(R.id.btnVDown).performClick()
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        home.findViewById<View>(R.id.btnVUp).performClick()
        home.findViewById<View>(R.id.btnVUp).performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(6, home.findViewById<SeekBar>(R.id.seekBarVolume).progress)
    }

    @Test
    fun newsSliderShowsFiveArticlesAndOpensTheirLinks() {
        val home = home(others = """{"rss_url": "${server.url("/rss.xml")}", "video_in_home_url": ""}""")
        val slider = home.findViewById<SliderView>(R.id.listRss)
        // Waits up to five seconds for the feed to load and its first page to appear.
        assertTrue(Host.run(5000) { slider.childCount == 1 })
        slider.getChildAt(0).performClick()
        // The first page is the unlinked item, so a click only shows the unavailable toast.
        assertEquals(home.getString(R.string.msg_unavailable_rss), ShadowToast.getTextOfLatestToast())
        // the slider moves on by itself: the fifth page shows the fourth linked article, then the first page again
        val looper = shadowOf(Looper.getMainLooper())
        // Four idles of 4 seconds move four pages on, so page index 4 is the fifth item, Nota 4.
        repeat(4) { looper.idleFor(Duration.ofSeconds(4)) }
        slider.getChildAt(0).performClick()
        val news = shadowOf(home).nextStartedActivity
        assertEquals(NewsActivity::class.java.name, news.component!!.className)
        assertEquals("http://localhost:1/nota4", news.getStringExtra("url"))
        // One more step wraps to the first page, so the slider holds five of the six items and
        // Nota 5 is not among them.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals("Sin enlace", slider.getChildAt(0).findViewById<TextView>(R.id.description).text.toString())
    }

    @Test
    fun badFeedHidesTheSlider() {
        val home = home(others = """{"rss_url": "${server.url("/bad.xml")}", "video_in_home_url": ""}""")
        // A 404 feed ends with the slider gone from the layout.
        assertTrue(Host.run(5000) { home.findViewById<View>(R.id.listRss).visibility == View.GONE })
    }

    @Test
    fun drawerEntriesOpenTheirPagesAndBackLeavesAWebPageStepByStep() {
        val home = home(profile = """{"web": "http://localhost:1/", "whatsapp": "521"}""")
        val list = home.findViewById<ListView>(R.id.listMenu)
        // The drawer positions are 0 header, 1 message, 2 schedule, 3 web site and 4 WhatsApp.
        list.performItemClick(null, 2, 2)
        Host.run(300)
        val schedule = home.supportFragmentManager.findFragmentById(R.id.frameLayout) as FragmentProgramacion
        val rows = schedule.requireView().findViewById<RecyclerView>(R.id.list).adapter as ProgAdapter
        // The schedule rows come from the two documents added in launchHome, in order.
        assertEquals(listOf("Noticias", "Música"), rows.data.map { it.descripcion })

        list.performItemClick(null, 4, 4)
        // WhatsApp opens outside the app, with the profile number in the link.
        assertEquals("https://api.whatsapp.com/send?phone=521", shadowOf(home).nextStartedActivity.dataString)

        list.performItemClick(null, 3, 3)
        Host.run(300)
        val web = home.supportFragmentManager.findFragmentById(R.id.frameLayout) as FragmentWeb
        val webView = web.requireView() as WebView
        assertEquals("http://localhost:1/", shadowOf(webView).lastLoadedUrl)
        // a link followed inside the page
        shadowOf(webView).pushEntryToHistory("http://localhost:1/")
        shadowOf(webView).pushEntryToHistory("http://localhost:1/otra")
        home.onBackPressed()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.frameLayout).visibility)
        // The press went to the WebView's goBack, not to the activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        home.onBackPressed()
        // With no history left, the fragment declines the press, and the activity hides the page
        // frame and shows the main content again.
        assertEquals(View.GONE, home.findViewById<View>(R.id.frameLayout).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.contentMain).visibility)
    }

    @Test
    fun shareCarriesTheStoreLink() {
        val home = home(profile = """{"playstore": "http://localhost:1/store"}""")
        // Any view will do as the click argument.
        home.onShareClick(home.window.decorView)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The store link from the profile ends the shared text, after a space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" http://localhost:1/store"))
    }

    @Test
    fun watchUsLiveShowsTheVideoInPlaceOfThePausedRadio() {
        val home = home(others = """{"rss_url": "", "video_in_home_url": "http://localhost:1/vivo"}""")
        // The loader must be gone before the live button is used.
        assertTrue(Host.run(3000) { home.findViewById<View>(R.id.loader).visibility == View.GONE })
        home.findViewById<View>(R.id.btnWatchUsLive).performClick()
        // Host.service is null once StreamingService has stopped itself and been destroyed.
        assertTrue(Host.run(3000) { Host.service(StreamingService::class.java) == null })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.contentLive).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.contentMain).visibility)
        // The live video plays in a FragmentWeb loaded with the video URL from the others
        // document.
        val video = home.supportFragmentManager.findFragmentById(R.id.watchUsLiveFragment) as FragmentWeb
        assertEquals("http://localhost:1/vivo", shadowOf(video.requireView() as WebView).lastLoadedUrl)

        home.findViewById<View>(R.id.btnBackToRadio).performClick()
        // Going back to the radio starts StreamingService again.
        assertTrue(Host.run(3000) { Host.service(StreamingService::class.java) != null })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.contentMain).visibility)
    }

    @Test
    fun pushWithAnImageNotifiesAndItsTapOpensTheImageOnce() {
        val home = launchHome()
        val message = RemoteMessage.Builder("coopradio").addData("title", "Aviso")
            .addData("urlhq", "http://localhost:1/aviso.png").build()
        // The service is built directly, as if a push had arrived, and is handed a data-only
        // message.
        Robolectric.buildService(Messaging::class.java).create().get().onMessageReceived(message)
        val notifications = shadowOf(home.get().getSystemService(NotificationManager::class.java)).allNotifications
        // This is the intent stored in the notification's tap, which is delivered to the running
        // activity as a new intent.
        val tap = shadowOf(notifications.single { it.channelId == "33231" }.contentIntent).savedIntent
        home.newIntent(tap)
        // The first delivery opens FullScreenImage with the message's image and title.
        val image = shadowOf(home.get()).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, image.component!!.className)
        assertEquals("http://localhost:1/aviso.png", image.getStringExtra("urlhq"))
        assertEquals("Aviso", image.getStringExtra("title"))
        shadowOf(home.get()).clearNextStartedActivities()
        home.newIntent(tap)
        // The same tap a second time starts nothing, because the image is shown once per message.
        assertEquals(null, shadowOf(home.get()).nextStartedActivity)
    }
}

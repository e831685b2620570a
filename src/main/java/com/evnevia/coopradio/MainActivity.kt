/*
 * Main screen of a radio app. On creation it loads settings from a Firestore collection, then
 * builds the drawer menu, splash and logo images, an optional live-video panel and an RSS slider,
 * and finally starts StreamingService. Playback is driven by start and stop intents sent to that
 * service. The service answers through two local broadcasts: one carries status (error, playing,
 * or anything else meaning stopped), and the other carries track metadata that can trigger a
 * LastFMService artwork lookup, whose callbacks reload the logo. The serviceRunning flag is shared
 * by the play/pause toggle, the live-video switch and the elapsed-time clock.
 */
package com.evnevia.coopradio

import android.Manifest
import android.animation.ObjectAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.prof.rssparser.Article
import com.prof.rssparser.Parser
import com.evnevia.coopradio.adapter.MenuAdapter
import com.evnevia.coopradio.adapter.RssAdapter
import com.evnevia.coopradio.adapter.RssAdapter2
import com.evnevia.coopradio.fragments.FragmentProgramacion
import com.evnevia.coopradio.fragments.FragmentSendMessage
import com.evnevia.coopradio.fragments.FragmentWeb
import com.evnevia.coopradio.model.Preferences
import com.evnevia.coopradio.model.SocialLink
import com.evnevia.coopradio.services.LastFMService
import com.evnevia.coopradio.services.Messaging
import com.evnevia.coopradio.services.StreamingService
import com.evnevia.coopradio.view.activity.NewsActivity

import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Serves as the click listener for the drawer list, the callback target for LastFMService, and the
 * OnRssListener for article taps.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemClickListener,
        LastFMService.OnLastFMInterface, RssAdapter2.OnRssListener {
        private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var rssAdapter: RssAdapter
    private lateinit var prefs: Preferences
    /**
     * Copied from prefs.radioUrl in initPlayer and sent as the "url" extra by startRadio. It stays
     * empty until the settings load.
     */
    private var sourceStreaming: String = ""
    /**
     * Created only when the "radio" document has a lastFmApiKey. While it is null, the metadata
     * receiver's safe call skips artwork lookups.
     */
    private var lastFMService: LastFMService? = null
    /**
     * Holds the drawer position currently shown, so onItemClick ignores a repeated tap.
     * onBackPressed resets it to -1 and onSendMessage sets it to 0.
     */
    private var lastItemSelected = -1
    private var anim: ObjectAnimator? = null
    private var animLive: ObjectAnimator? = null
    /**
     * Elapsed play time in milliseconds. The clock runnable only ever adds to it, so after a stop
     * and replay the count continues from its last value.
     */
    private var time: Long = 0
    /**
     * Set true by startRadio before the service has answered. Only the status receiver sets it
     * false, when it gets a status other than error or playing.
     */
    private var serviceRunning: Boolean = false
    /**
     * Becomes true only when the settings hold a non-empty live-video URL. blinkLive checks it, so
     * the live panel never animates without one.
     */
    private var hasLive:Boolean=false
    /**
     * Handler() with no argument binds to the looper of the thread that creates it. Fields are
     * initialised when the activity is constructed, so that is the main thread, where the clock
     * runnable may touch views.
     */
    private val clockHandler = Handler()

    companion object {
        // Id of the streaming notification channel created in onCreate. Unlike CHANNEL_NAME, other
        // classes can see it.
        const val CHANNEL_ID = "5232"
        private const val CHANNEL_NAME = "RadioStreamingPlayer"
    }
    /**
     * When set and its didBackPress returns true, onBackPressed stops there, without closing the
     * fragment panel or the activity.
     */
    var onBackListener: OnBackListener? = null
   /**
    * Lets the loader be hidden only on the first playing broadcast. Later playing broadcasts just
    * restart the clock.
    */
   private var firstTime:Boolean=true
    /**
     * Status receiver for "ExoPlayerResult" broadcasts. It reads the status string from the
     * "result" extra and ignores a null intent.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            if (intent != null) {
                val status= intent.getStringExtra("result")
                if (status == StreamingService.RESULT_ERROR) {
                    // On error the playback and volume controls are disabled, the timer is cleared
                    // and the loader is hidden.
                    btnPlayPause.isEnabled = false
                    btnPlayPause.setImageResource(R.drawable.bg_play_disabled)
                    btnVDown.isEnabled = false
                    btnVUp.isEnabled = false
                    timer.text = ""
                    hideProgress()
                    Toast.makeText(this@MainActivity, R.string.msg_sww_streaming, Toast.LENGTH_LONG)
                        .show()
                } else if (status == StreamingService.RESULT_PLAYING) {
                    // Each playing broadcast restarts the clock. updateTime drops any pending
                    // runnable first, so repeated broadcasts do not speed the clock up.
                    updateTime()
                    if (firstTime) {
                        firstTime = false
                        hideProgress()
                    }

                } else {
                    // Any other status counts as stopped. Clearing the flag here also ends the
                    // clock, because its next tick sees serviceRunning false and does not re-post
                    // itself.
                    serviceRunning = false
                    imagegif.setImageResource(R.drawable.ic_surround_sound_black_24dp)
                    btnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
                }
            }
        }
    }

    /**
     * Shows the full metadata title. It asks for artwork only when the broadcast has both the
     * artist and the title parts.
     */
    private val receiverMetadata: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent
        ) {
            val message = intent.getStringExtra("metadataTitle")
            val onlyArtist = intent.getStringExtra("onlyArtist")
            val onlyTitle = intent.getStringExtra("onlyTitle")
            streamingTitle.text = message
            if (onlyArtist != null && onlyTitle != null){
                lastFMService?.getImageByArtist(onlyArtist, onlyTitle)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Asks the user to install or update Google Play services when needed. The topic
        // subscription on the next line depends on them.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
        // Subscribes to a fixed push-message topic each time the activity is created.
        FirebaseMessaging.getInstance().subscribeToTopic("GLOBALm350YQHzy1YHIWITd3XqAAQL4ew2")
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not make a duplicate, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val streamingChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
            )
            val pushChannel =
                NotificationChannel("33231", "FirebasePushNotification", NotificationManager.IMPORTANCE_LOW)

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(streamingChannel)
            nm.createNotificationChannel(pushChannel)
        }
        // While this activity has focus, the hardware volume keys adjust the music stream, the
        // same stream the bar and buttons use.
        volumeControlStream = AudioManager.STREAM_MUSIC
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Gives the bar the device's maximum music volume as its range, so each progress step is
        // one volume step.
        seekBarVolume.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The seek bar only displays the volume; touches are swallowed
        seekBarVolume.setOnTouchListener { _, _ -> true }
        // Pads the toolbar by the status bar height so it draws below the bar. getBarHeight
        // returns 0 if the platform dimension is missing.
        toolbar.setPadding(0, getBarHeight(), 0, 0)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Links the drawer to the action bar's home button. syncState in onPostCreate and
        // onOptionsItemSelected finish the wiring.
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.menu_open, R.string.menu_close)
        drawerLayout.addDrawerListener(drawerToggle)

        // The settings load is asynchronous, and prefs is first assigned in its success callback.
        // Menu, player and RSS setup all wait for that callback.
        createApp()

        // Requests both permissions on every creation of the activity.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            244
        )

        // Both receivers are registered with LocalBroadcastManager and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("ExoPlayerResult"))
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverMetadata, IntentFilter(StreamingService.METADATA_FILTER))
    }
    /**
     * When Messaging allows it, passes the "urlhq" and "title" extras of the new intent on to
     * FullScreenImage. Permission is withdrawn first, so only one image opens until Messaging
     * grants it again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (Messaging.canShowImage(this)) {
            Messaging.disableShowImage(this)
            if (intent != null) {
                val intentInfo = Intent(this, FullScreenImage::class.java)
                intentInfo.putExtra("urlhq", intent.getStringExtra("urlhq"))
                intentInfo.putExtra("title", intent.getStringExtra("title"))
                startActivity(intentInfo)
            }
        }
    }


    /**
     * Restarts the blink animations that onPause cancels. It also refreshes the volume bar,
     * because the volume may have changed while the screen was away.
     */
    override fun onResume() {
        super.onResume()
        blinkButton()
        updateSeekVolume()
    }

    /**
     * Reads every document in the settings subcollection. It acts only on the ids others, radio,
     * profile, imglogo and imgbg, and skips any other id. All UI setup runs after the loop, so
     * each value is in place whatever order the documents arrive in.
     */
    private fun createApp() {
        FirebaseFirestore.getInstance().collection("app").document("m350YQHzy1YHIWITd3XqAAQL4ew2").collection("app")
            .get().addOnSuccessListener {
                // A fresh Preferences is built on each successful load. Fields whose documents are
                // absent keep the values Preferences gives them.
                prefs = Preferences()
                for (doc: QueryDocumentSnapshot in it) {
                    if (doc.id == "others") {
                        // Missing keys become empty strings so the isEmpty checks further down can
                        // decide whether to show the RSS and live sections.
                        prefs.rssUrl = doc["rss_url"] as String? ?: ""
                        prefs.videoInHomeUrl=doc["video_in_home_url"] as String? ?: ""
                    } else if (doc.id == "radio") {
                        // A null radioUrl is kept on purpose: initPlayer and startStopRadio treat
                        // it as "no radio".
                        prefs.radioDesc = doc["desc"] as String?
                        prefs.radioUrl = doc["url"] as String?
                        prefs.showMetadata = (doc["showMetadata"] as Boolean?)
                        val lastFMApiKey = doc["lastFmApiKey"] as String?
                        if (lastFMApiKey != null) {
                            lastFMService = LastFMService(lastFMApiKey, this)
                        }
                    } else if (doc.id == "profile"){
                        val web = doc["web"] as String?
                        val pols = doc["pols"] as String?
                        val about = doc["about"] as String?
                        val facebook = doc["facebook"] as String?
                        val instagram = doc["instagram"] as String?
                        val twitter = doc["twitter"] as String?
                        val whatsapp = doc["whatsapp"] as String?
                        prefs.playStoreUrl = doc["playstore"] as String?
                        val socialLinks = arrayListOf<SocialLink>()
                        // Profile links are added in a fixed order: web, about, facebook,
                        // instagram, twitter, whatsapp, pols. Only non-empty values are added, and
                        // only the whatsapp link is built with the extra true argument.
                        if (web != null && web.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_web, R.string.sitio_web, web))
                        if (about != null && about.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_face, R.string.menu_who_we_are, about))
                        if (facebook != null && facebook.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_facebook, R.string.facebook, facebook))
                        if (instagram != null && instagram.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_instagram, R.string.instagram, instagram))
                        if (twitter != null && twitter.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_twitter, R.string.twitter, twitter))
                        if (whatsapp != null && whatsapp.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_whatsapp, R.string.whatsapp, whatsapp, true))
                        if (pols != null && pols.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_paper, R.string.pols, pols))
                        prefs.socialLinks = socialLinks
                    } else if (doc.id == "imglogo"){
                        prefs.logoUrl = doc["url"] as String
                    } else if (doc.id == "imgbg"){
                        prefs.splashUrl = doc["url"] as String
                    }
                }

                // Set image splash
                Glide.with(this)
                    .load(prefs.splashUrl)
                    .apply(RequestOptions().error(R.drawable.img_bg_placeholder))
                    .into(prefsImgSplash)

                // Menu header with the logo, then the fixed entries, then the profile links
                val socialLinks = mutableListOf(
                    SocialLink(0, 0, prefs.logoUrl),
                    SocialLink(R.drawable.ic_send_message, R.string.menu_message),
                    SocialLink(R.drawable.ic_programacion, R.string.menu_programacion))

                // Shows the configured logo. The LastFM callbacks later replace it with track
                // artwork, or restore it when a lookup fails.
                Glide.with(this).load(prefs.logoUrl).apply(RequestOptions().error(R.drawable.img_bg_placeholder)).into(logo)

                // Profile links follow the three fixed entries. For example, with only web and
                // facebook set, the menu holds the header at 0, message at 1, programacion at 2,
                // web at 3 and facebook at 4.
                for (sl in prefs.socialLinks!!) {
                    socialLinks.add(sl)
                }
                listMenu.adapter = MenuAdapter(this, socialLinks)
                listMenu.setOnItemClickListener(this)
                // The drawer stays hidden until the settings have arrived, so the menu never shows
                // half built.
                drawerLayout.visibility = View.VISIBLE
                if(prefs.videoInHomeUrl!!.isEmpty()){
                    lytLive.visibility = View.GONE
                }else{
                    hasLive=true
                    blinkLive()
                    // Both buttons call the same toggle, which picks its direction from whether
                    // contentMain is visible.
                    btnWatchUsLive.setOnClickListener {
                        showWatchUsLive()
                    }
                    btnBackToRadio.setOnClickListener {
                        showWatchUsLive()
                    }
                }
                if (prefs.rssUrl!!.isEmpty()) {
                    listRss.visibility = View.GONE
                } else {
                    initRss()
                }
                // Runs last, so the player starts only after the menu, images and optional
                // sections are set up.
                initPlayer()
            }.addOnFailureListener {
                // Without settings the screen cannot work, so a failed load shows a message and
                // closes the activity.
                Toast.makeText(this, R.string.msg_try_again_later, Toast.LENGTH_LONG).show()
                finish()
            }
    }
    /**
     * Switches between the radio view and the live-video view. Entering live loads the video URL
     * into a tagged FragmentWeb and pauses the radio. Leaving removes that fragment by its tag and
     * resumes the radio; startStopRadio makes each step run only when needed.
     */
    private fun showWatchUsLive(){
        if(contentMain.visibility==View.VISIBLE){
            supportFragmentManager.beginTransaction().replace(R.id.watchUsLiveFragment, FragmentWeb.newInstance(prefs.videoInHomeUrl!!), "watchUsLiveFragment").commit()
            startStopRadio(false)
            contentMain.visibility = View.GONE
            contentLive.visibility=View.VISIBLE
        }else{
            val fragment=supportFragmentManager.findFragmentByTag("watchUsLiveFragment")
            if(fragment!=null){
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
            startStopRadio(true)
            contentLive.visibility=View.GONE
            contentMain.visibility = View.VISIBLE
        }

    }

    /**
     * Parses the feed in a coroutine off the main thread and keeps at most the first five
     * articles; 12 articles give 5 and 3 give 3. View changes go through runOnUiThread, and any
     * exception hides the slider.
     */
    private fun initRss() {
        GlobalScope.launch {
            try {
                val parser = Parser()
                val articles = parser.getArticles(prefs.rssUrl!!)
                val tmpArticles= arrayListOf<Article>()
                val size = if (articles.size > 5) 5 else articles.size
                for (i in 0 until size) {
                    tmpArticles.add(articles[i])
                }
                runOnUiThread {
                    rssAdapter = RssAdapter(this@MainActivity)
                    rssAdapter.articles = tmpArticles
                    listRss.setSliderAdapter(rssAdapter)
                    listRss.startAutoCycle()
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    listRss.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Opens the article's link in NewsActivity. A null or empty link gets a short message instead.
     */
    override fun onRssClick(article: Article) {
        if (article.link != null && article.link!!.isNotEmpty()) {
            val intentNew = Intent(this, NewsActivity::class.java)
            intentNew.putExtra("url", article.link)
            startActivity(intentNew)
        } else {
            Toast.makeText(this, R.string.msg_unavailable_rss, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Its single View parameter matches the signature a layout onClick handler needs. It shares
     * the Play Store URL with a chooser, or shows an error message if the URL is missing or
     * starting the chooser fails.
     */
    fun onShareClick(view: View) {
        if (prefs.playStoreUrl != null) {
            try {
                val shareBody =
                    getString(R.string.msg_share) + " " + prefs.playStoreUrl
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_to)))
            } catch (ex: Exception) {
                Toast.makeText(this, R.string.msg_sww, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, R.string.msg_sww, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Chooses an action from the tapped item's name resource. Message and programacion open their
     * fragments, whatsapp opens the chat outside the app without a fragment, and every other item
     * opens its value in FragmentWeb. A repeated tap returns early, so the drawer stays open.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (lastItemSelected == position) return
        lastItemSelected = position
        var fragment: Fragment? = null
        when ((parent.getItemAtPosition(position) as SocialLink).name) {
            R.string.menu_message -> fragment = FragmentSendMessage()
            R.string.menu_programacion -> fragment = FragmentProgramacion()
            R.string.whatsapp -> openWhatsapp((parent.getItemAtPosition(position) as SocialLink).value!!)
            else -> fragment = FragmentWeb.newInstance((parent.getItemAtPosition(position) as SocialLink).value!!)
        }
        if (fragment != null) {
            showFragment(fragment)
        }
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Replaces the content of frameLayout and hides the main content. onBackPressed reverses the
     * visibility but does not remove the fragment.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .commit()
        contentMain.visibility = View.GONE
        frameLayout.visibility = View.VISIBLE
    }

    /**
     * Opens the link through ACTION_VIEW. Any exception, such as no app able to handle it, shows
     * an error message.
     */
    private fun openWhatsapp(number: String) {
        try {
            val sendIntent = Intent(Intent.ACTION_VIEW)
            sendIntent.data =
                Uri.parse("https://api.whatsapp.com/send?phone=$number")
            startActivity(sendIntent)
        } catch (ex: Exception) {
            Toast.makeText(this, R.string.msg_sww, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Syncs the toggle icon with the drawer state after any restored state has been applied.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the home button by opening or closing the drawer. Other items fall
        // through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Looks up the platform's status bar height dimension by name. An id of 0 means it was not
     * found, and the height stays 0.
     */
    private fun getBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var height = 0
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId)
        }
        return height
    }

    fun showProgress() {
        loader.visibility = View.VISIBLE
    }

    fun hideProgress() {
        loader.visibility = View.GONE
    }

    /**
     * Back presses are handled in order: the listener first, then closing the fragment panel, then
     * the default behaviour, which closes the activity. Resetting lastItemSelected lets the same
     * drawer item open again.
     */
    override fun onBackPressed() {
        if (onBackListener != null && onBackListener!!.didBackPress()) {
            return
        }
        if (frameLayout.visibility == View.VISIBLE) {
            frameLayout.visibility = View.GONE
            contentMain.visibility = View.VISIBLE
            lastItemSelected = -1
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Shows the radio description as the title, which startRadio sends on as the notification
     * title. Without a radio URL it only hides the loader and shows a message.
     */
    private fun initPlayer() {
        streamingTitle.text = prefs.radioDesc ?: ""
        if (prefs.radioUrl == null) {
            hideProgress()
            Toast.makeText(this, R.string.msg_radio_not_found, Toast.LENGTH_LONG).show()
        } else {
            sourceStreaming = prefs.radioUrl!!
            startRadio()
        }
    }

    /**
     * Opens the message fragment directly, without going through the drawer.
     */
    fun onSendMessage(view: View) {
        lastItemSelected = 0
        showFragment(FragmentSendMessage())
    }

    /**
     * Flag 0 changes the volume without showing the system volume panel. The bar is refreshed at
     * once to show the new level.
     */
    fun onVolumeDownClick(view: View) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
        updateSeekVolume()
    }

    fun onVolumeUpClick(view: View) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
        updateSeekVolume()
    }

    private fun updateSeekVolume() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        seekBarVolume.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    fun onPlayPauseClick(view: View) {
        startStopRadio()
    }

    /**
     * A null argument toggles between playing and paused. true only starts a stopped radio, and
     * false only pauses a running one; for example, entering live video while stopped does
     * nothing. With no radio URL it returns at once.
     */
    private fun startStopRadio(justPlay: Boolean?=null) {
        if (prefs.radioUrl == null) return
        if(justPlay!=null){
            if(justPlay){
                if(!serviceRunning){
                    startRadio()
                }
            }else{
                if(serviceRunning){
                    pauseRadio()
                }
            }
        }else{
            if (!serviceRunning) {
                startRadio()
            } else {
                pauseRadio()
            }
        }
    }

    /**
     * Replaces the logo with the returned artwork. The launcher icon is the placeholder and the
     * fallback on error.
     */
    override fun onLastFMImageReturned(urlImage: String) {
        Glide.with(this).load(urlImage).apply(RequestOptions().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)).into(logo)
    }

    override fun onLastFMImageError() {
        // A failed artwork lookup puts back the configured logo.
        Glide.with(this).load(prefs.logoUrl).apply(RequestOptions().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)).into(logo)
    }

    /**
     * Posts the runnable that adds 1000 ms to time every second while serviceRunning is true. It is
     * called on every "resultPlaying" broadcast, so the previous runnable is removed first and only
     * one clock runs at a time.
     */
    private fun updateTime() {
        clockHandler.removeCallbacksAndMessages(null)
        clockHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!serviceRunning) {
                    // Once a stop status has cleared serviceRunning, the runnable removes itself
                    // and is not re-posted, so the clock halts.
                    clockHandler.removeCallbacks(this)
                } else {
                    time += 1000
                    var hours = TimeUnit.MILLISECONDS.toHours(time)
                    var hoursPattern = "$hours"
                    if (hours < 10) {
                        hoursPattern = "0$hours"
                    }
                    // The hour count is baked into the pattern as literal digits because the "HH"
                    // field wraps at 24. For example, 90061000 ms gives hours = 25 and the pattern
                    // "25:mm:ss". Only minutes and seconds come from SimpleDateFormat, in UTC so that
                    // no zone offset is added to the elapsed time.
                    val dateFormat = SimpleDateFormat("$hoursPattern:mm:ss")
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    try {
                        // A formatting exception is ignored, and the timer keeps its previous
                        // text.
                        timer.text = dateFormat.format(time)
                    } catch (ex: Exception) {
                    }
                    // Re-posts itself every second while playing. It starts at delay 0, so the
                    // first tick shows 1 second at once.
                    clockHandler.postDelayed(this, 1000)
                }
            }
        }, 0)
    }

    /**
     * Switches the icons to the stopped state at once and sends ACTION_STOP. serviceRunning stays
     * true until the service's stop broadcast reaches the status receiver.
     */
    private fun pauseRadio() {
        imagegif.setImageResource(R.drawable.ic_surround_sound_black_24dp)
        btnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
        val intent = Intent(this, StreamingService::class.java)
        intent.action = StreamingService.ACTION_STOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From API 26, background-started services must use startForegroundService. The same
            // rule applies when starting playback.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun startRadio() {
        // Set before the service answers, so a quick second tap on play/pause sends a stop instead
        // of starting again.
        serviceRunning = true
        onStartPlaying()

        // A missing showMetadata setting counts as false.
        val showMetadata = prefs.showMetadata ?: false
        val intentStart = Intent(this, StreamingService::class.java)
        // Sends whatever title is on screen at this moment: the radio description, or the latest
        // metadata title after a replay.
        intentStart.putExtra("title", streamingTitle.text.toString())
        intentStart.putExtra("url", sourceStreaming)
        intentStart.putExtra("showMetadata", showMetadata)
        intentStart.action = StreamingService.ACTION_START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentStart)
        } else {
            startService(intentStart)
        }
    }


    /**
     * Loads the animated playing resource into imagegif, falls back to the static sound icon on
     * error, and shows the pause icon.
     */
    private fun onStartPlaying() {
        Glide.with(this)
            .load(R.raw.playingsound)
            .apply(RequestOptions()
                .error(R.drawable.ic_surround_sound_black_24dp))
            .into(imagegif)
        btnPlayPause.setImageResource(R.drawable.ic_pause_black_24dp)
    }


    override fun onDestroy() {
        // Sends a stop before unregistering, so playback ends when this activity is destroyed.
        pauseRadio()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverMetadata)
        super.onDestroy()
    }

    override fun onPause() {
        // Cancels both blink animations. onResume creates new ones.
        unblinkButton()
        super.onPause()
    }

    /**
     * Makes a new infinite animator on each resume that fades the send button's alpha from 1 to
     * 0.55 over 350 ms and back. It then starts the live blink as well.
     */
    private fun blinkButton() {
        anim = ObjectAnimator.ofFloat(btnMainSend, "alpha", 1f, 0.55f)
        anim!!.interpolator = LinearInterpolator()
        anim!!.duration = 350
        anim!!.repeatMode = ObjectAnimator.REVERSE
        anim!!.repeatCount = ObjectAnimator.INFINITE
        anim!!.start()
        blinkLive()
    }
    /**
     * Runs from both the settings callback and onResume, so it cancels any earlier live animator
     * before replacing it. This keeps two animators from driving lytLive at once.
     */
    private fun blinkLive(){
        if(hasLive){
            animLive?.cancel()
            animLive = ObjectAnimator.ofFloat(lytLive, "alpha", 1f, 0.55f)
            animLive!!.interpolator = LinearInterpolator()
            animLive!!.duration = 350
            animLive!!.repeatMode = ObjectAnimator.REVERSE
            animLive!!.repeatCount = ObjectAnimator.INFINITE
            animLive!!.start()
        }
    }

    private fun unblinkButton() {
        anim?.cancel()
        animLive?.cancel()
    }

    /**
     * Lets a component claim the back press before the activity acts on it. Returning true
     * consumes the press.
     */
    interface OnBackListener {
        fun didBackPress() : Boolean
    }
}

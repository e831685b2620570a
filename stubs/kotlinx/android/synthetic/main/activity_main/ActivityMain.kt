/*
 * Stand-in for what the kotlin-android-extensions plugin generates for activity_main (the plugin
 * cannot run in this Maven build): one property per view that MainActivity uses, found by its id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.evnevia.coopradio.R
import com.smarteist.autoimageslider.SliderView

/**
 * Each property calls findViewById on every read, unlike the code the plugin generates, which
 * caches each view it finds for the activity.
 */
val Activity.btnPlayPause: ImageButton get() = findViewById(R.id.btnPlayPause)
val Activity.btnVDown: Button get() = findViewById(R.id.btnVDown)
val Activity.btnVUp: Button get() = findViewById(R.id.btnVUp)
val Activity.btnWatchUsLive: Button get() = findViewById(R.id.btnWatchUsLive)
val Activity.btnBackToRadio: Button get() = findViewById(R.id.btnBackToRadio)
val Activity.btnMainSend: Button get() = findViewById(R.id.btnMainSend)
val Activity.timer: TextView get() = findViewById(R.id.timer)
val Activity.imagegif: ImageView get() = findViewById(R.id.imagegif)
val Activity.streamingTitle: TextView get() = findViewById(R.id.streamingTitle)
val Activity.seekBarVolume: SeekBar get() = findViewById(R.id.seekBarVolume)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.prefsImgSplash: ImageView get() = findViewById(R.id.prefsImgSplash)
val Activity.logo: ImageView get() = findViewById(R.id.logo)
val Activity.listMenu: ListView get() = findViewById(R.id.listMenu)
val Activity.lytLive: LinearLayout get() = findViewById(R.id.lytLive)
val Activity.listRss: SliderView get() = findViewById(R.id.listRss)
val Activity.contentMain: LinearLayout get() = findViewById(R.id.contentMain)
val Activity.contentLive: LinearLayout get() = findViewById(R.id.contentLive)
val Activity.frameLayout: FrameLayout get() = findViewById(R.id.frameLayout)
val Activity.loader: ProgressBar get() = findViewById(R.id.loader)
val Activity.watchUsLiveFragment: FrameLayout get() = findViewById(R.id.watchUsLiveFragment)

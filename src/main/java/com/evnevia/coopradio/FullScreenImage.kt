/*
 * Displays a pushed image full screen: the title extra fills the text view, and Glide loads the
 * urlhq extra into the image view once the layout is set.
 */
package com.evnevia.coopradio

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Shows a push message's image, the "urlhq" extra, full screen under its "title".
 */
class FullScreenImage : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title")
        // A missing or unloadable URL leaves the placeholder drawable in place of the image.
        Glide.with(this).load(intent.getStringExtra("urlhq"))
            .apply(RequestOptions().error(R.drawable.img_bg_placeholder))
            .into(findViewById<ImageView>(R.id.image))
    }
}

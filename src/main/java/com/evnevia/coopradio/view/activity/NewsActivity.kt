/*
 * Shows one news article in a WebView with JavaScript on, and keeps followed links inside it.
 */
package com.evnevia.coopradio.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.evnevia.coopradio.R

/**
 * Opens a news article's link, the "url" extra, in a web page.
 */
class NewsActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_page)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // Starting the activity without the url extra throws here.
        webView.loadUrl(intent.getStringExtra("url")!!)
    }

    override fun onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is no history
        // left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}

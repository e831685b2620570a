/*
 * Shows one web page inside the app and takes part in MainActivity's back handling. Attaching
 * registers the fragment as the activity's back listener, and the view loads the URL given to
 * newInstance with JavaScript on. Detaching gives up the listener slot only if no one else has
 * taken it since.
 */
package com.evnevia.coopradio.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.evnevia.coopradio.MainActivity
import com.evnevia.coopradio.R

/**
 * Shows a web page; its links open inside it. While it is attached, Back goes back in its history
 * first.
 */
class FragmentWeb : Fragment(), MainActivity.OnBackListener {
    private lateinit var activity: MainActivity
    private var webView: WebView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast makes MainActivity the only host this fragment can be attached to.
        activity = context as MainActivity
        activity.onBackListener = this
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.web_page, container, false) as WebView
        view.settings.javaScriptEnabled = true
        view.webViewClient = WebViewClient()
        // The URL comes only from newInstance, so an instance made without its arguments fails
        // here.
        view.loadUrl(requireArguments().getString(ARG_URL)!!)
        webView = view
        return view
    }

    /**
     * Only a page that is on screen takes the back press.
     */
    override fun didBackPress(): Boolean {
        val view = webView ?: return false
        if (!view.isShown || !view.canGoBack()) return false
        view.goBack()
        return true
    }

    override fun onDetach() {
        // A FragmentWeb attached later may own the slot by now, and in that case it is left alone.
        if (activity.onBackListener === this) activity.onBackListener = null
        super.onDetach()
    }

    companion object {
        private const val ARG_URL = "url"

        fun newInstance(url: String) = FragmentWeb().apply {
            arguments = Bundle().apply { putString(ARG_URL, url) }
        }
    }
}

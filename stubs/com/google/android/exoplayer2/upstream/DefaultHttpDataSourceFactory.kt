/* Stand-in for ExoPlayer 2.9's HTTP data source: opens the URI with the given user agent. */
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.InputStream
import java.net.URL

class DefaultHttpDataSourceFactory(private val userAgent: String) {
    fun open(uri: Uri): InputStream {
        val connection = URL(uri.toString()).openConnection()
        connection.setRequestProperty("User-Agent", userAgent)
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        return connection.getInputStream()
    }
}

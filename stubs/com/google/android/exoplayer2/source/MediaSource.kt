/* Stand-in for ExoPlayer 2.9's media sources: a URI and the data source factory that opens it. */
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

class MediaSource internal constructor(val uri: Uri, private val dataSourceFactory: DefaultHttpDataSourceFactory) {
    fun open() = dataSourceFactory.open(uri)
}

class ExtractorMediaSource {
    class Factory(private val dataSourceFactory: DefaultHttpDataSourceFactory) {
        fun createMediaSource(uri: Uri) = MediaSource(uri, dataSourceFactory)
    }
}

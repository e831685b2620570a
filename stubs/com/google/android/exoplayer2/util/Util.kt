/* Stand-in for ExoPlayer 2.9's Util: the user agent that the data source sends. */
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        // An unknown package throws here; ExoPlayer's Util puts "?" as the version.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.9"
    }
}

package com.evnevia.coopradio.services

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Looks up a track's album cover on Last.fm. The API address is the system property
 * "lastfm.api.url", Last.fm's own by default.
 */
class LastFMService(private val apiKey: String, private val listener: OnLastFMInterface) {
    private val mainHandler = Handler(Looper.getMainLooper())

    interface OnLastFMInterface {
        fun onLastFMImageReturned(urlImage: String)
        fun onLastFMImageError()
    }

    fun getImageByArtist(artist: String, title: String) {
        // The network work runs off the main thread; Android throws if it is done on the main one.
        Thread {
            val image = try {
                // Each value is URL-encoded as UTF-8, so spaces and ampersands in names stay
                // inside their parameter.
                val query = "method=track.getInfo&api_key=${encode(apiKey)}&artist=${encode(artist)}" +
                        "&track=${encode(title)}&format=json"
                val json = JSONObject(URL("${System.getProperty("lastfm.api.url", API_URL)}?$query").readText())
                val images = json.getJSONObject("track").getJSONObject("album").getJSONArray("image")
                // Last.fm lists the sizes from small to extralarge: the last non-empty one is the largest
                (images.length() - 1 downTo 0).map { images.getJSONObject(it).optString("#text") }
                    .firstOrNull { it.isNotEmpty() }
            } catch (e: Exception) {
                // Any failure, whether a network error or a reply without track.album.image, ends
                // as an error callback.
                null
            }
            // Both callbacks arrive on the main thread.
            mainHandler.post {
                if (image != null) listener.onLastFMImageReturned(image) else listener.onLastFMImageError()
            }
        }.start()
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private companion object {
        const val API_URL = "https://ws.audioscrobbler.com/2.0/"
    }
}

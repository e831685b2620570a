/*
 * Turns each incoming push message into a notification that can be tapped. Title and body come
 * from the notification payload and fall back to the data map. The tap reopens MainActivity. A
 * message with an image also sets a flag in the "messaging" preferences, which MainActivity can
 * read through canShowImage and clear through disableShowImage.
 */
package com.evnevia.coopradio.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evnevia.coopradio.MainActivity
import com.evnevia.coopradio.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows each push message as a notification. A message whose data carries "urlhq" brings
 * MainActivity back with that image, which it then shows once in FullScreenImage.
 */
class Messaging : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"]
        val urlhq = remoteMessage.data["urlhq"]

        val intent = Intent(this, MainActivity::class.java)
        // With these flags, a running MainActivity is brought to the front and receives the intent
        // as a new one, instead of a second copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (urlhq != null) {
            intent.putExtra("urlhq", urlhq)
            intent.putExtra("title", title)
            prefs(this).edit().putBoolean(SHOW_IMAGE, true).apply()
        }
        // Request code 0 and the same target make every message share one PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces its extras with those of the latest message.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this, "33231")
            .setSmallIcon(R.drawable.ic_surround_sound_black_24dp)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val SHOW_IMAGE = "showImage"

        private fun prefs(context: Context) = context.getSharedPreferences("messaging", Context.MODE_PRIVATE)

        fun canShowImage(context: Context) = prefs(context).getBoolean(SHOW_IMAGE, false)

        fun disableShowImage(context: Context) {
            prefs(context).edit().putBoolean(SHOW_IMAGE, false).apply()
        }
    }
}

package com.evnevia.coopradio.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the notification's Stop action and asks StreamingService to stop.
 */
class BroadcastStopRadio : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored; the stopping itself is left to StreamingService through
        // ACTION_STOP.
        if (intent.action == "StopRadioStreaming") {
            context.startService(Intent(context, StreamingService::class.java).setAction(StreamingService.ACTION_STOP))
        }
    }
}

/*
 * Records microphone audio to a new 3GP file under the app's files/records folder. Calls go
 * prepare, then startRecording, then stopRecording or release. prepare frees any earlier recorder
 * and creates the file, and startRecording needs that recorder and the RECORD_AUDIO permission.
 */
package com.evnevia.coopradio.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Records a voice note from the microphone into a new file of the app's own storage.
 */
class RecordManager(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var recording = false
    var hasMedia = false
    var lastFileName: String? = null
    /**
     * Set only by a successful startRecording, so reading it earlier throws.
     */
    lateinit var lastFileUri: Uri

    fun prepare() {
        release()
        val folder = File(context.filesDir, "records").apply { mkdirs() }
        file = File(folder, "record_${System.currentTimeMillis()}.3gp").apply { createNewFile() }
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file!!.absolutePath)
        }
    }

    fun startRecording(): Boolean {
        // Without the permission, nothing is started and the caller just gets false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        return try {
            recorder!!.prepare()
            recorder!!.start()
            recording = true
            lastFileName = file!!.name
            lastFileUri = Uri.fromFile(file)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun stopRecording() {
        if (!recording) return
        recording = false
        try {
            // stop throws when nothing usable was recorded, and that failure is dropped so that
            // release still frees the recorder.
            recorder?.stop()
        } catch (ignored: RuntimeException) {
        }
    }

    fun release() {
        stopRecording()
        recorder?.release()
        recorder = null
    }
}

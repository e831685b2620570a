/*
 * Shows a splash screen, then reads two Firestore documents to decide where the app goes next. The
 * "simgbg" document comes first: if it holds a url, the image is loaded with Glide and navigation
 * waits four seconds. If it has no url or the read fails, navigation starts at once. startDirectly
 * then reads "profile": an appversion above 2 together with a playstore link opens UpdateDetected
 * with that link, and every other outcome, including a failed read, opens MainActivity. Each path
 * calls finish, so the splash does not stay on the back stack.
 */
package com.evnevia.coopradio

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore

class SplashActivity : AppCompatActivity() {

    private lateinit var db: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // db must be set here, before any listener or the delayed thread reaches startDirectly,
        // which uses it again.
        db = FirebaseFirestore.getInstance()

        db.collection("app").document("m350YQHzy1YHIWITd3XqAAQL4ew2").collection("app").document("simgbg").get()
            .addOnSuccessListener {
                // A missing document has null data, so url is null and the splash skips both the
                // image and the wait.
                val url = it.data?.get("url") as String?
                if (url == null) startDirectly() else {
                    val imageView = findViewById<ImageView>(R.id.image)
                    Glide.with(this).load(url).into(imageView)
                    startCount()
                }
            }.addOnFailureListener { startDirectly() }

    }

    private fun startCount() {
        Thread {
            Thread.sleep(4000L)
            // Activity start and finish must run on the UI thread. A splash left during the wait
            // is destroyed by then and opens nothing.
            runOnUiThread { if (!isDestroyed) startDirectly() }
        }.start()
    }

    private fun startDirectly() {
        db.collection("app").document("m350YQHzy1YHIWITd3XqAAQL4ew2").collection("app").document("profile").get()
            .addOnSuccessListener {
                val appversion = it.data?.get("appversion") as Long?
                val playstore = it.data?.get("playstore") as String?
                if (appversion != null && appversion.toInt() > 2) {
                    // Without a store link there is nothing to offer, so even a newer version goes
                    // straight home.
                    if (playstore == null) {
                        startHome()
                    } else {
                        val intent = Intent(this, UpdateDetected::class.java)
                        intent.putExtra("playstore", playstore)
                        startActivity(intent)
                        finish()
                    }
                } else startHome()
            }.addOnFailureListener { startHome() }
    }

    private fun startHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}

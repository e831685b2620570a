/*
 * Holds the store link passed from the splash as the "playstore" extra and offers two choices. The
 * first opens that link in an outside app. The second continues to MainActivity.
 */
package com.evnevia.coopradio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class UpdateDetected : AppCompatActivity() {

    private lateinit var link: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_detected)

        // The activity must be started with this extra set; SplashActivity only launches it with a
        // non-null link.
        link = intent.getStringExtra("playstore")!!
    }

    fun showPlaystore(view: View) {
        val webpage: Uri = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, webpage)

        // If no app can open the link, the prompt stays open and a toast asks the user to try
        // again.
        try {
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            Toast.makeText(this,"Algo no fue bien, intente de nuevo más tarde", Toast.LENGTH_LONG).show()
        }
    }

    fun dismissUpdate(view: View) {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}

/*
 * Robolectric tests of the send-message form, which the home screen's send button opens as the
 * fragment in frameLayout. Setup grants RECORD_AUDIO for the mic button and sets a fresh storage
 * folder, so uploaded voice notes land in a temporary directory. Messages are written through
 * FirebaseFirestore into the JSON file named by the system property firestore.file, and each test
 * reads that file back under the messages collection path. The tap helper runs the looper after
 * each click, so toasts and task callbacks are in place before a check.
 */
package com.evnevia.coopradio

import android.Manifest
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SendMessageTest {
    private lateinit var home: ActivityController<MainActivity>
    private lateinit var form: View

    @Before
    fun openTheForm() {
        Host.boot()
        Host.config()
        // A new directory per run, so a voice note left by an earlier run cannot satisfy the file
        // check.
        System.setProperty("storage.dir", Files.createTempDirectory("storage").toString())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home = Host.launch(MainActivity::class.java)
        Host.run(300)
        home.get().findViewById<View>(R.id.btnMainSend).performClick()
        Host.run(300)
        // requireView throws if the fragment has no view yet, which makes a form that failed to
        // open show up here.
        form = home.get().supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireView()
    }

    private fun field(id: Int) = form.findViewById<EditText>(id)

    private fun tap(id: Int) {
        form.findViewById<View>(id).performClick()
        // 300 ms of looper time lets posted work, such as toasts and task callbacks, run before
        // the checks.
        Host.run(300)
    }

    private fun toast(id: Int) = assertEquals(home.get().getString(id), ShadowToast.getTextOfLatestToast())

    /**
     * Needs firestore.file to be set, as !! fails otherwise; gives null while no message has been
     * stored under that path.
     */
    private fun messages() = JSONObject(File(System.getProperty("firestore.file")!!).readText())
        .optJSONObject("messages/m350YQHzy1YHIWITd3XqAAQL4ew2/messages")

    @Test
    fun emptyFieldsTurnRedAndAMalformedEmailSendsNothing() {
        tap(R.id.submit)
        val red = ContextCompat.getColor(home.get(), android.R.color.holo_red_light)
        // Empty required fields are marked by a red hint colour.
        assertEquals(red, field(R.id.email).currentHintTextColor)
        assertEquals(red, field(R.id.msg).currentHintTextColor)
        field(R.id.email).setText("ana-en-ejemplo")
        field(R.id.msg).setText("Hola")
        tap(R.id.submit)
        toast(R.string.msg_type_correct_email)
        // A malformed email must stop the send before anything is written.
        assertNull(messages())
    }

    @Test
    fun aMessageWithAVoiceNoteLandsInMessages() {
        tap(R.id.btnMic)
        toast(R.string.msg_record_started)
        tap(R.id.btnMic)
        toast(R.string.msg_grabacion_finalizada)
        field(R.id.name).setText("Ana")
        field(R.id.email).setText("ana@example.com")
        field(R.id.msg).setText("Saludos a la cabina")
        tap(R.id.submit)
        toast(R.string.msg_sent)
        val stored = messages()!!
        // The key is a random document id, so the first key is read; one message is expected.
        val message = stored.getJSONObject(stored.keys().next())
        assertEquals(listOf("Ana", "ana@example.com", "Saludos a la cabina"), listOf("name", "email", "msg").map { message.getString(it) })
        assertFalse(message.getBoolean("read"))
        // record-url is a file URI, and the uploaded voice note must exist at its path.
        assertTrue(File(android.net.Uri.parse(message.getString("record-url")).path!!).isFile)
        // After a successful send the message field is cleared.
        assertEquals("", field(R.id.msg).text.toString())
    }

    @Test
    fun aFailedSendLeavesTheFormUsable() {
        field(R.id.email).setText("ana@example.com")
        field(R.id.msg).setText("Hola")
        // The directory does not exist, so reading the store fails and the send fails.
        System.setProperty("firestore.file", "target/no-such-dir/firestore.json")
        tap(R.id.submit)
        toast(R.string.msg_sww)
        assertTrue(field(R.id.email).isEnabled && field(R.id.msg).isEnabled && field(R.id.name).isEnabled)
    }

    @Test
    fun leavingBeforeTheAnswerStillSendsTheMessage() {
        field(R.id.email).setText("ana@example.com")
        field(R.id.msg).setText("Hola")
        // Clicked without running the looper, so the answer arrives only after the activity is
        // destroyed.
        form.findViewById<View>(R.id.submit).performClick()
        home.pause().stop().destroy()
        Host.run(300)
        toast(R.string.msg_sent)
        // The send still completes, and it stores exactly one message.
        assertEquals(1, messages()!!.length())
    }

    @Test
    fun pausingLeavesTheFormReadyToRecordAgain() {
        tap(R.id.btnMic)
        // After a pause and resume the next tap must start a new recording, not stop the one begun
        // before the pause.
        home.pause().resume()
        tap(R.id.btnMic)
        toast(R.string.msg_record_started)
    }
}

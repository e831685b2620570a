/*
 * A form screen sends a message made of name, email and text, with an optional camera photo and an
 * optional voice recording, to Firebase. Submitting validates the fields, then runs a chain of
 * callbacks: onClick uploads the photo, uploadRecord uploads the recording, and uploadData writes
 * the Firestore document. Each stage hands its download URL to the next. The photo field and the
 * RecordManager's lastFileName and hasMedia are shared between the pickers, the mic toggle and
 * this chain. onAttach must set activity before onCreate builds the RecordManager, and the submit
 * button blinks only while the screen is resumed.
 */
package com.evnevia.coopradio.fragments

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.evnevia.coopradio.MainActivity
import com.evnevia.coopradio.R
import com.evnevia.coopradio.services.RecordManager
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class FragmentSendMessage : Fragment(), View.OnClickListener {
    /**
     * Holds the running blink animator so onPause can cancel it; it stays null until the first
     * onResume.
     */
    private var anim: ObjectAnimator? = null
    /**
     * Set in onAttach by a cast, so a host that is not MainActivity throws ClassCastException
     * there.
     */
    private lateinit var activity: MainActivity

    private lateinit var storage: FirebaseStorage
    private lateinit var db: FirebaseFirestore
    private lateinit var recordManager: RecordManager
    /**
     * The camera result, or null when no image was taken; onClick uses it to decide whether the
     * image upload stage runs.
     */
    private var photo: Bitmap? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        // Safe to use activity here because onAttach always runs before onCreate.
        recordManager = RecordManager(activity)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_send_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Two controls open the camera and two toggle the recorder, so each pair behaves the same.
        view.findViewById<Button>(R.id.submit).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.image).setOnClickListener{pickImage()}
        view.findViewById<ImageButton>(R.id.btnMic).setOnClickListener{record()}
        view.findViewById<Button>(R.id.formImagen).setOnClickListener{pickImage()}
        view.findViewById<Button>(R.id.formAudio).setOnClickListener{record()}
    }


    override fun onClick(v: View?) {
        // Reads the fields with view!!, which holds because this listener only fires from the
        // submit button while the view exists.
        val name: String = view!!.findViewById<EditText>(R.id.name).text.toString().trim()
        val email: String = view!!.findViewById<EditText>(R.id.email).text.toString().trim()
        val msg: String = view!!.findViewById<EditText>(R.id.msg).text.toString().trim()

        // An empty email or message only turns its hint red and does not return; the check before
        // sending then skips the send. For example, an empty email with a filled message marks the
        // email hint, shows no toast and sends nothing.
        if (TextUtils.isEmpty(email)) {
            view!!.findViewById<EditText>(R.id.email).setHint(R.string.form_email_error)
            view!!.findViewById<EditText>(R.id.email).setHintTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_light))
        }
        if (TextUtils.isEmpty(msg)) {
            view!!.findViewById<EditText>(R.id.msg).setHint(R.string.form_msg_error)
            view!!.findViewById<EditText>(R.id.msg).setHintTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_light))
        }

        // The format check runs only on a non-empty email and stops with a toast, so "ana.mail" is
        // rejected before anything is uploaded.
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(activity, R.string.msg_type_correct_email, Toast.LENGTH_LONG).show()
            return
        }

        if (email.isNotEmpty() && msg.isNotEmpty()) {
            // From here every path ends in hideProgress, either through uploadData's success or
            // through onError.
            activity.showProgress()

            if (photo == null) {
                uploadRecord(name, email, msg, null)
                return
            }

            val filename = System.currentTimeMillis().toString()
            // The image is stored under messages/ with the current time in milliseconds as its
            // name.
            val imageRef = storage.reference.child("messages/${filename}.jpg")

            view!!.findViewById<ImageView>(R.id.image).isDrawingCacheEnabled = true
            view!!.findViewById<ImageView>(R.id.image).buildDrawingCache()

            // Reads the pixels back from the ImageView's drawable rather than from photo, so
            // whatever the view shows at submit time is what gets uploaded.
            val bitmap: Bitmap = (view!!.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
            val baos = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG setting, and the whole encoded image is held in
            // memory as one byte array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val data: ByteArray = baos.toByteArray()

            // The download URL is fetched only after the bytes are stored. A failure at either
            // step aborts the whole send through onError, whereas a failed recording upload still
            // sends the text.
            imageRef.putBytes(data)
                .addOnSuccessListener { _ ->
                    imageRef.downloadUrl.addOnSuccessListener { uri ->
                        uploadRecord(name, email, msg, uri.toString())
                    }.addOnFailureListener {
                        onError()
                    }

                }.addOnFailureListener {
                    onError()
                }
        }
    }
    /**
     * This is the common failure ending: it hides the progress indicator and shows a generic error
     * toast.
     */
    private fun onError() {
        activity.hideProgress()
        Toast.makeText(activity, R.string.msg_sww, Toast.LENGTH_LONG).show()
    }
    /**
     * Second stage. A null lastFileName means there is no recording, so the message goes straight
     * to uploadData. Otherwise the recording file is uploaded under records/ with the same name.
     * If the upload or the URL fetch fails, the message is still sent without a record URL and a
     * toast reports that the recording was not sent.
     */
    private fun uploadRecord(name: String, email: String, msg: String, imageURL: String?) {
        if (recordManager.lastFileName == null) {
            uploadData(name, email, msg, imageURL, null)
            return
        }

        val recordRef = storage.reference.child("records/${recordManager.lastFileName}")
        recordRef.putFile(recordManager.lastFileUri).addOnSuccessListener { _ ->
            recordRef.downloadUrl.addOnSuccessListener { uri ->
                uploadData(name, email, msg, imageURL, uri.toString())
            }.addOnFailureListener {
                uploadData(name, email, msg, imageURL, null)
                Toast.makeText(activity, R.string.msg_record_not_sent, Toast.LENGTH_LONG).show()
            }
        }.addOnFailureListener {
            uploadData(name, email, msg, imageURL, null)
            Toast.makeText(activity, R.string.msg_record_not_sent, Toast.LENGTH_LONG).show()
        }

    }

    private fun uploadData(name: String, email: String, msg: String, imageURL: String?, recordURL: String?) {
        // The fields stay disabled until the write ends; a failure enables them again. A screen
        // left before the uploads end has no view, and the message is still written.
        view?.findViewById<EditText>(R.id.name)?.isEnabled = false
        view?.findViewById<EditText>(R.id.email)?.isEnabled = false
        view?.findViewById<EditText>(R.id.msg)?.isEnabled = false

        // One timestamp feeds all three time fields so they agree. The local string uses the
        // device zone and the GMT string uses the same pattern shifted to GMT.
        val currentTimestamp = System.currentTimeMillis()
        val sdfLocal = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
        val sdfGmt = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        sdfGmt.timeZone = TimeZone.getTimeZone("GMT")

        // The keys image-url and record-url are present only when their uploads produced a URL.
        val message = HashMap<String, Any>()
        message["timestamp"] = currentTimestamp
        message["datelocal"] = sdfLocal.format(currentTimestamp)
        message["dategmt"] = sdfGmt.format(currentTimestamp)
        message["name"] = name
        message["email"] = email
        message["msg"] = msg
        message["read"] = false

        if (imageURL != null) {
            message["image-url"] = imageURL
        }

        if (recordURL != null) {
            message["record-url"] = recordURL
        }

        // add() stores the map as a new document with a generated id, in a subcollection under one
        // fixed document.
        db.collection("messages").document("m350YQHzy1YHIWITd3XqAAQL4ew2").collection("messages").add(message)
            .addOnSuccessListener {
                // The view check matters because this callback can arrive after the view is
                // destroyed, and clearFields dereferences the view with !!.
                if (view != null) clearFields()
                // Clearing lastFileName after success stops the next send from uploading the same
                // recording again; photo is cleared for the same reason.
                recordManager.lastFileName = null
                photo = null

                activity.hideProgress()
                Toast.makeText(activity, R.string.msg_sent, Toast.LENGTH_LONG).show()
            }.addOnFailureListener {
                view?.findViewById<EditText>(R.id.name)?.isEnabled = true
                view?.findViewById<EditText>(R.id.email)?.isEnabled = true
                view?.findViewById<EditText>(R.id.msg)?.isEnabled = true
                onError()
            }
    }

    /**
     * Resets the form for the next message. It re-enables and empties the fields, swaps the red
     * error hints back to the normal hints, and resets the mic background and hasMedia.
     */
    private fun clearFields() {
        view!!.findViewById<EditText>(R.id.name).isEnabled = true
        view!!.findViewById<EditText>(R.id.name).text.clear()

        view!!.findViewById<EditText>(R.id.email).setHint(R.string.form_email)
        view!!.findViewById<EditText>(R.id.email).setHintTextColor(Color.parseColor("#54ffffff"))
        view!!.findViewById<EditText>(R.id.email).isEnabled = true
        view!!.findViewById<EditText>(R.id.email).text.clear()

        view!!.findViewById<EditText>(R.id.msg).setHint(R.string.form_msg)
        view!!.findViewById<EditText>(R.id.msg).setHintTextColor(Color.parseColor("#54ffffff"))
        view!!.findViewById<EditText>(R.id.msg).isEnabled = true
        view!!.findViewById<EditText>(R.id.msg).text.clear()

        view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_white)
        recordManager.hasMedia = false
    }

    /**
     * ACTION_IMAGE_CAPTURE is given no output location, so the camera app returns only a small
     * bitmap under the "data" extra, which onActivityResult reads.
     */
    private fun pickImage() {
        val pickPhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null result means no app can handle the capture, so a toast is shown instead of
        // launching.
        if (pickPhoto.resolveActivity(activity.packageManager) != null) {
            startActivityForResult(pickPhoto, RC_PICK_PHOTO)
        } else {
            Toast.makeText(activity, R.string.msg_sww, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled captures are ignored and leave photo unchanged.
        if (requestCode == RC_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            val extras = data!!.extras
            photo = extras!!.get("data") as Bitmap
            view!!.findViewById<ImageView>(R.id.image).setImageBitmap(photo)
            Toast.makeText(activity, "Imagen seleccionada", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume builds a new animator, and the previous one was cancelled in onPause.
        blinkButton()
    }

    override fun onPause() {
        unblinkButton()
        // Pausing stops any recording and resets the mic indicator and hasMedia, so the next mic
        // tap starts a new recording.
        view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_white)
        recordManager.stopRecording()
        recordManager.hasMedia = false
        super.onPause()
    }

    private fun blinkButton() {
        // Alpha runs from 1 to 0.55 in 350 ms and then back, so one full blink takes 700 ms and
        // repeats until cancelled.
        anim = ObjectAnimator.ofFloat(view!!.findViewById<Button>(R.id.submit), "alpha", 1f, 0.55f).apply {
            duration = 350
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    private fun unblinkButton() {
        anim?.cancel()
    }


    /**
     * hasMedia serves as the toggle state: true means a recording is running and this tap stops
     * it. Otherwise the recorder is prepared and started.
     */
    private fun record() {
        if (recordManager.hasMedia) {
            recordManager.stopRecording()
            view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_white)
            recordManager.hasMedia = false
            Toast.makeText(activity, R.string.msg_grabacion_finalizada, Toast.LENGTH_LONG).show()
        }
        else {
            recordManager.prepare()

            val started = recordManager.startRecording()
            // On a failed start hasMedia stays false, so the next tap tries to record again. The
            // red background and the permission message show the failure.
            if (started) {
                view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_green)
                recordManager.hasMedia = true
                Toast.makeText(activity, R.string.msg_record_started, Toast.LENGTH_LONG).show()
            }
            else {
                view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_red)
                Toast.makeText(activity, R.string.msg_sww_permiss, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() {
        // The recorder is stopped before it is released, and this is the last use of the
        // RecordManager.
        recordManager.stopRecording()
        recordManager.release()
        super.onDestroy()
    }

    private companion object {
        /**
         * Tags the camera request so onActivityResult accepts only its own result.
         */
        private const val RC_PICK_PHOTO = 200
    }
}

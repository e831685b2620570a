/*
 * Stand-in for Firebase Storage (not served by Maven Central): uploads are written under a
 * folder (system property "storage.dir", default target/storage) at the reference's path, and
 * the download URL is the stored file's file: URI. Answers come through play-services' real Task.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {

    val reference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(val path: String) {

    private val file get() = File(System.getProperty("storage.dir", "target/storage"), path)

    fun child(childPath: String) = StorageReference(if (path.isEmpty()) childPath else "$path/$childPath")

    /**
     * Done before returning, unlike Firebase Storage, whose uploads run in the background as an
     * UploadTask.
     */
    fun putBytes(bytes: ByteArray): Task<StorageReference> = task {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        this
    }

    fun putFile(uri: Uri): Task<StorageReference> = task {
        file.parentFile!!.mkdirs()
        File(uri.path!!).copyTo(file, overwrite = true)
        this
    }

    val downloadUrl: Task<Uri>
        get() = task {
            if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
            Uri.fromFile(file.absoluteFile)
        }

    private fun <T> task(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

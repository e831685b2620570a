/*
 * Stand-in for Firebase Firestore (not served by Maven Central), in place of the Firestore server:
 * the documents live in a JSON file, {"collection/path": {"documentId": {fields}}}, whose path the
 * system property "firestore.file" sets (default stubs/firestore.json). Reads answer from it and
 * add() writes it back; the answers come through play-services' real Task.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class FirebaseFirestore private constructor() {

    fun collection(path: String) = CollectionReference(this, path)

    internal val file get() = File(System.getProperty("firestore.file", "stubs/firestore.json"))

    @Synchronized
    internal fun read(): JSONObject = JSONObject(file.readText())

    @Synchronized
    internal fun write(root: JSONObject) = file.writeText(root.toString(2))

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance

        // Runs the block at once on the calling thread and returns a task that is already
        // finished, unlike Firestore, which does its reads and writes in the background and
        // completes the task later.
        internal fun <T> task(block: () -> T): Task<T> = try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

        internal fun toMap(json: JSONObject): Map<String, Any?> =
            json.keys().asSequence().associateWith { toValue(json.get(it)) }

        private fun toValue(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
            is Int -> value.toLong()
            else -> value
        }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {

    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun get(): Task<QuerySnapshot> = FirebaseFirestore.task {
        val docs = db.read().optJSONObject(path) ?: JSONObject()
        QuerySnapshot(docs.keys().asSequence().sorted().map {
            QueryDocumentSnapshot(it, FirebaseFirestore.toMap(docs.getJSONObject(it)))
        }.toList())
    }

    fun add(data: Map<String, Any?>): Task<DocumentReference> = FirebaseFirestore.task {
        val root = db.read()
        // The id is 20 lowercase hex digits from a random UUID, unlike Firestore's automatic ids,
        // which use upper- and lowercase letters and digits.
        val id = UUID.randomUUID().toString().replace("-", "").substring(0, 20)
        val docs = root.optJSONObject(path) ?: JSONObject().also { root.put(path, it) }
        docs.put(id, JSONObject(data))
        db.write(root)
        document(id)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {

    val id get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = FirebaseFirestore.task {
        val doc = db.read().optJSONObject(path.substringBeforeLast('/'))?.optJSONObject(id)
        DocumentSnapshot(id, doc?.let { FirebaseFirestore.toMap(it) })
    }
}

open class DocumentSnapshot internal constructor(val id: String, open val data: Map<String, Any?>?) {
    operator fun get(field: String): Any? = data?.get(field)
}

class QueryDocumentSnapshot internal constructor(id: String, override val data: Map<String, Any?>) :
    DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> by documents

package com.evnevia.coopradio

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The device's part, played under Robolectric: it starts FirebaseInitProvider, launches
 * activities, runs the main looper in real time and starts the services that the app asks for.
 */
object Host {
    private val services = mutableMapOf<String, ServiceController<Service>>()

    /** Points the Firestore stand-in at a data file of the caller's own. */
    fun firestore(json: String) {
        val file = File.createTempFile("firestore", ".json")
        file.deleteOnExit()
        file.writeText(json)
        // Firestore reads its data from the file this property names.
        System.setProperty("firestore.file", file.path)
    }

    /**
     * Path of the configuration collection. config writes its documents under it, and appends
     * [more] as it is, so [more] must begin with a comma.
     */
    const val APP = "app/m350YQHzy1YHIWITd3XqAAQL4ew2/app"

    /** The app's configuration documents, each given as JSON. */
    fun config(
        radio: String = "{}",
        others: String = """{"rss_url": "", "video_in_home_url": ""}""",
        profile: String = "{}",
        more: String = ""
    ) = firestore("""{"$APP": {"profile": $profile, "others": $others, "radio": $radio,
        "imglogo": {"url": ""}, "imgbg": {"url": ""}}$more}""")

    /** A server on this machine: each path answers through its handler. */
    fun server(vararg routes: Pair<String, (HttpExchange) -> Unit>): HttpServer =
        HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // Port 0 takes a free port, which url reads back. A client hanging up mid-response
            // raises IOException, which is ignored, and the exchange is always closed.
            for ((path, handler) in routes) createContext(path) { exchange ->
                try {
                    handler(exchange)
                } catch (ignored: IOException) {
                } finally {
                    exchange.close()
                }
            }
            // One thread per request, so a long stream response does not hold up the feed or other
            // paths.
            executor = Executors.newCachedThreadPool()
            start()
        }

    fun HttpServer.url(path: String) = "http://localhost:${address.port}$path"

    fun text(body: String, status: Int = 200): (HttpExchange) -> Unit = { exchange ->
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A radio stream that sends ICY metadata with [title] when asked for it. */
    fun icyStream(title: String): (HttpExchange) -> Unit = { exchange ->
        val icy = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        if (icy) exchange.responseHeaders.add("icy-metaint", "16")
        exchange.sendResponseHeaders(200, 0)
        val meta = "StreamTitle='$title';".toByteArray().let { it.copyOf((it.size + 15) / 16 * 16) }
        repeat(300) {
            // Each cycle is 16 bytes of silence, matching icy-metaint, then the metadata.
            // "StreamTitle='x';" is 16 bytes, so the length byte is 1. 300 cycles of 50 ms last
            // about 15 s.
            exchange.responseBody.write(ByteArray(16))
            if (icy) exchange.responseBody.write(byteArrayOf((meta.size / 16).toByte()) + meta)
            exchange.responseBody.flush()
            Thread.sleep(50)
        }
    }

    fun boot() {
        // Forget services left from an earlier test.
        services.clear()
        // Firebase must be initialised before the app asks for Firestore.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activity, intent).setup()

    /** The activity that [from] started last, launched as the device would. */
    fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent).get()
    }

    /** Runs the main looper and the started services until [done] holds or [millis] have passed. */
    fun run(millis: Long = 3000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Real time passes between idles, so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idle()
            startServices()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun service(name: Class<*>): Service? = services[name.name]?.get()

    private fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Robolectric only records started services. Here each is created once and given every
            // later start.
            val intent = app.nextStartedService ?: return
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
            // A service that stopped itself is destroyed and forgotten, so service() returns null
            // for it.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                services.remove(name)
            }
        }
    }
}

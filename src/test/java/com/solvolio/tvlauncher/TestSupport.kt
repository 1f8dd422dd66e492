/*
 * Tests point the app at a server by writing a base URL into ConfigCache's preferences before an
 * activity starts. The server is either TuboServer on a free port or a TestHttp whose answers each
 * test scripts per path. Network work in the app finishes on other threads and posts to
 * Robolectric's paused main looper. So waitFor idles that looper while polling, and idleFor
 * advances its clock by a set amount.
 */
package com.solvolio.tvlauncher

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.solvolio.tvlauncher.net.ConfigCache
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import tuboserver.TuboServer

val app: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until cond holds: background threads post their results there. */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    // Polls for 10 s of real time, idling the looper and then sleeping 20 ms so background threads
    // can progress; the final assert rechecks once.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", cond())
}

/**
 * Advances the looper clock, and SystemClock with it, running everything due; no real time passes.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

fun pointServerAt(base: String) =
    app.getSharedPreferences(ConfigCache.PREFS, Context.MODE_PRIVATE).edit().putString(ConfigCache.KEY_SERVER, base).commit()

/** The server stand-in of stubs/server on a free loopback port; the setting points at its /api. */
fun startStandIn(): Pair<TuboServer, HttpServer> {
    val s = TuboServer(File("stubs/server/data"))
    val http = s.start(0)
    pointServerAt("http://127.0.0.1:${http.address.port}/api")
    return s to http
}

/** A loopback server whose answers a test sets per path; it records each request as "METHOD path?query". */
class TestHttp : AutoCloseable {
    class Answer(val code: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())
    val answers = Collections.synchronizedMap(HashMap<String, MutableList<Answer>>())
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val uri = ex.requestURI
            requests.add("${ex.requestMethod} ${uri.path}${uri.rawQuery?.let { "?$it" } ?: ""}")
            // The first of several answers is used once; the last one stays.
            val list = answers[uri.path]
            // With answers [500, 200] the first request removes and gets 500 and all later ones
            // get 200; an unset path gets an empty 404.
            val a = list?.let { synchronized(it) { if (it.size > 1) it.removeAt(0) else it[0] } } ?: Answer(404, ByteArray(0))
            a.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", a.body.size.toString())
                ex.sendResponseHeaders(a.code, -1)
            } else {
                // Length 0 would make HttpServer send a chunked body, so an empty body is sent as
                // -1, no body.
                ex.sendResponseHeaders(a.code, if (a.body.isEmpty()) -1 else a.body.size.toLong())
                ex.responseBody.write(a.body)
            }
            ex.close()
        }
        server.start()
    }

    fun on(path: String, vararg a: Answer) { answers[path] = a.toMutableList() }
    fun on(path: String, body: String, headers: Map<String, String> = emptyMap()) = on(path, Answer(200, body.toByteArray(), headers))
    /**
     * A prefix such as "GET /api/movies?genre=A" counts one query; "GET" counts every GET.
     */
    fun count(prefix: String) = requests.count { it.startsWith(prefix) }
    override fun close() = server.stop(0)
}

package dk.alredor.webwrapper.ui.wrapper

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** The site's server on 127.0.0.1, reached by the app through the setting webwrapper.baseUrl. */
class TestServer : Closeable {
    /**
     * Port 0 lets the system pick a free port; baseUrl reads back the port that was actually
     * bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A pooled executor lets a handler that blocks, like a stream waiting on latches, leave
        // other requests served.
        executor = Executors.newCachedThreadPool()
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** Each request as its path and query, and the Cookie header it carried. */
    val requests = CopyOnWriteArrayList<Pair<String, String?>>()

    init {
        // Set on construction, so the server must exist before anything fetches a playlist.
        System.setProperty(PlaybackViewModel.BASE_URL_SETTING, baseUrl)
    }

    /** Answers requests under [path] with what [body] writes, streamed. */
    fun serve(path: String, contentType: String, body: (query: String?, out: OutputStream) -> Unit) {
        // Contexts match by path prefix, so "/audio" also answers "/audio/1.wav".
        server.createContext(path) { exchange ->
            requests += exchange.requestURI.toString() to exchange.requestHeaders.getFirst("Cookie")
            exchange.responseHeaders.add("Content-Type", contentType)
            // A length of 0 sends the response chunked, so the body can be streamed without a
            // known size.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { body(exchange.requestURI.query, it) }
        }
    }

    override fun close() {
        server.stop(0)
        // Cleared so later tests fall back to the default base URL.
        System.clearProperty(PlaybackViewModel.BASE_URL_SETTING)
    }
}

/** Runs the main looper, and lets the app's other threads work, until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
    // Fails after 15 seconds instead of hanging the run.
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Idling runs callbacks posted to the main thread (postValue, toasts). The sleep leaves
        // time to the IO threads.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

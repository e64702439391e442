/*
 * Drives the wrapper activity under Robolectric to check its web view setup, link routing, back
 * handling, recreation, missing-web-view error, playlist loading and seek bar control. Each test
 * launches a fresh activity, optionally with a url extra, and inspects shadows of the web view,
 * dialogs, toasts and started services. Web view clients are called directly with a hand-built
 * request.
 */
package dk.alredor.webwrapper.ui.wrapper

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import dk.alredor.webwrapper.R
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlaybackStatus
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlayerService
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayList
import java.util.concurrent.TimeUnit
import modules.AppModule
import modules.ModuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import player.PlayerAction
import player.PlayerCommand
import player.PlayerState

/**
 * This is the url the web view loads when no acceptable link is given, and the page that back
 * navigation returns to.
 */
private const val FRONT_PAGE = "https://www.bt.dk/?playNativeAudio=true&utm_source=app&utm_medium=app"

@RunWith(RobolectricTestRunner::class)
class WrapperActivityTest {

    private fun launch(url: String? = null): ActivityController<WrapperActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WrapperActivity::class.java)
        url?.let { intent.putExtra("url", it) }
        return Robolectric.buildActivity(WrapperActivity::class.java, intent).setup()
    }

    private fun WrapperActivity.webView() = findViewById<WebView>(R.id.mainWebView)!!

    private fun latestDialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startOpensTheFrontPageAsTheApp() {
        val activity = launch().get()
        val webView = activity.webView()
        val splash = activity.findViewById<View>(R.id.splashOverlay)!!

        assertEquals(FRONT_PAGE, shadowOf(webView).lastLoadedUrl)
        val ownAgent = WebView(activity).settings.userAgentString
        // The app's agent keeps a plain web view's agent from its first parenthesis onward, puts
        // its own prefix in front and ends with a space.
        assertEquals("BTAPP / 4.5.6 EmbeddedBrowser ${ownAgent.substring(ownAgent.indexOf("("))} ", webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled)
        val module = ModuleRegistry.modules[AppModule::class] as AppModule
        // The page reaches the module's bridge under the name AndroidBridge, so the web view must
        // hold that exact instance.
        assertSame(module.trackingBridge, shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertNotNull(notifications!!.getNotificationChannel("default_channel_id"))

        assertEquals(View.VISIBLE, splash.visibility)
        // The splash stays until page progress arrives, and a progress of 75 is enough to hide it.
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 75)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun notificationLinkOpensBtPagesOnly() {
        val article = "https://www.bt.dk/sport/some-article"
        // A link on the site's own host is opened with tracking parameters added. A link to
        // another host falls back to the front page.
        assertEquals("$article?utm_source=app&utm_medium=push", shadowOf(launch(article).get().webView()).lastLoadedUrl)
        assertEquals(FRONT_PAGE, shadowOf(launch("https://example.com/article").get().webView()).lastLoadedUrl)
    }

    @Test
    fun linksToOtherHostsLeaveTheWebView() {
        val activity = launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient!!

        // A subdomain of the site counts as internal: the client consumes the request and loads it
        // in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://nyheder.bt.dk/a")))
        assertEquals("https://nyheder.bt.dk/a", shadowOf(webView).lastLoadedUrl)

        // Other hosts are handed to the system as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/b")))
        val viewIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewIntent.action)
        assertEquals(Uri.parse("https://example.com/b"), viewIntent.data)

        // With strict activity checks, starting an intent that nothing resolves throws. The
        // activity must answer that with an error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/c")))
        assertEquals(activity.getString(R.string.handler_missing_link_error_message), latestDialogMessage())
    }

    @Test
    fun backGoesBackThenHomeThenAsksBeforeClosing() {
        val article = launch().get()
        shadowOf(article.webView()).pushEntryToHistory("https://www.bt.dk/sport")
        shadowOf(article.webView()).pushEntryToHistory("https://www.bt.dk/sport/next")
        article.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://www.bt.dk/sport", article.webView().url)

        // An article opened from a link has no history, so back goes to the front page.
        val noHistory = launch("https://www.bt.dk/sport/some-article").get()
        noHistory.onBackPressedDispatcher.onBackPressed()
        assertEquals(FRONT_PAGE, shadowOf(noHistory.webView()).lastLoadedUrl)

        val home = launch().get()
        // On the front page, the first back press only warns and a second one closes.
        home.onBackPressedDispatcher.onBackPressed()
        assertEquals(home.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)

        val later = launch().get()
        later.onBackPressedDispatcher.onBackPressed()
        // Waiting 2001 ms lets the exit window lapse, so the next press warns again. The three
        // toasts are the one from home and the two from later.
        ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS)
        later.onBackPressedDispatcher.onBackPressed()
        assertFalse(later.isFinishing)
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun recreationKeepsTheWebViewState() {
        val controller = launch()
        shadowOf(controller.get().webView()).pushEntryToHistory("https://www.bt.dk/sport")
        controller.recreate()
        assertEquals("https://www.bt.dk/sport", controller.get().webView().url)
    }

    @Test
    @Config(shadows = [MissingWebView::class])
    fun withoutWebViewAnErrorClosesTheActivity() {
        // The shadow makes the WebView(Context) constructor throw, so setup and recreate both run
        // without a web view. The error dialog must show, and its positive button must finish the
        // activity.
        val activity = Robolectric.buildActivity(WrapperActivity::class.java).setup().recreate().get()
        assertEquals(activity.getString(R.string.web_view_not_installed_message), latestDialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun listenLinkLoadsThePlaylistAndStartsThePlayer() {
        // The server answers only the query articles=1,2 with two items, and anything else with an
        // empty playlist array.
        TestServer().use { server ->
            server.serve("/playlist/native-player", "application/json") { query, out ->
                val items = if (query == "articles=1,2") """{"title":"One","url":"/1.mp3"},{"title":"Two","url":"/2.mp3","current":true}""" else ""
                out.write("""{"playlist":[$items]}""".toByteArray())
            }
            val activity = launch().get()
            val webView = activity.webView()
            val client = shadowOf(webView).webViewClient!!
            // The cookie set for the site must be sent with the playlist request, as the recorded
            // request below shows.
            CookieManager.getInstance().setCookie("https://www.bt.dk", "session=abc")
            val services = shadowOf(RuntimeEnvironment.getApplication())

            // A playlist link is consumed without navigating: the page stays on the front page
            // while the list is fetched on another thread.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.bt.dk/playlist/native-player?articles=1,2")))
            assertEquals(FRONT_PAGE, shadowOf(webView).lastLoadedUrl)
            // The fetch is asynchronous, so the test polls until the player service has been
            // started.
            waitFor { services.peekNextStartedService() != null }
            assertEquals(listOf("/playlist/native-player?articles=1,2" to "session=abc"), server.requests)
            val started = services.nextStartedService
            assertEquals(AudioPlayerService::class.java.name, started.component!!.className)
            assertEquals(listOf("One", "Two"), started.getParcelableExtra<PlayList>("playlist")!!.playlist.map { it.title })

            client.shouldOverrideUrlLoading(webView, request("https://www.bt.dk/playlist/native-player?articles="))
            waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.empty_playlist) }
            assertNull(services.nextStartedService)
        }
    }

    @Test
    fun seekbarFollowsPlaybackAndDraggingSeeks() {
        val activity = launch().get()
        // The activity and the test share the module's audio playback, so posts here reach the
        // view model that feeds the seek bar.
        val playback = (ModuleRegistry.modules[AppModule::class] as AppModule).audioPlayback
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)!!
        val commands = playback.command
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        // Releasing the bar before any playback plays from its current progress, which is 0.
        listener.onStopTrackingTouch(seekBar)
        assertEquals(PlayerCommand(PlayerAction.PLAY, 0), commands.tryReceive().getOrNull())

        // A duration of 120 and a position of 42 reach the bar through the view model's observable
        // ints and the binding. Idling the looper lets the collectors and the rebind run.
        playback.post(AudioPlaybackStatus("Article", null, PlayerState.PLAY, 120, false))
        playback.updatePosition(42)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(120, seekBar.max)
        assertEquals(42, seekBar.progress)

        // Grabbing the thumb pauses, and a user drag moves the playback position at once.
        // Releasing then plays from the dragged point, 60.
        listener.onStartTrackingTouch(seekBar)
        assertEquals(PlayerCommand(PlayerAction.PAUSE), commands.tryReceive().getOrNull())
        listener.onProgressChanged(seekBar, 60, true)
        assertEquals(60L, playback.position)
        listener.onStopTrackingTouch(seekBar)
        assertEquals(PlayerCommand(PlayerAction.PLAY, 60), commands.tryReceive().getOrNull())
    }
}


/**
 * Robolectric shadow that makes constructing a WebView with a context throw, as on a device with
 * no web view.
 */
@Implements(WebView::class)
class MissingWebView {
    @Implementation
    fun __constructor__(context: Context) {
        throw IllegalStateException("No WebView installed")
    }
}

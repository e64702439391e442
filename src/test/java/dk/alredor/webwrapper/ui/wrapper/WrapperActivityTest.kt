package dk.alredor.webwrapper.ui.wrapper

import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import dk.alredor.webwrapper.R
import modules.AppModule
import modules.ModuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val FRONT_PAGE = "https://www.bt.dk/?playNativeAudio=true&utm_source=app&utm_medium=app"

@RunWith(RobolectricTestRunner::class)
class WrapperActivityTest {

    @Test
    fun startOpensTheFrontPageAsTheApp() {
        val activity = Robolectric.buildActivity(WrapperActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.mainWebView)!!
        val splash = activity.findViewById<View>(R.id.splashOverlay)!!

        assertEquals(FRONT_PAGE, shadowOf(webView).lastLoadedUrl)
        val ownAgent = WebView(activity).settings.userAgentString
        assertEquals("BTAPP / 4.5.6 EmbeddedBrowser ${ownAgent.substring(ownAgent.indexOf("("))} ", webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled)
        val module = ModuleRegistry.modules[AppModule::class] as AppModule
        assertSame(module.trackingBridge, shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertNotNull(notifications!!.getNotificationChannel("default_channel_id"))

        assertEquals(View.VISIBLE, splash.visibility)
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 75)
        assertEquals(View.GONE, splash.visibility)
    }
}

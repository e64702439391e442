/*
 * Hosts a full-screen WebView for the app's own site and adds native audio playback driven by a
 * seek bar. The `init` block binds the registered `AppModule`, which provides the audio player and
 * the JavaScript bridge. `onCreate` checks that a WebView can be built, configures it, and loads
 * either a URL from the launch intent or the default home page. `WrapperWebViewClient` sends
 * native-player links to `PlaybackViewModel`, whose `Loaded` event starts `AudioPlayerService`.
 * WebView state is kept in the view model across recreation rather than in the saved-instance
 * bundle.
 */
package dk.alredor.webwrapper.ui.wrapper

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewClientCompat
import bridge.TrackingWebBridge
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import databinding.WrapperActivityBinding
import dk.alredor.webwrapper.Application
import dk.alredor.webwrapper.R
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlayback
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlayerService
import injection.ModuleComponent
import injection.attachModule
import injection.required
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import modules.AppModule
import modules.ModuleNotFoundException
import modules.ModuleRegistry
import player.PlayerAction
import player.PlayerCommand

/**
 * The activity is its own seek bar listener; `onCreate` registers it on `binding.seekBar`.
 */
class WrapperActivity : AppCompatActivity(), ModuleComponent<AppModule>, SeekBar.OnSeekBarChangeListener {

    /**
     * Both delegates read from the module attached in `init`, so they can only be used once
     * construction has finished.
     */
    private val audioPlayerManager by required<AppModule, AudioPlayback> { audioPlayback }
    private val trackingWebBridge by required<AppModule, TrackingWebBridge> { trackingBridge }

    /**
     * Runs during construction, before `onCreate`; if the registry has no `AppModule`, the
     * exception stops the activity from being created at all.
     */
    init {
        // Look up the registered application module and bind it to this activity
        val module = ModuleRegistry.modules[AppModule::class]
        if (module !is AppModule) {
            throw ModuleNotFoundException("Module of type ${AppModule::class.java.simpleName} not found")
        }
        attachModule(module)
    }

    /**
     * Created as a property initializer because the result launcher has to be registered before
     * the activity starts; the grant result is ignored.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        // Handle permission request result if needed
    }

    private lateinit var binding: WrapperActivityBinding
    private lateinit var viewModel: PlaybackViewModel

    private lateinit var splashOverlay: FrameLayout
    /**
     * Set once in `onCreate` to the modified agent string that is applied to the WebView.
     */
    private var userAgent: String = ""
    private lateinit var cookieManager: CookieManager
    /**
     * Both are refreshed only when a page on an app host finishes loading.
     */
    private var cookies: String? = null
    private var lastPageUrl: String? = null

    /**
     * Matches the bare domain or any subdomain, ignoring case. A host that only ends with the same
     * letters, without the dot before them, does not match, and a null host is rejected.
     */
    private fun isAppHost(host: String?): Boolean {
        if (host == null) return false
        val normalized = host.lowercase()
        return normalized == "bt.dk" || normalized.endsWith(".bt.dk")
    }

    /**
     * Needs an http or https scheme plus an app host. Another scheme or a foreign domain returns
     * false, which makes `onCreate` ignore the intent URL.
     */
    private fun isAppUrl(urlString: String): Boolean {
        val uri = Uri.parse(urlString)
        val scheme = uri.scheme?.lowercase()
        return (scheme == "https" || scheme == "http") && isAppHost(uri.host)
    }

    /**
     * `appendQueryParameter` adds to the query and keeps any existing pairs, so a URL that already
     * carries `utm_source` ends up with it twice.
     */
    private fun appendUtmParameters(urlString: String): String {
        val uri = Uri.parse(urlString)
        val uriBuilder = uri.buildUpon()
        uriBuilder.appendQueryParameter("utm_source", "app")
            .appendQueryParameter("utm_medium", "push")
        return uriBuilder.build().toString()
    }

    /**
     * The package lookup only writes to the crash log. The result is true only if constructing a
     * `WebView` succeeds, and any exception is recorded and yields false.
     */
    private fun isWebViewInstalled(context: Context): Boolean {
        val packageName = "com.google.android.webview"
        val packageManager = packageManager
        var isInstalled = false

        // Check the Android System WebView version
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            Firebase.crashlytics.log("Android System WebView version name: ${info.versionName}")
        } catch (e: PackageManager.NameNotFoundException) {
            Firebase.crashlytics.log("Android System WebView is not found")
        }

        // Check the WebView userAgent
        try {
            val webView = WebView(context)
            val userAgent = webView.settings.userAgentString

            Firebase.crashlytics.log("WebView userAgent: $userAgent")
            isInstalled = true
        } catch (exception: Exception) {
            Firebase.crashlytics.recordException(exception)
        }

        return isInstalled
    }

    /**
     * Called only on API 33 and later, because that notification permission does not exist on
     * older releases.
     */
    private fun requestNotificationPermission() {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun observeViewModel() {
        viewModel.uiEvents.observe(this) { event -> handleViewModelEvent(event) }
    }

    /**
     * Only two events have effects here. `Loaded` starts the service when the view model returns a
     * playlist, `Empty` shows a long toast, and every other event is ignored.
     */
    private fun handleViewModelEvent(event: PlaybackViewModel.UiEvent) {
        when (event) {
            is PlaybackViewModel.UiEvent.Loaded -> {
                val playList = viewModel.getPlayList()
                if (playList != null) {
                    AudioPlayerService.start(this, playList)
                }
            }

            is PlaybackViewModel.UiEvent.Empty -> {
                Toast.makeText(this, getString(R.string.empty_playlist), Toast.LENGTH_LONG).show()
            }

            else -> {}
        }
    }

    /**
     * Not cancelable, so the dialog can only be closed with OK, which then runs `onClosed`.
     */
    private fun showErrorDialog(message: Int, onClosed: () -> Unit = {}) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.error_dialog_title)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, _ -> dialog.cancel(); onClosed() }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning early leaves `binding` and `viewModel` uninitialized, which is why the save
        // and restore handlers check `isInitialized`.
        if (!isWebViewInstalled(this)) {
            showErrorDialog(R.string.web_view_not_installed_message) {
                finish()
            }
            return
        }

        // `ViewModelProvider` hands back the same instance after a configuration change, so the
        // view model can carry the WebView state bundle across recreation.
        viewModel = ViewModelProvider(this).get(PlaybackViewModel::class.java)
        binding =
            DataBindingUtil.setContentView(this, R.layout.wrapper_activity)
        binding.viewModel = viewModel

        val webView = binding.mainWebView
        splashOverlay = binding.splashOverlay


        enableEdgeToEdge()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission()
        }

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.loadsImagesAutomatically = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.domStorageEnabled = true

        // Exposes the tracking bridge to page scripts as a global object named `AndroidBridge`.
        webView.addJavascriptInterface(trackingWebBridge, "AndroidBridge")

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Logger.debug(consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId())
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Only hide the overlay at 75% completion
                if (newProgress >= 75) {
                    splashOverlay.visibility = View.GONE
                }
            }
        }

        webView.webViewClient = WrapperWebViewClient()
        webView.settings.textZoom = 100
        userAgent = binding.mainWebView.settings.userAgentString
        // Drops everything before the first "(" of the default agent and puts the app token in
        // front. For example, "Mozilla/5.0 (Linux; Android 14) ..." becomes the app prefix
        // followed by "(Linux; Android 14) ...".
        userAgent = userAgent.substring(userAgent.indexOf("("))
        userAgent = "BTAPP / 4.5.6 EmbeddedBrowser $userAgent "
        webView.settings.userAgentString = userAgent

        val url = intent.extras?.getString("url")
        // A valid intent URL always loads with the push tracking parameters. Otherwise the home
        // page loads only on a fresh start, and after recreation the page comes back through
        // `onRestoreInstanceState`.
        if (!url.isNullOrBlank() && isAppUrl(url)) {
            webView.loadUrl(appendUtmParameters(url))
            Logger.info("GOT URL " + url)
        } else if (savedInstanceState == null) {
            webView.loadUrl("https://www.bt.dk/?playNativeAudio=true&utm_source=app&utm_medium=app")
        }
        observeViewModel()

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val playMode = audioManager.mode


        binding.seekBar.setOnSeekBarChangeListener(this)
        // Registers the view model as a lifecycle observer of this activity.
        lifecycle.addObserver(viewModel)

        // Back is handled in order: WebView history first, then a return to home, and finally a
        // double press to exit.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentUrl = binding.mainWebView.url;
                val canGoBack = binding.mainWebView.canGoBack()
                if (canGoBack) {
                    binding.mainWebView.goBack()
                    return
                }

                // Both app-tagged parameters must be present. A page opened from a push carries
                // `utm_medium=push`, so pressing back at its history root loads home instead of
                // starting the exit prompt.
                if (currentUrl != null &&
                    (!currentUrl.contains("utm_source=app") || !currentUrl.contains("utm_medium=app"))
                ) {
                    binding.mainWebView.loadUrl("https://www.bt.dk/?playNativeAudio=true&utm_source=app&utm_medium=app")
                    return
                }

                if (exitPending) {
                    finish()
                    return
                }

                exitPending = true
                Toast.makeText(
                    this@WrapperActivity,
                    getString(R.string.press_again_to_exit),
                    Toast.LENGTH_SHORT
                ).show()

                // Uses the application-wide scope, so the two-second reset window does not depend
                // on this activity's lifecycle.
                Application.getScope().launch {
                    delay(2000)
                    exitPending = false
                }
            }
        })
    }

    /**
     * Shared with the back callback and set back to false by the delayed coroutine.
     */
    private var exitPending = false

    /**
     * Only user drags change the position, and the progress value goes straight to
     * `updatePosition`. Programmatic updates to the seek bar are ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            audioPlayerManager.updatePosition(progress.toLong())
        }
    }

    /**
     * Reads the WebView state from the view model, not from `savedInstanceState`. Clearing it
     * afterwards means a given bundle is applied only once.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (!::binding.isInitialized) return
        viewModel.getBundle()?.let {
            binding.mainWebView.restoreState(it)

        }
        viewModel.setBundle(null)
    }

    /**
     * A fresh bundle is filled from the WebView and stored in the view model, leaving `outState`
     * without the web history.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!::binding.isInitialized) return
        Bundle().let {
            binding.mainWebView.saveState(it)
            viewModel.setBundle(it)
        }
    }

    /**
     * Playback pauses for the length of the drag, so audio does not keep advancing while the user
     * scrubs.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        audioPlayerManager.sendCommand(PlayerCommand(PlayerAction.PAUSE))
    }

    /**
     * Resumes at the position set during the drag and then copies that position into the view
     * model's observable field.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        audioPlayerManager.sendCommand(
            PlayerCommand(
                PlayerAction.PLAY,
                audioPlayerManager.getPosition()
                    .toInt()
            )
        )
        binding.viewModel?.getPosition()?.set(audioPlayerManager.getPosition().toInt())
    }

    /**
     * An inner class, so it can read and update the activity's overlay, cookie fields and view
     * model.
     */
    private inner class WrapperWebViewClient : WebViewClientCompat() {

        /**
         * The overlay is hidden for any host. For app hosts, the page's cookie string is handed to
         * the view model, which derives the playlist id from it.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val uri = Uri.parse(url)
            val host = uri.host
            splashOverlay.visibility = View.GONE
            if (isAppHost(host)) {
                cookies = CookieManager.getInstance().getCookie(url)
                lastPageUrl = url
                viewModel.setPlayListId(cookies)
            }
        }

        /**
         * Every branch returns true, so the WebView never navigates on its own. App-host URLs are
         * either turned into playlist requests or reloaded explicitly, and any other URL is handed
         * to the system.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            val host = url.host
            if (isAppHost(host)) {
                if (url.path != null && url.path!!.startsWith("/playlist/native-player")) {
                    cookies = CookieManager.getInstance().getCookie(url.toString())
                    viewModel.setPlayListId(cookies)
                    var queryUrl = ""
                    var path = ""
                    if (url.path != null) {
                        path = url.path!!
                    }
                    // Rebuilds a relative request from the path and query. For example, path
                    // `/playlist/native-player/x` with query `id=5` gives
                    // `/playlist/native-player/x?id=5`, and an empty query adds no "?".
                    queryUrl = path
                    if (url.query != null && url.query!!.length > 0) queryUrl += "?" + url.query
                    viewModel.loadPlayList(queryUrl)
                    return true
                }
                view.loadUrl(url.toString())
                return true
            }
            // External links open through `ACTION_VIEW`; if no app can handle them, the error
            // dialog is shown instead.
            val intent = Intent(Intent.ACTION_VIEW, url)
            return try {
                startActivity(intent)
                true
            } catch (e: java.lang.Exception) {
                showErrorDialog(R.string.handler_missing_link_error_message)
                true
            }
        }
    }
}

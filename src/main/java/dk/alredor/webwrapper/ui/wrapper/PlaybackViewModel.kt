/*
 * Fetches a playlist as JSON over HTTP and reports the outcome as one-shot UI events. It also
 * feeds the audio playback's position and duration into observable ints that the seek bar binding
 * reads. Construction attaches the registered app module, and the audio playback is resolved from
 * it lazily, on first use in onStart. onStart starts collecting both playback streams and onStop
 * cancels them, so the owner must add this object as a lifecycle observer for the fields to move.
 */
package dk.alredor.webwrapper.ui.wrapper

import android.os.Bundle
import androidx.databinding.ObservableInt
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlayback
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayList
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayListItem
import injection.ModuleComponent
import injection.attachModule
import injection.required
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import logging.Logger
import modules.AppModule
import modules.ModuleNotFoundException
import modules.ModuleRegistry
import org.json.JSONObject

class PlaybackViewModel : ViewModel(), DefaultLifecycleObserver, ModuleComponent<AppModule> {

    sealed class UiEvent {
        object Loaded : UiEvent()
        object Empty : UiEvent()
    }

    companion object {
        /** JVM system property naming the site that playlists are fetched from. */
        const val BASE_URL_SETTING = "webwrapper.baseUrl"
        private const val DEFAULT_BASE_URL = "https://www.bt.dk"
    }

    private val audioPlayback: AudioPlayback by required { audioPlayback }

    private val _uiEvents = MutableLiveData<UiEvent>()
    val uiEvents: LiveData<UiEvent> = _uiEvents

    private val position = ObservableInt()
    private val duration = ObservableInt()
    private var cookies: String? = null
    private var playList: PlayList? = null
    private var bundle: Bundle? = null
    private var playbackFeed: Job? = null

    init {
        val module = ModuleRegistry.modules[AppModule::class] as? AppModule
            ?: throw ModuleNotFoundException("Module of type ${AppModule::class.java.simpleName} not found")
        attachModule(module)
    }

    fun getPosition() = position

    fun getDuration() = duration

    fun getPlayList() = playList

    fun getBundle() = bundle

    fun setBundle(bundle: Bundle?) {
        this.bundle = bundle
    }

    fun setPlayListId(cookies: String?) {
        this.cookies = cookies
    }

    /**
     * Runs on the IO dispatcher and reports through postValue, which hands the value to the main
     * thread. An empty list posts Empty and leaves any earlier playList in place. Any failure is
     * only logged, and no event is posted for it.
     */
    fun loadPlayList(queryUrl: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val loaded = fetchPlayList(queryUrl)
                if (loaded.playlist.isEmpty()) {
                    _uiEvents.postValue(UiEvent.Empty)
                } else {
                    playList = loaded
                    _uiEvents.postValue(UiEvent.Loaded)
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    private fun fetchPlayList(queryUrl: String): PlayList {
        // This is plain string concatenation, so queryUrl must begin with a slash. For example,
        // "/playlist/native-player?articles=1,2" gives the base followed by that path and query.
        val baseUrl = System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL)
        val connection = URL(baseUrl + queryUrl).openConnection() as HttpURLConnection
        cookies?.let { connection.setRequestProperty("Cookie", it) }
        try {
            // The body must be an object with a "playlist" array. A missing url in any item makes
            // getString throw, and that fails the whole load.
            val items = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray("playlist")
            return PlayList((0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                PlayListItem(
                    item.stringOrNull("title"),
                    item.stringOrNull("description"),
                    item.stringOrNull("imageUrl"),
                    item.getString("url"),
                    if (item.isNull("current")) null else item.getBoolean("current")
                )
            })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * isNull is true both for an absent key and for a JSON null, so either one becomes a Kotlin
     * null.
     */
    private fun JSONObject.stringOrNull(name: String) = if (isNull(name)) null else getString(name)

    override fun onStart(owner: LifecycleOwner) {
        playbackFeed = viewModelScope.launch {
            // Position is collected in a child coroutine so both streams run at once, and
            // cancelling playbackFeed stops both. Long values are narrowed to Int for the seek
            // bar.
            launch { audioPlayback.positionFlow.consumeEach { position.set(it.toInt()) } }
            audioPlayback.playbackStateFlow.consumeEach { duration.set(it.duration.toInt()) }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        playbackFeed?.cancel()
    }
}

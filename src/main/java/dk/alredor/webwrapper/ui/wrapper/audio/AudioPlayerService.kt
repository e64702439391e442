/*
 * Plays a playlist of audio URLs in a foreground Android service through an ExoPlayer instance and
 * mirrors the player's state into the shared AudioPlayback object. start() puts the playlist into
 * an intent, onStartCommand reads it back, and applyPlaylist builds the media sources, picks the
 * starting item and begins playback. initializePlayer runs once from onCreate and sets up the
 * player, two coroutines on a main-thread scope and a notification manager. One coroutine handles
 * incoming commands and the other reports the position every second, while each posted
 * notification keeps the service in the foreground. currentItem is set by applyPlaylist and by
 * position discontinuities, and it is read by the notification adapter and by every status post.
 */
package dk.alredor.webwrapper.ui.wrapper.audio

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.IBinder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import dk.alredor.webwrapper.R
import dk.alredor.webwrapper.ui.wrapper.WrapperActivity
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayList
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayListItem
import injection.ModuleComponent
import injection.attachModule
import injection.required
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import logging.Logger
import modules.AppModule
import modules.ModuleNotFoundException
import modules.ModuleRegistry
import player.PlayerAction
import player.PlayerState

/**
 * The init block attaches the AppModule from ModuleRegistry when the service object is constructed
 * and throws ModuleNotFoundException if none is registered, so the registry must be filled before
 * Android creates this service and before audioPlayback or picasso are used.
 */
class AudioPlayerService : Service(), ModuleComponent<AppModule> {
    private val audioPlayback: AudioPlayback by required { audioPlayback }

    private val picasso: Picasso by required { picasso }

    companion object {
        private val PLAYLIST_EXTRA_KEY = "playlist"
        fun start(
            context: Context,
            playList: PlayList
        ) {
            Intent(context, AudioPlayerService::class.java).also { intent ->
                intent.putExtra(PLAYLIST_EXTRA_KEY, playList)
                // On API 26 and above this starts a foreground service, which must call
                // startForeground soon after; here that happens in onNotificationPosted once the
                // player notification is shown.
                Util.startForegroundService(context, intent)
            }
        }
    }

    private var context: Context? = null
    private var player: SimpleExoPlayer? = null
    private var notificationManager: PlayerNotificationManager? = null
    private var currentItem: PlayListItem? = null
    private var playList: PlayList? = null
    private var artwork: Bitmap? = null
    // Picasso holds its targets weakly, so the latest one stays here until its bitmap arrives
    private var artworkTarget: Target? = null
    /**
     * Holds the start time in seconds from the last PLAY command that carried one; applyPlaylist
     * uses its own local index of the same name instead.
     */
    private var startIndex: Int? = null
    /**
     * The Main dispatcher keeps every player call on the main thread, and the Job lets onDestroy
     * cancel the command loop and the ticker loop together.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Last non-zero volume, saved by MUTE so that UNMUTE can restore it; it starts at full volume.
     */
    private var volume: Float = 1f

    init {
        val moduleClass = AppModule::class
        val module = ModuleRegistry.modules[moduleClass]
        if (module !is AppModule) {
            throw ModuleNotFoundException("Module of type ${moduleClass.java.simpleName} not found")
        }
        attachModule(module)
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        initializePlayer(this)
        Logger.debug("OnCreate")
    }

    override fun onDestroy() {
        // Unmuted is posted before Destroyed, so listeners see the mute flag cleared before the
        // final status.
        audioPlayback.post(AudioPlaybackStatus.Unmuted)
        audioPlayback.post(AudioPlaybackStatus.Destroyed)
        // Cancelling the scope before release ends both loops, so neither can reach the player
        // after it is released below.
        serviceScope.cancel()
        notificationManager?.setPlayer(null)
        player?.release()
        player = null
        context = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int
    ): Int {
        // Each start intent replaces the playlist and restarts playback from its chosen item; an
        // intent without a playlist leaves current playback untouched.
        playList = intent.getParcelableExtra(PLAYLIST_EXTRA_KEY)
        playList?.let { list ->
            applyPlaylist(list)
        }
        Logger.debug("onStartCommand")
        return START_NOT_STICKY
    }

    private fun initializePlayer(context: Context) {
        val audioAttributes: AudioAttributes =
            AudioAttributes
                .Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA)
                .build()

        with(audioPlayback) {
            post(AudioPlaybackStatus.Created)
        }
        player =
            SimpleExoPlayer
                .Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(context))
                .build()

        player?.let { audioPlayer ->
            audioPlayer.setAudioAttributes(audioAttributes, true)
            audioPlayer.addListener(PlayerEventListener())
            serviceScope.launch {
                audioPlayback.command.consumeEach {
                    when (it.action) {
                        PlayerAction.PLAY -> {
                            // startTime is in seconds and seekTo takes milliseconds: a start time
                            // of 90 seeks to 90000.
                            it.startTime?.let { startTime ->
                                audioPlayer.seekTo(startTime.toLong() * 1000)
                                setStartIndex(startTime)
                            }
                            Logger.debug("Play command")
                            audioPlayer.playWhenReady = true
                        }
                        PlayerAction.PAUSE -> audioPlayer.playWhenReady = false
                        PlayerAction.STOP -> {
                            audioPlayer.stop()
                            stopSelf()
                        }
                        PlayerAction.SKIP_FORWARD -> {
                            // Forward skip is 30 seconds and happens only if it stays before the
                            // end: at 100 s of a 120 s track, 130000 is not below 120000, so
                            // nothing moves.
                            val seekPosition = audioPlayer.currentPosition + (30 * 1000)
                            if (seekPosition < audioPlayer.duration) audioPlayer.seekTo(seekPosition)
                        }
                        PlayerAction.SKIP_BACKWARD -> {
                            val seekPosition = audioPlayer.currentPosition - (30 * 1000)
                            // Backward skip does not clamp: at 20 s the target is -10000, so no
                            // seek happens instead of jumping to the start.
                            if (seekPosition >= 0) audioPlayer.seekTo(seekPosition)
                        }
                        PlayerAction.UNMUTE -> {
                            // Restores the level saved by the last MUTE, or 1f if none was saved,
                            // then reports the new mute flag together with title, state and
                            // duration in seconds.
                            audioPlayer.volume = volume
                            currentItem?.let { currItem ->
                                audioPlayback.post(
                                    AudioPlaybackStatus(
                                        currItem.title ?: "",
                                        currItem.imageUrl,
                                        if (audioPlayer.isPlaying) PlayerState.PLAY else PlayerState.PAUSE,
                                        audioPlayer.duration.div(1000),
                                        audioPlayer.volume == 0f
                                    )
                                )
                            }
                        }
                        PlayerAction.MUTE -> {
                            // Only a non-zero volume is saved, so a second MUTE in a row cannot
                            // overwrite the saved level with 0.
                            if (audioPlayer.volume != 0f) volume = audioPlayer.volume
                            audioPlayer.volume = 0f
                            currentItem?.let { currItem ->
                                audioPlayback.post(
                                    AudioPlaybackStatus(
                                        currItem.title ?: "",
                                        currItem.imageUrl,
                                        if (audioPlayer.isPlaying) PlayerState.PLAY else PlayerState.PAUSE,
                                        audioPlayer.duration.div(1000),
                                        audioPlayer.volume == 0f
                                    )
                                )
                            }
                        }
                        else -> Unit
                    }
                }
            }

            // Fires every 1000 ms with no initial delay; positions are sent in whole seconds and
            // only while playing.
            val durationTicker = ticker(1000L, 0L)

            serviceScope.launch {
                durationTicker.consumeEach {
                    if (audioPlayer.isPlaying) audioPlayback.updatePosition(audioPlayer.currentPosition / 1000)
                }
            }
        }

        // The channel id must match the one passed to the notification builder below, which posts
        // under notification id 1.
        NotificationUtil.createNotificationChannel(
            context,
            "playback_channel",
            R.string.playback_channel_name,
            R.string.playback_channel_description,
            NotificationUtil.IMPORTANCE_DEFAULT
        )

        notificationManager =
            PlayerNotificationManager
                .Builder(
                    context,
                    1,
                    "playback_channel"
                ).setMediaDescriptionAdapter(
                    object : PlayerNotificationManager.MediaDescriptionAdapter {
                        // The title, text and icon are read from currentItem each time the
                        // notification is rebuilt, so they follow item changes made in
                        // onPositionDiscontinuity.
                        override fun getCurrentContentTitle(player: Player): CharSequence = currentItem?.title ?: "NO TITLE"

                        override fun createCurrentContentIntent(player: Player): PendingIntent? =
                            PendingIntent.getActivity(
                                context,
                                0,
                                Intent(context, WrapperActivity::class.java),
                                PendingIntent.FLAG_IMMUTABLE
                            )

                        override fun getCurrentContentText(player: Player): CharSequence? = currentItem?.description

                        override fun getCurrentLargeIcon(
                            player: Player,
                            callback: PlayerNotificationManager.BitmapCallback
                        ): Bitmap? {
                            // Returns the cached artwork right away, which is null until the
                            // fallback image has loaded once, and starts an asynchronous load
                            // whose callback updates the notification later.
                            currentItem?.let { item ->
                                serviceScope.launch { loadItemArtwork(item, callback) }
                            }
                            return artwork
                        }
                    }
                ).setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                    override fun onNotificationPosted(
                        notificationId: Int,
                        notification: Notification,
                        ongoing: Boolean
                    ) {
                        // Called for every posted notification, which keeps the service in the
                        // foreground with the current notification.
                        startForeground(notificationId, notification)
                    }

                    override fun onNotificationCancelled(
                        notificationId: Int,
                        dismissedByUser: Boolean
                    ) {
                        // Removing the notification, for example through its stop action, ends the
                        // service and so triggers onDestroy.
                        stopSelf()
                    }
                }).build()

        notificationManager?.apply {
            setColor(0)
            setUsePlayPauseActions(true)
            setUseStopAction(true)
            setSmallIcon(R.drawable.ic_notification)
            setPlayer(player)
        }
    }

    fun setStartIndex(startIndex: Int?) {
        this.startIndex = startIndex
    }

    private fun applyPlaylist(playList: PlayList) {
        // The first item flagged current wins, otherwise the first item is used; an empty playlist
        // leaves currentItem null.
        currentItem = playList.playlist.firstOrNull { it.current == true } ?: playList.playlist.firstOrNull()
        val userAgent = Util.getUserAgent(context!!, getString(R.string.app_transistor))
        val dataSourceFactory = DefaultDataSourceFactory(context!!, userAgent)
        val audioSource = ConcatenatingMediaSource()
        var startIndex = 0
        val indexList =
            playList.playlist
                .mapIndexed { index, item ->

                    // The playlist index is kept as the media item tag
                    audioSource.addMediaSource(
                        ProgressiveMediaSource
                            .Factory(dataSourceFactory)
                            .createMediaSource(
                                MediaItem.Builder()
                                    .setUri(Uri.parse(item.url))
                                    .setTag(index)
                                    .build()
                            )
                    )
                    // Only the first current item moves the start index. With flags on items 2 and
                    // 4 it becomes 2, and with a flag on item 0 it stays 0 either way, which
                    // matches the currentItem choice above.
                    if (item.current == true && startIndex == 0) {
                        startIndex = index
                    }
                    index
                }

        // The chronometer and next action are enabled only when there is more than one item to
        // move between.
        val hasPlaylist = playList.playlist.size > 1
        notificationManager?.setUseChronometer(hasPlaylist)
        notificationManager?.setUseNextAction(hasPlaylist)

        player?.apply {
            // A single source is unwrapped from the concatenation and set directly.
            if (audioSource.size == 1) {
                setMediaSource(audioSource.getMediaSource(0))
            } else {
                setMediaSource(audioSource)
            }

            // Selects the chosen window at its default position before prepare, so loading starts
            // with that item.
            seekToDefaultPosition(startIndex)
            prepare()
            playWhenReady = true
        }
    }

    private fun loadItemArtwork(
        item: PlayListItem,
        callback: PlayerNotificationManager.BitmapCallback
    ) {
        // A null or empty image URL goes straight to the fallback artwork.
        if (item.imageUrl.isNullOrEmpty()) {
            loadFallbackArtwork(callback)
        } else {
            // The item image is not cached in artwork; each icon request loads it again through
            // Picasso.
            picasso
                .load(item.imageUrl)
                .resize(512, 384)
                .centerCrop()
                .into(
                    object : Target {
                        override fun onBitmapLoaded(newBitmap: Bitmap, from: Picasso.LoadedFrom) {
                            callback.onBitmap(newBitmap)
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            Logger.debug("setting image to fallback image")
                            loadFallbackArtwork(callback)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            // No-op
                        }
                    }.also { artworkTarget = it }
                )
        }
    }

    private fun loadFallbackArtwork(callback: PlayerNotificationManager.BitmapCallback) {
        // Once the splash image has loaded it is cached in artwork and handed back synchronously
        // on later calls.
        artwork?.let {
            callback.onBitmap(it)
        } ?: run {
            picasso
                .load(R.drawable.alredor_splash)
                .into(
                    object : Target {
                        override fun onBitmapLoaded(
                            newBitmap: Bitmap,
                            from: Picasso.LoadedFrom
                        ) {
                            // Caching here also makes getCurrentLargeIcon return this bitmap
                            // directly from then on.
                            artwork = newBitmap
                            artwork?.let {
                                callback.onBitmap(it)
                            }
                        }

                        // On failure the callback is not called, so the notification keeps
                        // whatever icon it already had.
                        override fun onBitmapFailed(
                            e: Exception?,
                            errorDrawable: Drawable?
                        ) {
                            // No-op
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            // No-op
                        }
                    }.also { artworkTarget = it }
                )
        }
    }

    private inner class PlayerEventListener : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            Logger.error(error)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Events that arrive after the player was released and cleared are ignored.
            val exoPlayer = player ?: return
            Logger.debug("Play state $playbackState  ${if (exoPlayer.isPlaying) "Play" else "Pause"}")
            // Both cases need a current item; with none, neither the status post nor the stop
            // happens.
            currentItem?.let {
                when (playbackState) {
                    // READY is also reached while paused, so the posted state is taken from
                    // isPlaying rather than assumed to be playing.
                    Player.STATE_READY ->
                        audioPlayback.post(
                            AudioPlaybackStatus(
                                it.title ?: "",
                                it.imageUrl,
                                if (exoPlayer.isPlaying) PlayerState.PLAY else PlayerState.PAUSE,
                                exoPlayer.duration.div(1000),
                                exoPlayer.volume == 0f
                            )
                        )
                    // Reaching the end posts Destroyed and stops the service; onDestroy then posts
                    // Unmuted and Destroyed once more.
                    Player.STATE_ENDED -> {
                        audioPlayback.post(AudioPlaybackStatus.Destroyed)
                        player?.let { mPlayer ->
                            mPlayer.stop()
                            stopSelf()
                        }
                    }
                }
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            player?.currentWindowIndex
            // The media item tag holds the item's index in the playlist
            (player?.currentMediaItem?.localConfiguration?.tag as? Int)?.let { index ->
                playList?.let { list -> currentItem = list.playlist[index] }
            }
            Logger.debug("Play position discontinuity $reason")
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            Logger.debug("On load changed $isLoading")
        }
    }
}

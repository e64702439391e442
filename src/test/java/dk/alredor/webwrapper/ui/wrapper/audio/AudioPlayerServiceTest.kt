/*
 * Runs the audio player service against a local server that streams a silent WAV. It checks that
 * the service plays the playlist's current item, posts a foreground notification, follows mute,
 * unmute and stop commands, and reports a destroyed status when torn down. Latches hold back parts
 * of the stream so the player stays on its item while the commands are tested.
 */
package dk.alredor.webwrapper.ui.wrapper.audio

import android.app.Notification
import android.content.Intent
import dk.alredor.webwrapper.ui.wrapper.TestServer
import dk.alredor.webwrapper.ui.wrapper.waitFor
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayList
import dk.alredor.webwrapper.ui.wrapper.ws.model.PlayListItem
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import modules.AppModule
import modules.ModuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import player.PlayerAction
import player.PlayerCommand
import player.PlayerState

@RunWith(RobolectricTestRunner::class)
class AudioPlayerServiceTest {

    /**
     * A minute of silence as 8 kHz, 16-bit mono PCM, of which the first five seconds are sent at once, ten more
     * after [more] and the rest after [rest], so that the player stays on its item (here the sink plays whatever
     * it is given at once).
     */
    private fun streamWav(out: OutputStream, more: CountDownLatch, rest: CountDownLatch) {
        // At 8000 two-byte samples a second the stream uses 16000 bytes a second, so 960000 bytes,
        // which the header reports as 60 seconds.
        val data = 16000 * 60
        // 44 bytes is the standard RIFF header size. The RIFF size field counts everything after
        // its first 8 bytes, hence 36 plus the data size.
        out.write(ByteBuffer.allocate(44 + 16000 * 5).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array())
        out.flush()
        more.await(30, TimeUnit.SECONDS)
        out.write(ByteArray(16000 * 10))
        out.flush()
        // Until rest is released, the response stays open with 45 seconds still unsent.
        rest.await(30, TimeUnit.SECONDS)
    }

    @Test
    fun playsTheCurrentItemAndFollowsCommands() {
        TestServer().use { server ->
            val more = CountDownLatch(1)
            val rest = CountDownLatch(1)
            server.serve("/audio", "audio/wav") { _, out -> streamWav(out, more, rest) }
            server.serve("/image.png", "image/png") { _, out -> out.write(File("src/main/res/drawable/alredor_splash.png").readBytes()) }
            // The second item is marked current, so playback must start there rather than at the
            // first.
            val playList = PlayList(listOf(
                PlayListItem("First", "The first", null, "${server.baseUrl}/audio/1.wav", false),
                PlayListItem("Second", "The second", "${server.baseUrl}/image.png", "${server.baseUrl}/audio/2.wav", true)
            ))
            val intent = Intent(RuntimeEnvironment.getApplication(), AudioPlayerService::class.java).putExtra("playlist", playList)
            val controller = Robolectric.buildService(AudioPlayerService::class.java, intent).create().startCommand(0, 1)
            val service = shadowOf(controller.get())
            val playback = (ModuleRegistry.modules[AppModule::class] as AppModule).audioPlayback

            waitFor { playback.playbackState.title == "Second" }
            assertTrue(playback.playbackState.state == PlayerState.PLAY || playback.playbackState.state == PlayerState.PAUSE)
            // The duration comes from the WAV header, not from the bytes sent so far.
            assertEquals(60L, playback.playbackState.duration)
            waitFor { service.lastForegroundNotification != null }
            val notification = service.lastForegroundNotification
            assertEquals("playback_channel", notification.channelId)
            assertEquals("Second", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

            val statuses = playback.playbackStateFlow
            // The first MUTE mutes. A second one is sent while muted, and the later checks show
            // the player still muted.
            playback.sendCommand(PlayerCommand(PlayerAction.MUTE))
            waitFor { playback.playbackState.isMute }
            playback.sendCommand(PlayerCommand(PlayerAction.MUTE))
            ShadowLooper.idleMainLooper()
            // Drops one pending status so that the next wait sees one produced after more data
            // arrives.
            statuses.tryReceive()
            // More data makes the player ready again while it is still muted
            more.countDown()
            waitFor { statuses.tryReceive().isSuccess }
            assertTrue(playback.playbackState.isMute)
            playback.sendCommand(PlayerCommand(PlayerAction.UNMUTE))
            waitFor { !playback.playbackState.isMute }
            playback.sendCommand(PlayerCommand(PlayerAction.STOP))
            waitFor { service.isStoppedBySelf }

            controller.destroy()
            assertEquals(AudioPlaybackStatus.Destroyed, playback.playbackState)
            // Releases the server thread still waiting on rest so that the server can close.
            rest.countDown()
        }
    }
}

/*
 * Declares the shared services that components take: audio playback, web bridge and image loader.
 */
package modules

import bridge.TrackingWebBridge
import com.squareup.picasso.Picasso
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlayback

interface AppModule {
    val audioPlayback: AudioPlayback
    val trackingBridge: TrackingWebBridge
    val picasso: Picasso
}

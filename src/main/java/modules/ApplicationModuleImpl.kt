/*
 * Builds one instance of each shared service when constructed, with the image loader built from
 * the given context.
 */
package modules

import android.content.Context
import bridge.TrackingWebBridge
import com.squareup.picasso.Picasso
import dk.alredor.webwrapper.ui.wrapper.audio.AudioPlayback

class ApplicationModuleImpl(context: Context) : AppModule {
    override val audioPlayback = AudioPlayback()
    override val trackingBridge = TrackingWebBridge()
    override val picasso: Picasso = Picasso.Builder(context).build()
}

/*
 * Parcelable description of one playlist entry whose only required field is the url.
 */
package dk.alredor.webwrapper.ui.wrapper.ws.model

import android.os.Parcel
import android.os.Parcelable

data class PlayListItem(
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val url: String,
    val current: Boolean?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Fields are written in constructor order and must be read back in that same order. writeValue
     * is used for current because it keeps a null Boolean apart from false.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(imageUrl)
        dest.writeString(url)
        dest.writeValue(current)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayListItem> {
            override fun createFromParcel(source: Parcel) = PlayListItem(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString()!!,
                source.readValue(PlayListItem::class.java.classLoader) as Boolean?
            )

            override fun newArray(size: Int) = arrayOfNulls<PlayListItem>(size)
        }
    }
}

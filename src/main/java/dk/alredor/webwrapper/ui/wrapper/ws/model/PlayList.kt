/*
 * Parcelable wrapper around a list of playlist items, written as a typed list and read back
 * through PlayListItem's creator. The list is never null when written, so the read result is
 * asserted non-null.
 */
package dk.alredor.webwrapper.ui.wrapper.ws.model

import android.os.Parcel
import android.os.Parcelable

data class PlayList(val playlist: List<PlayListItem>) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(playlist)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayList> {
            override fun createFromParcel(source: Parcel) = PlayList(source.createTypedArrayList(PlayListItem.CREATOR)!!)

            override fun newArray(size: Int) = arrayOfNulls<PlayList>(size)
        }
    }
}

/*
 * Holds one task record that can be copied with clone and sent between processes as a Parcelable.
 * The id can only be changed through __setId. writeToParcel writes the fields in a fixed order,
 * and createFromParcel reads them back in that same order. The two booleans travel as single
 * bytes, 1 or 0.
 */
package com.pritezo.wearkit.apis.model.b2b

import android.os.Parcel
import android.os.Parcelable

class HsdTask(
    private var _id: Int = -1,
) : Cloneable, Parcelable {
    val id: Int
        get() = _id

    fun __setId(id: Int) {
        _id = id
    }

    var time: Int = 0
    var label: String? = null
    var isEnabled = false
    var repeat: Int = 0

    var type: Int = 0

    var state: Int = 0

    var coins: Int = 0

    /**
     * Task description
     */
    var description: String? = null

    var isTimeEnabled = true

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): HsdTask {
        // Object.clone makes a field-by-field copy, so the copy shares the same immutable String
        // instances.
        return super.clone() as HsdTask
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match createFromParcel exactly, so add any new field at the same
     * position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this._id)
        dest.writeInt(this.time)
        dest.writeString(this.label)
        dest.writeByte(if (isEnabled) 1.toByte() else 0.toByte())
        dest.writeInt(this.repeat)
        dest.writeInt(this.type)
        dest.writeInt(this.state)
        dest.writeInt(this.coins)
        dest.writeString(this.description)
        dest.writeByte(if (isTimeEnabled) 1.toByte() else 0.toByte())
    }

    companion object CREATOR : Parcelable.Creator<HsdTask> {
        override fun createFromParcel(source: Parcel): HsdTask {
            // The id is read first and passed to the constructor, since _id has no public setter
            // apart from __setId.
            val hsdTask = HsdTask(source.readInt())
            hsdTask.time = source.readInt()
            hsdTask.label = source.readString()
            hsdTask.isEnabled = source.readByte() != 0.toByte()
            hsdTask.repeat = source.readInt()
            hsdTask.type = source.readInt()
            hsdTask.state = source.readInt()
            hsdTask.coins = source.readInt()
            hsdTask.description = source.readString()
            hsdTask.isTimeEnabled = source.readByte() != 0.toByte()
            return hsdTask
        }

        override fun newArray(size: Int): Array<HsdTask?> {
            return arrayOfNulls(size)
        }
    }
}

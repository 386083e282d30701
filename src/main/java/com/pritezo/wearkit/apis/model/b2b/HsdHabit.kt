/*
 * Mutable Android Parcelable model of a habit, whose id is private and set by the constructor, the
 * Parcel constructor or __setId. writeToParcel and the Parcel constructor must stay in lockstep:
 * fields are written and read in one fixed order, so adding, removing or reordering a field means
 * editing both. The nested annotation classes only group Int constants and tag which set a field
 * draws from. clone gives a field-by-field copy.
 */
package com.pritezo.wearkit.apis.model.b2b

import android.os.Parcel
import android.os.Parcelable

class HsdHabit(
    private var _id: Int = -1
) : Cloneable, Parcelable {

    /**
     * BINARY retention keeps these markers in class files but hides them from reflection; nothing
     * checks that a tagged Int holds one of the listed values.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class Function {
        companion object {
            const val NONE = 0
            const val SPORT = 1
        }
    }

    @Retention(AnnotationRetention.BINARY)
    annotation class Type {
        companion object {
            const val CUSTOM = 0
            const val SPORT = 1
            const val STUDY = 2
            const val SLEEP = 3
        }
    }

    @Retention(AnnotationRetention.BINARY)
    annotation class State {
        companion object {
            const val INIT = 0
            const val ONGOING = 1
            const val COMPLETED = 2
            const val OVERDUE = 3
            const val CLOSED = 4
            const val DELETED = 5
        }
    }

    @Type
    var type: Int = 0
    var label: String? = null
    var time: Int = 0
    var duration: Int = 0
    var repeat: Int = 0
    var reachGoalDays: Int = 0
    var maxReachGoalDays: Int = 0
    @State
    var state: Int = 0
    var taskDays: Int = 0
    @Function
    var associatedFunction: Int = 0
    var remindDuration: Int = 0
    var remindAdvance: Int = 0
    var latestAchieveGoalMonth: Int = 0
    var latestAchieveGoalDay: Int = 0
    var achieveGoalRepeat: Int = 0

    /**
     * Only way to change the id after construction, since _id has no public setter.
     */
    fun __setId(id: Int) {
        _id = id
    }

    /**
     * Returns -1 unless an id was passed to the constructor or set through __setId.
     */
    fun getId(): Int {
        return _id
    }

    // Clone implements
    public override fun clone(): HsdHabit {
        // Object.clone copies each field; all are Ints or an immutable String, so the copy shares
        // no mutable state with the original.
        return super.clone() as HsdHabit
    }

    override fun toString(): String {
        return "HsdHabit(id=$_id, type=$type, label=$label, time=$time, duration=$duration, repeat=$repeat, state=$state, reachGoalDays=$reachGoalDays, maxReachGoalDays=$maxReachGoalDays, taskDays=$taskDays, associatedFunction=$associatedFunction, remindDuration=$remindDuration, remindAdvance=$remindAdvance, latestAchieveGoalMonth=$latestAchieveGoalMonth, latestAchieveGoalDay=$latestAchieveGoalDay, achieveGoalRepeat=$achieveGoalRepeat)"
    }

    /**
     * The delegated call reads the id first, matching writeToParcel's first write; state is read
     * before reachGoalDays, unlike the declaration order.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        type = parcel.readInt()
        label = parcel.readString()
        time = parcel.readInt()
        duration = parcel.readInt()
        repeat = parcel.readInt()
        state = parcel.readInt()
        reachGoalDays = parcel.readInt()
        maxReachGoalDays = parcel.readInt()
        taskDays = parcel.readInt()
        associatedFunction = parcel.readInt()
        remindDuration = parcel.readInt()
        remindAdvance = parcel.readInt()
        latestAchieveGoalMonth = parcel.readInt()
        latestAchieveGoalDay = parcel.readInt()
        achieveGoalRepeat = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(_id)
        parcel.writeInt(type)
        parcel.writeString(label)
        parcel.writeInt(time)
        parcel.writeInt(duration)
        parcel.writeInt(repeat)
        parcel.writeInt(state)
        parcel.writeInt(reachGoalDays)
        parcel.writeInt(maxReachGoalDays)
        parcel.writeInt(taskDays)
        parcel.writeInt(associatedFunction)
        parcel.writeInt(remindDuration)
        parcel.writeInt(remindAdvance)
        parcel.writeInt(latestAchieveGoalMonth)
        parcel.writeInt(latestAchieveGoalDay)
        parcel.writeInt(achieveGoalRepeat)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through this static CREATOR field, so the companion must keep that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<HsdHabit> {
        override fun createFromParcel(parcel: Parcel): HsdHabit {
            return HsdHabit(parcel)
        }

        override fun newArray(size: Int): Array<HsdHabit?> {
            return arrayOfNulls(size)
        }
    }
}

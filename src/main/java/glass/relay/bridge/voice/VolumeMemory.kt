package glass.relay.bridge.voice

/** A tiny typed store for the glass app. */
interface VolumeMemory {
    /**
     * Only int can report a missing value; bool must answer for every key.
     */
    fun int(key: String): Int?
    fun bool(key: String): Boolean
    fun putInt(key: String, value: Int)
}

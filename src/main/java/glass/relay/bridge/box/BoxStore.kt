package glass.relay.bridge.box

/** Durable box configuration. */
interface BoxStore {
    /** The stored box id, or null when none is stored. */
    val boxId: String?

    /** The box this account has been paired for, or null. */
    var pairedFor: String?

    /** Whether anything is paired, derived from the stored values; see [BoxPairing]. */
    val pairing: BoxPairing

    /** Stores [record] together with [token]; returns whether it succeeded. */
    fun apply(record: BoxRecord, token: String): Boolean

    /** Clears the stored box and credential. */
    fun clear()
}

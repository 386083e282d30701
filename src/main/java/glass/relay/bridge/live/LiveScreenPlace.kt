package glass.relay.bridge.live

import org.json.JSONObject

/**
 * A desktop-side report of *where* the work is happening: a browser, or the whole screen.
 *
 * Built from the wire `screen` object by [LiveScreenPlace.decode], which yields null when
 * the object's `source` is not one of the [Source] values.
 */
class LiveScreenPlace(
    computer: String?,
    val source: Source,
) {
    /** Trimmed; null when blank. */
    val computer: String? = computer?.trim()?.toString()?.takeIf { it.isNotEmpty() }

    /** Where the work is: a browser, or the whole screen; [wire] is its wire spelling. */
    enum class Source(val wire: String) {
        Browser("browser"),
        Screen("screen");
    }

    /**
     * Equality uses the normalized computer, so " mac " and "mac" compare equal, and a blank name
     * equals null. hashCode must stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is LiveScreenPlace && other.computer == computer && other.source == source

    override fun hashCode() = 31 * (computer?.hashCode() ?: 0) + source.hashCode()

    override fun toString() = "LiveScreenPlace(computer=$computer, source=$source)"

    companion object {
        /** Decodes the wire `screen` object; null for anything unrepresentable. */
        fun decode(v: JSONObject): LiveScreenPlace? {
            // Matching is exact and case-sensitive against each wire spelling. A non-string source
            // rejects the whole place.
            val source = (v.opt("source") as? String)
                ?.let { wire -> Source.entries.firstOrNull { it.wire == wire } }
                ?: return null
            // A non-string computer becomes null rather than rejecting the place.
            return LiveScreenPlace(computer = v.opt("computer") as? String, source = source)
        }
    }
}

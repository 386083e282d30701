package glass.relay.bridge.yourai

/**
 * The plain-language reading of one listed phone, kept separate from the wall clock and
 * from Android strings so that it can be pinned by tests.
 *
 * Everything here is something the phone said about itself, or something the server
 * recorded from a socket. None of it resolves a name to a user.
 */
object PhoneWords {
    /**
     * The row a phone is listed under: this glass's own app, the market name of a known
     * model, its remembered name, or 'Phone' — never the install id as a row title.
     */
    sealed class Title {
        /** This glass's own app — always under its own fixed, readable name. */
        data object ThisPhone : Title()
        /** A market model name or the remembered name for this install. */
        data class Named(val name: String) : Title()
        /** An install with no name on file. */
        data object Phone : Title()
    }

    /**
     * What a row says about the phone, in the order it reads. The caller joins the parts and
     * localises them.
     */
    sealed class Part {
        /** The market model name, shown only for this glass's own app. */
        data class Model(val name: String) : Part()
        data object Connected : Part()
        /** [count] open sockets. */
        data class ConnectedCount(val count: Int) : Part()
        data object Disconnected : Part()
        data object SeenJustNow : Part()
        data class SeenMinutes(val minutes: Long) : Part()
        data class SeenHours(val hours: Long) : Part()
        data class SeenOn(val atMs: Long) : Part()
    }

    /** The label a row is listed under. */
    fun title(app: PhoneApp, isThisPhone: Boolean): Title = when {
        // This glass's own app takes its fixed title even when its model or name is known.
        isThisPhone -> Title.ThisPhone
        // A known model's market name wins over a remembered name, so two phones of one model
        // share a title.
        modelName(app.model) != null -> Title.Named(modelName(app.model)!!)
        app.name.isEmpty() -> Title.Phone
        else -> Title.Named(app.name)
    }

    /**
     * What the row says about the phone, before any verb is attached.
     *
     * [nowMs] is passed in rather than read here so that the age comes out of whatever clock
     * the caller already holds.
     */
    fun line(app: PhoneApp, isThisPhone: Boolean, nowMs: Long): List<Part> {
        val parts = mutableListOf<Part>()
        // This glass's own app's model, when the identifier is a known one.
        if (isThisPhone) modelName(app.model)?.let { parts += Part.Model(it) }
        when {
            // Refused is checked first, so a cut-off phone with sockets still open reads
            // Disconnected. A phone never seen adds nothing.
            app.refused -> parts += Part.Disconnected
            app.connected > 0 -> parts += Part.Connected
            app.lastSeenMs > 0 ->
                seen(app.lastSeenMs, nowMs)?.let { parts += it }
        }
        // The list may be empty when the phone is neither refused, connected nor ever seen, and no
        // model part applies.
        return parts
    }

    /** The single row the older phones collapse into. */
    fun older(older: OlderPhoneApps, nowMs: Long): Part? = when {
        // Refused beats a live count here too. A lastSeenMs of 0 makes seen return null, so
        // nothing is shown.
        older.refused -> Part.Disconnected
        older.connected > 0 -> Part.ConnectedCount(older.connected)
        else -> seen(older.lastSeenMs, nowMs)
    }

    fun seen(ms: Long, nowMs: Long): Part? {
        if (ms <= 0) return null                                          // no reading to give
        // A lastSeenMs ahead of nowMs gives a negative gap and reads as just now. For example, 150
        // minutes gives SeenHours(2).
        val gap = (nowMs - ms) / 60_000                                   // whole minutes, floored
        return when {
            gap < 1 -> Part.SeenJustNow
            gap < 60 -> Part.SeenMinutes(gap)
            // 1,440 minutes is one day. From a full day on, the absolute time is passed instead of
            // an age.
            gap < 1_440 -> Part.SeenHours(gap / 60)
            else -> Part.SeenOn(ms)
        }
    }

    /**
     * Map an iPhone model identifier ('iPhone14,7') to its market name. Anything not listed
     * returns null.
     */
    fun modelName(identifier: String): String? = IPHONES[identifier]

    /**
     * Keys must match exactly. Both iPhone12,8 and iPhone14,6 read 'iPhone SE'.
     */
    private val IPHONES = mapOf(
        "iPhone12,1" to "iPhone 11",
        "iPhone12,3" to "iPhone 11 Pro",
        "iPhone12,5" to "iPhone 11 Pro Max",
        "iPhone12,8" to "iPhone SE",
        "iPhone13,1" to "iPhone 12 mini",
        "iPhone13,2" to "iPhone 12",
        "iPhone13,3" to "iPhone 12 Pro",
        "iPhone13,4" to "iPhone 12 Pro Max",
        "iPhone14,4" to "iPhone 13 mini",
        "iPhone14,5" to "iPhone 13",
        "iPhone14,2" to "iPhone 13 Pro",
        "iPhone14,3" to "iPhone 13 Pro Max",
        "iPhone14,6" to "iPhone SE",
        "iPhone14,7" to "iPhone 14",
        "iPhone14,8" to "iPhone 14 Plus",
        "iPhone15,2" to "iPhone 14 Pro",
        "iPhone15,3" to "iPhone 14 Pro Max",
        "iPhone15,4" to "iPhone 15",
        "iPhone15,5" to "iPhone 15 Plus",
        "iPhone16,1" to "iPhone 15 Pro",
        "iPhone16,2" to "iPhone 15 Pro Max",
        "iPhone17,1" to "iPhone 16 Pro",
        "iPhone17,2" to "iPhone 16 Pro Max",
        "iPhone17,3" to "iPhone 16",
        "iPhone17,4" to "iPhone 16 Plus",
        "iPhone17,5" to "iPhone 16e",
    )
}

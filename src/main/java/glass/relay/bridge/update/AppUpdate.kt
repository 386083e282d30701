package glass.relay.bridge.update

import org.json.JSONObject

/**
 * The pure rule behind the update notice: a newer build is offered only when a published
 * version is seen, the running build's code is known, Play did not install it, and the
 * published version is ahead of the running code. Isolated from Android so each rule is
 * testable without a device.
 */
object AppUpdate {
    /** The published channel list. */
    const val LIST_URL =
        "https://downloads.example/storage/v1/object/public/downloads/apps.json"

    /** Where a sideloaded user goes to take the update they were offered. */
    const val PAGE_URL = "https://app.example/android"

    /** The Play Store's installer package; builds it installed are not offered an update here. */
    const val PLAY_INSTALLER = "com.android.vending"

    /** Keys of the update notice. */
    const val TITLE_KEY = "app_update_title"
    const val LINE_KEY = "app_update_line"
    const val DOWNLOAD_KEY = "app_update_download"
    const val LATER_KEY = "app_update_later"

    /**
     * Read only Android's build integer out of a channel list, or null when it is missing or
     * not a positive whole number that fits an Int.
     */
    fun newestVersionCode(json: String?): Int? {
        // Null, empty or whitespace-only text means no version, without attempting a parse.
        if (json.isNullOrBlank()) return null
        // Malformed JSON yields null instead of throwing, so a bad list never reaches the caller
        // as an exception.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val android = root.opt("android") as? JSONObject ?: return null
        // Any JSON number is accepted here, including one written with a decimal point. A quoted
        // string is not.
        val value = android.opt("versionCode") as? Number ?: return null
        val code = value.toDouble()
        // Only whole values from 1 to Int.MAX_VALUE pass: 7.0 gives 7, while 0, -3 and 2.5 return
        // null. NaN fails the floor comparison and infinity fails the upper bound.
        if (code < 1.0 || code != kotlin.math.floor(code) || code > Int.MAX_VALUE.toDouble()) {
            return null
        }
        return code.toInt()
    }

    /** The newest version code when it is ahead of this install and Play did not install it, else null. */
    fun newer(
        mine: Long?,
        newest: Int?,
        installer: String?,
    ): Int? {
        // An unknown or non-positive own code offers nothing, because there is nothing to compare
        // against.
        if (mine == null || mine <= 0L) return null
        if (newest == null) return null
        // A Play-installed build is never offered an update here, however far behind it is.
        if (installer == PLAY_INSTALLER) return null
        return if (newest > mine) newest else null
    }

    /** True when there is a newer version and it is past the one the user put away. */
    fun offersCard(newer: Int?, putAway: Int): Boolean =
        newer != null && newer > putAway

    /** How stale the last read of the list may be before the next one goes out. */
    const val EVERY_MS: Long = 6 * 60 * 60 * 1000

    /**
     * Read when never read before and at most every six hours after. Time moving backwards is
     * treated as due, so a corrected clock does not keep the list unread.
     */
    fun due(lastReadMs: Long?, nowMs: Long): Boolean =
        lastReadMs == null ||
            nowMs - lastReadMs >= EVERY_MS ||
            nowMs < lastReadMs

    /** The version the user put away by dismissing this exact notice. */
    const val PUT_AWAY_KEY = "appUpdate.putAwayVersionCode"
}

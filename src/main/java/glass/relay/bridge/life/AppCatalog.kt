package glass.relay.bridge.life

import org.json.JSONArray
import org.json.JSONObject

/**
 * The addressable application catalog. First-party surfaces first, then installed third-party
 * apps in a deterministic name order. [addressable] is the full routable set; [grid] is what the
 * home screen draws — the life tiles pinned first in a fixed order, then the installed
 * third-party tiles.
 */
object AppCatalog {

    /** The `apps.list` verb. */
    const val LIST = "apps.list"

    /** Caps on an `apps.list` payload: entry count, id length and name length. */
    object Caps {
        const val APPS = 60
        const val ID = 128
        const val NAME = 32
    }

    private fun first(id: String, name: String, which: LauncherFirstParty) =
        LauncherApp(id, name, LauncherApp.Kind.FirstParty(which))

    val firstParty: List<LauncherApp> = listOf(
        first("glass.relay.terminal", "Relay", LauncherFirstParty.Terminal),
        first("glass.relay.done", "Done", LauncherFirstParty.Done),
        first("glass.relay.day", "Day", LauncherFirstParty.Day),
        first("glass.relay.calendar", "Calendar", LauncherFirstParty.Calendar),
        first("glass.relay.photos", "Photos", LauncherFirstParty.Photos),
        first("glass.relay.notes", "Notes", LauncherFirstParty.Notes),
        first("glass.relay.scratchpad", "Made for you", LauncherFirstParty.Scratchpad),
        first("glass.relay.projects", "Projects", LauncherFirstParty.Projects),
        first("glass.relay.footage", "Footage", LauncherFirstParty.Footage),
        first("glass.relay.fitness", "Fitness", LauncherFirstParty.Fitness),
        first("glass.relay.finance", "Finances", LauncherFirstParty.Finance),
        first("glass.relay.growth", "Growth", LauncherFirstParty.Growth),
        first("glass.relay.progress", "Progress", LauncherFirstParty.Progress),
        first("glass.relay.people", "People", LauncherFirstParty.People),
        first("glass.relay.automations", "Automations", LauncherFirstParty.Automations),
        first("glass.relay.connectors", "Accounts", LauncherFirstParty.Connectors)
    )

    private val firstPartyIds: Set<String> = firstParty.map { it.id }.toSet()

    // The life tiles the grid pins first, in this fixed order.
    val lifeOrder: List<LauncherFirstParty> = listOf(
        LauncherFirstParty.People,
        LauncherFirstParty.Automations,
        LauncherFirstParty.Fitness,
        LauncherFirstParty.Finance,
        LauncherFirstParty.Growth,
        LauncherFirstParty.Projects,
        LauncherFirstParty.Scratchpad
    )

    // The life tiles, resolved from the first-party catalog in [lifeOrder].
    val lifeTiles: List<LauncherApp> = lifeOrder.mapNotNull { which ->
        firstParty.firstOrNull { it.firstParty == which }
    }

    // The life tiles followed by every third-party tile in the deterministic catalog order.
    fun grid(installed: List<LauncherApp>): List<LauncherApp> = lifeTiles + extras(installed)

    // A life tile draws only when it is in [built]; extras always draw.
    fun grid(installed: List<LauncherApp>, built: Set<LauncherFirstParty>): List<LauncherApp> =
        lifeTiles.filter { it.firstParty in built } + extras(installed)

    // Every first-party app plus the extras.
    fun addressable(installed: List<LauncherApp>): List<LauncherApp> = firstParty + extras(installed)

    // Installed apps not clashing with a first-party id (first occurrence wins), sorted by name then id.
    private fun extras(installed: List<LauncherApp>): List<LauncherApp> {
        // Seeding with first-party ids drops installed apps that reuse one; add returning false
        // also drops later repeats of an installed id.
        val seen = HashSet(firstPartyIds)
        // Lowercasing makes the name order case-insensitive, and the id breaks ties between equal
        // names.
        return installed.filter { seen.add(it.id) }.sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
    }

    /**
     * Parses an `apps.list` payload — `{"apps": [{id, name}, …]}` — into the installed
     * third-party tiles. A missing `apps` array yields an empty list; only the first [Caps.APPS]
     * entries are read, and invalid entries are skipped. Unknown keys on an entry are ignored.
     */
    fun parse(payload: Any?): List<LauncherApp> {
        val apps = (payload as? JSONObject)?.opt("apps") as? JSONArray ?: return emptyList()
        val out = ArrayList<LauncherApp>()
        // The cap counts entries read, not accepted, so an invalid entry among the first 60 still
        // uses a slot.
        for (i in 0 until minOf(apps.length(), Caps.APPS)) tile(apps.opt(i))?.let { out.add(it) }
        return out
    }

    private fun tile(entry: Any?): LauncherApp? {
        val obj = entry as? JSONObject ?: return null
        val id = obj.opt("id") as? String ?: return null
        if (id.length > Caps.ID || !isReverseDNS(id)) return null
        // The name is trimmed before the empty and length checks, so a whitespace-only name is
        // rejected and the stored name is trimmed.
        val name = (obj.opt("name") as? String)?.trim() ?: return null
        if (name.isEmpty() || name.length > Caps.NAME) return null
        // Only C0 control characters and DEL are refused here.
        if (name.any { it.code < 0x20 || it.code == 0x7F }) return null
        return LauncherApp(id, name, LauncherApp.Kind.Installed)
    }

    /** The tile's launcher mark: the uppercased first code point when it is a letter or digit,
     * otherwise "?". */
    fun monogram(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "?"
        // codePointAt reads a surrogate pair as one code point rather than half of it.
        val codePoint = trimmed.codePointAt(0)
        if (!Character.isLetterOrDigit(codePoint)) return "?"
        // Uppercasing can yield more than one character, as "ß" gives "SS".
        return String(Character.toChars(codePoint)).uppercase()
    }

    /** A stable (process-independent) mapping of an app id to one of [grounds] tint grounds —
     * djb2 over the UTF-8 bytes with 64-bit unsigned wraparound. [grounds] must be positive. */
    fun tintIndex(id: String, grounds: Int = 12): Int {
        // Zero would make the final remainder divide by zero.
        require(grounds > 0)
        var hash = 5381UL
        for (byte in id.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF adds bytes above 0x7F as 128..255 rather than as negative values.
            // Example: "a" gives 5381 × 33 + 97 = 177670, and 177670 % 12 = 10.
            hash = hash * 33UL + (byte.toInt() and 0xFF).toULong()
        }
        // The unsigned remainder keeps the result in 0 until grounds.
        return (hash % grounds.toULong()).toInt()
    }

    // Reverse-DNS: at least two dot-separated non-empty segments of `[a-z0-9]`, each starting with
    // a lowercase letter or digit; segments after the first may also contain `-`.
    fun isReverseDNS(id: String): Boolean {
        // split keeps empty segments, so leading, trailing or doubled dots fail the non-empty
        // check.
        val segments = id.split(".")
        if (segments.size < 2) return false
        return segments.withIndex().all { (index, seg) ->
            seg.isNotEmpty() && seg[0].isLowerOrDigit() &&
                if (index == 0) seg.all { it.isLowerOrDigit() }
                else seg.all { it.isLowerOrDigit() || it == '-' }
        }
    }

    private fun Char.isLowerOrDigit(): Boolean = this in 'a'..'z' || this in '0'..'9'
}

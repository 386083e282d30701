package glass.relay.bridge.people

import java.net.URI
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure import logic: turn a system [ContactRecord] into a clean [ContactCard],
 * and split chosen cards into [BATCH_SIZE]-sized request bodies.
 */
object ContactImport {

    /** Maximum number of contacts per import batch. */
    const val BATCH_SIZE: Int = 200

    /** Normalize one raw system contact in-memory; null if there is nothing importable. */
    fun card(record: ContactRecord, region: String?): ContactCard? {
        val phones = record.phones.mapNotNull { p ->
            val raw = p.value.trim()
            if (raw.isEmpty()) null
            else ContactCard.Pair(label(p.label), MobileNumber.reading(raw, region).number ?: raw)
        }
        val emails = record.emails.mapNotNull { e ->
            val value = e.value.trim().lowercase(Locale.ROOT)
            if (!value.contains("@")) null else ContactCard.Pair(label(e.label), value)
        }
        val socials = record.socials.mapNotNull { social(it) }

        val given = record.given.trim()
        val family = record.family.trim()
        // Org, title and socials alone do not make a contact importable.
        if (given.isEmpty() && family.isEmpty() && phones.isEmpty() && emails.isEmpty()) return null

        return ContactCard(
            identifier = record.identifier,
            given = given,
            family = family,
            org = record.org.trim(),
            title = record.title.trim(),
            city = record.city.trim(),
            phones = dedupe(phones),
            emails = dedupe(emails),
            socials = socials,
        )
    }

    /** Drop exact-duplicate values (keep first seen). */
    private fun dedupe(pairs: List<ContactCard.Pair>): List<ContactCard.Pair> {
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeat, so the first pair with a given value wins,
        // whatever its label. Values are already normalized, so different spellings of the same
        // number collapse.
        return pairs.filter { seen.add(it.value) }
    }

    /** lowercased + trimmed label, with the `_$!<…>!$_` wrapper unwrapped. */
    fun label(raw: String): String {
        var s = raw.trim()
        // The length check keeps substring(4, length - 4) from getting inverted bounds. For
        // example, "_$!<Mobile>!$_" becomes "mobile".
        if (s.startsWith("_\$!<") && s.endsWith(">!\$_") && s.length >= 8) {
            // strip the 4-char open + 4-char close wrappers
            s = s.substring(4, s.length - 4)
        }
        return s.lowercase(Locale.ROOT)
    }

    /** Phone type int → canonical label; 0 is a custom label. */
    fun phoneLabel(type: Int, custom: String?): String = when (type) {
        1 -> "home"
        2 -> "mobile"
        3 -> "work"
        4 -> "workfax"
        5 -> "homefax"
        6 -> "pager"
        7 -> "other"
        12 -> "main"
        0 -> label(custom ?: "")
        else -> ""
    }

    /** Email type int → canonical label; 0 is a custom label. */
    fun emailLabel(type: Int, custom: String?): String = when (type) {
        1 -> "home"
        2 -> "work"
        3 -> "other"
        0 -> label(custom ?: "")
        else -> ""
    }

    /**
     * Keep only a recognized social network, take the user name with a
     * profile-URL fallback, strip a leading `@`, lowercase Instagram.
     */
    fun social(s: ContactRecord.Social): ContactCard.SocialPair? {
        val svc = s.service.lowercase(Locale.ROOT)
        val network = when {
            "instagram" in svc -> "instagram"
            "linkedin" in svc -> "linkedin"
            "facebook" in svc -> "facebook"
            else -> return null
        }
        var user = s.user.trim()
        if (user.isEmpty()) {
            val path = try {
                URI(s.url.trim()).path ?: ""
            } catch (e: Exception) {
                ""
            }
            user = path
                .split("/")
                .filter { it.isNotEmpty() && it != "in" }
                .lastOrNull() ?: ""
        }
        if (user.startsWith("@")) user = user.drop(1)
        if (user.isEmpty()) return null
        if (network == "instagram") user = user.lowercase(Locale.ROOT)
        return ContactCard.SocialPair(network, user)
    }

    /**
     * Split cards into ordered body objects (≤[BATCH_SIZE] each),
     * each stamped with the run's [snapshot] id and its 1-based `batch`/`of`.
     */
    fun batches(cards: List<ContactCard>, snapshot: String): List<JSONObject> {
        // An empty list still yields one body (batch 1 of 1, no contacts), so every run produces
        // at least one body. For example, 450 cards give three bodies of 200, 200 and 50, each
        // with of = 3.
        val chunks = if (cards.isEmpty()) listOf(emptyList<ContactCard>()) else cards.chunked(BATCH_SIZE)
        return chunks.mapIndexed { idx, chunk ->
            JSONObject()
                .put("snapshot", snapshot)
                .put("batch", idx + 1)
                .put("of", chunks.size)
                .put("contacts", JSONArray(chunk.map { it.json }))
        }
    }

    /** A fresh `snap_` id built from 8 random bytes. */
    fun snapshotId(random: () -> Int = { Random.nextInt(256) }): String =
        "snap_" + PeopleWire.hex(8, random)

    /** A fresh `imp_` id built from 8 random bytes. */
    fun importId(random: () -> Int = { Random.nextInt(256) }): String =
        "imp_" + PeopleWire.hex(8, random)
}

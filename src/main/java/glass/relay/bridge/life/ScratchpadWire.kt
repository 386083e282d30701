/*
 * Turns loosely typed JSON from the scratch.state message into a ScratchpadState, and builds the
 * bodies for the request and command messages. state walks the pads array and hands each element
 * to pad, which in turn calls link, real and kept for its nested objects. Malformed input never
 * throws here: a bad pad is skipped, and a bad nested object becomes null. The object holds no
 * state between calls.
 */
package glass.relay.bridge.life

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** scratch.state payload decoding. pads is a capped array; text fields are clipped.
 *  Link: https-only, parsed. Real: enums validated; page url kept only if http(s) with a host. Unknown keys ignored. */
object ScratchpadWire {
    const val REQUEST = "scratch.request"
    const val COMMAND = "scratch.command"
    const val STATE = "scratch.state"

    fun request(): JSONObject = JSONObject()

    /**
     * Returns null instead of a body when the id fails isID, so a malformed id never reaches the
     * wire.
     */
    fun command(verb: ScratchpadCommand, id: String): JSONObject? {
        if (!isID(id)) return null
        val body = JSONObject(); body.put("id", id); body.put("verb", verb.wire)
        return body
    }

    fun state(payload: Any?): ScratchpadState {
        // Anything other than a JSONObject, including null, yields the default ScratchpadState.
        val obj = payload as? JSONObject ?: return ScratchpadState()
        // Only the first Caps.PADS elements are read, and invalid ones are not replaced by later
        // ones. For example, 150 entries with 3 bad ones among the first 100 give 97 pads.
        val pads = mutableListOf<Scratchpad>()
        (obj.opt("pads") as? JSONArray)?.let { all ->
            for (i in 0 until minOf(all.length(), Caps.PADS)) pad(all.opt(i))?.let(pads::add)
        }
        return ScratchpadState(
            pads = pads,
            canShare = obj.opt("canShare") as? Boolean ?: false,
            host = Wire.clip(obj.opt("where") as? String, Caps.HOST),
            note = Wire.clip(obj.opt("note") as? String, Caps.NOTE),
            canKeep = obj.opt("canKeep") as? Boolean ?: false,
            fenced = obj.opt("fenced") as? Boolean ?: false,
        )
    }

    /**
     * A pad is dropped when its id fails isID, its clipped name is empty, or madeAt is missing or
     * unreadable.
     */
    private fun pad(raw: Any?): Scratchpad? {
        val obj = raw as? JSONObject ?: return null
        val id = obj.opt("id") as? String ?: return null
        if (!isID(id)) return null
        val name = Wire.clip(obj.opt("name") as? String, Caps.NAME)
        if (name.isEmpty()) return null
        val madeAt = Wire.date(obj.opt("madeAt")) ?: return null
        // A missing or unknown kind falls back to Web rather than dropping the pad.
        val kind = Scratchpad.Kind.entries.firstOrNull { it.wire == obj.opt("kind") } ?: Scratchpad.Kind.Web
        val summary = Wire.clip(obj.opt("summary") as? String, Caps.SUMMARY)
        // A missing or non-numeric value counts as 0, and negatives are clamped to 0.
        val files = kotlin.math.max(0, (obj.opt("files") as? Number)?.toInt() ?: 0)
        val bytes = kotlin.math.max(0L, (obj.opt("bytes") as? Number)?.toLong() ?: 0L)
        val hasEntry = obj.opt("hasEntry") as? Boolean ?: false
        // Without a readable updatedAt, the pad reads as last updated when it was made.
        val updatedAt = Wire.date(obj.opt("updatedAt")) ?: madeAt
        return Scratchpad(id, name, summary, kind, files, bytes, hasEntry, madeAt, updatedAt,
            link(obj.opt("link")), real(obj.opt("real")), kept(obj.opt("kept")))
    }

    private fun link(raw: Any?): Scratchpad.Link? {
        val obj = raw as? JSONObject ?: return null
        val urlText = obj.opt("url") as? String ?: return null
        // Length is checked before parsing, so oversized text is never handed to URI.
        if (urlText.length > Caps.URL) return null
        val url = runCatching { URI(urlText) }.getOrNull() ?: return null
        // The original text is stored, not the parsed URI, so the pad keeps exactly what the peer
        // sent.
        if (url.scheme != "https" || url.host.isNullOrEmpty()) return null
        val expiresAt = Wire.date(obj.opt("expiresAt")) ?: return null
        return Scratchpad.Link(urlText, expiresAt)
    }

    private fun kept(raw: Any?): Scratchpad.Kept? {
        val obj = raw as? JSONObject ?: return null
        val keptAt = Wire.date(obj.opt("keptAt")) ?: return null
        // Takes at most the first 8 entries, clips each to 60, and skips empty results.
        val sources = mutableListOf<String>()
        (obj.opt("sources") as? JSONArray)?.let { a -> for (i in 0 until minOf(a.length(), 8)) Wire.clip(a.opt(i) as? String, 60).takeIf { it.isNotEmpty() }?.let(sources::add) }
        return Scratchpad.Kept(
            title = Wire.clip(obj.opt("title") as? String, Caps.NAME),
            sources = sources,
            refresh = Wire.clip(obj.opt("refresh") as? String, 80),
            keptAtMs = keptAt,
        )
    }

    private fun real(raw: Any?): Scratchpad.Real? {
        val obj = raw as? JSONObject ?: return null
        // Unlike kind, an unknown state or want drops the whole Real object.
        val state = Scratchpad.Real.State.entries.firstOrNull { it.wire == obj.opt("state") } ?: return null
        val want = Scratchpad.Real.Want.entries.firstOrNull { it.wire == obj.opt("want") } ?: return null
        val pageText = obj.opt("url") as? String
        // Accepts http or https within Caps.URL and with a non-empty host; otherwise url becomes
        // null but the Real object is kept.
        val pageURL = pageText?.takeIf { it.length <= Caps.URL && run {
            val u = runCatching { URI(it) }.getOrNull(); u?.scheme == "https" || u?.scheme == "http"
        } }?.let { text -> runCatching { URI(text) }.getOrNull()?.takeIf { !it.host.isNullOrEmpty() }?.let { text } }
        // The app is clipped to 128 and kept only if AppCatalog.isReverseDNS accepts it; otherwise
        // it becomes an empty string.
        val app = Wire.clip(obj.opt("app") as? String, 128).takeIf { AppCatalog.isReverseDNS(it) } ?: ""
        return Scratchpad.Real(
            state = state, want = want,
            url = pageURL,
            app = app,
            notes = Wire.clip(obj.opt("notes") as? String, Caps.NOTES),
            atMs = Wire.date(obj.opt("at")) ?: 0L,
        )
    }

    /** Pad ids are "pad_" followed by ten lowercase letters or digits. */
    fun isID(id: String): Boolean = id.length == 4 + 10 && id.startsWith("pad_")
            && id.drop(4).all { it in 'a'..'z' || it in '0'..'9' }

    /**
     * Caps.PADS limits how many array elements are read; the other values are length limits passed
     * to Wire.clip or checked on URL text.
     */
    object Caps {
        const val PADS = 100
        const val NAME = 64
        const val SUMMARY = 200
        const val HOST = 80; const val URL = 2048; const val NOTE = 400; const val NOTES = 400
    }
}

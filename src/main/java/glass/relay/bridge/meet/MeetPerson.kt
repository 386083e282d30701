/*
 * Decodes a person from JSON and gives null when there is no usable name.
 */
package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * A person: [id] is the stable key and [name] is what the page shows. Without an id the
 * name serves as one; [place] and [why] are left empty when not given.
 */
data class MeetPerson(
    val id: String,
    val name: String,
    val place: String? = null,
    val why: String? = null,
) {
    companion object {
        fun decode(raw: JSONObject?): MeetPerson? {
            if (raw == null) return null
            // A name that is missing, not a string, or blank fails the whole decode.
            val name = clean(raw.opt("name") as? String) ?: return null
            // With no id, two people who share a name also share a key.
            val id = clean(raw.opt("id") as? String) ?: name
            return MeetPerson(
                id = id,
                name = name,
                place = clean(raw.opt("where") as? String),
                why = clean(raw.opt("why") as? String),
            )
        }
    }
}

package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * The form behind a secret dialog: what was typed, and whether it may be sent.
 *
 * Holds [SecretText] values so the typed text never shows up in logs.
 */
class SignInForm(
    private val values: Map<String, SecretText> = emptyMap(),
) {

    fun canSend(record: Intent): Boolean = sendable(record)

    /** Typed fields count when not blank; a choice counts when its value matches one of the options. */
    private fun sendable(record: Intent): Boolean = canSend(record, values.filterValues { !it.isBlank }.keys) {
            name,
            option,
        ->
        values[name]?.matches(option) == true
    }

    /** Shows only which fields have values, never the values. */
    override fun toString(): String = "SignInForm(${values.keys})"

    /** The wire values, or null when the form can't be sent yet. Blank typed fields are left out. */
    fun payload(record: Intent): JSONObject? {
        if (!sendable(record)) return null
        val out = JSONObject()
        for (field in record.fields) {
            val value = values[field.name] ?: continue
            // Choice values are sent even if blank, since sending already required them to match
            // an option.
            if (!field.isChoice && value.isBlank) continue
            out.put(field.name, value.reveal())
        }
        // The values go inside an envelope carrying the record's id and hash.
        return JSONObject().put("id", record.id).put("hash", record.hash).put("values", out)
    }

    companion object {
        /** The send rule, with the typed field names and the choice check passed in. */
        fun canSend(record: Intent, typed: Set<String>, picked: (name: String, value: String) -> Boolean): Boolean {
            // Only records of kind "secret" can ever be sent.
            if (record.kind != "secret") return false
            val fields = record.fields
            if (fields.isEmpty()) return false
            var given = false
            for (field in fields) {
                if (field.isChoice) {
                    // A choice with no value, or one not among its options, blocks sending.
                    if (field.options.none { option -> picked(field.name, option.value) }) return false
                    continue
                }
                // One non-blank typed field is enough; other typed fields may stay empty.
                if (field.name in typed) given = true
            }
            // A form of nothing but choices sends on those alone; otherwise at least
            // one typed field must have text.
            return given || fields.all(SignInField::isChoice)
        }
    }
}

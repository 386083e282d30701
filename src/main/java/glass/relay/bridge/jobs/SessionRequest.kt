package glass.relay.bridge.jobs

import org.json.JSONObject

/**
 * One pending request from an agent, in one of two shapes:
 *  - [Field]s, answered together as a JSON object keyed by field id.
 *  - [Choice]s and a yes/no, answered once.
 */
data class SessionRequest(
    val fields: List<Field>,
    val id: String,
    val prompt: String,
    /** `ask=permission`: a yes/no, not free text. */
    val permission: Boolean,
    val replyable: Boolean,
    val choices: List<Choice>,
) {
    data class Field(val id: String, val prompt: String, val choices: List<String>)
    /**
     * Only the kinds reject_once and reject_always make decision deny. A null option or an id not
     * among the choices allows.
     */
    data class Choice(val id: String, val label: String, val kind: String)

    /** The reply, or null while any question is still unanswered. `drafts` is keyed by the request
     *  id, or by `id/fieldId` for each field. */
    fun answerText(drafts: Map<String, String>): String? =
        if (fields.isEmpty()) drafts[id]?.trim().orEmpty().ifEmpty { null }
        else fields.fold(JSONObject()) { object_, field ->
            val value = drafts["$id/${field.id}"].orEmpty().trim()
            // This return leaves answerText, so one blank field makes the whole reply null. With
            // fields a and b, drafts "r/a" = "x" and "r/b" = " " give null. With both filled they
            // give {"a":"x","b":"y"}.
            if (value.isEmpty()) return null else object_.put(field.id, value)
        }.toString()

    /** The bridge's own options, offered only when there are no fields to fill in. */
    val immediateChoices: List<Choice> get() = if (fields.isEmpty()) choices else emptyList()

    /** The bridge's yes/no for a tap on a given button: "deny" only for the reject kinds. */
    fun decision(option: String?): String =
        if (option == null) "allow"
        else if (choices.firstOrNull { it.id == option }?.kind.let { it == "reject_once" || it == "reject_always" }) "deny"
        else "allow"

    companion object {
        fun decode(value: JSONObject): SessionRequest? {
            // Without an id there is nothing to key drafts by, so the whole request is dropped.
            val id = value.str("id") ?: return null
            // Options use the capitalised keys ID, Name and Kind. An option without ID or Name is
            // dropped, and a missing Kind becomes "other", which allows.
            return SessionRequest(
                fields =
                    value.objects("fields").mapNotNull { field ->
                        val fieldId = field.str("id") ?: return@mapNotNull null
                        // A field missing its id or prompt is skipped, and the rest of the request
                        // still decodes.
                        val prompt = field.str("prompt") ?: return@mapNotNull null
                        Field(fieldId, prompt, field.optJSONArray("choices").strings())
                    },
                id = id,
                prompt = value.str("prompt").orEmpty(),
                permission = value.str("ask") == "permission",
                replyable = value.optBoolean("replyable", false),
                choices = value.objects("options").mapNotNull { option ->
                    Choice(
                        id = option.str("ID") ?: return@mapNotNull null,
                        label = option.str("Name") ?: return@mapNotNull null,
                        kind = option.str("Kind") ?: "other",
                    )
                },
            )
        }
    }
}

package glass.relay.bridge.people

import org.json.JSONObject

/**
 * Builder for the `lead_put` payload: a partial upsert of one lead. Only the fields that are set are emitted;
 * [clearDeal] / [clearConsent] send an explicit null for `deal` / `consent`.
 */
data class LeadPut(
    val personId: String,
    val track: Boolean? = null,
    val temp: Temperature? = null,
    val stage: Stage? = null,
    val nextStep: String? = null,
    val nextDue: String? = null,
    val deal: Deal? = null,
    val clearDeal: Boolean = false,
    val source: String? = null,
    /** consent (basis, text, text) → a lead_put `consent` block. */
    val consent: Triple<ConsentBasis, String, String>? = null,
    val clearConsent: Boolean = false,
    val language: String? = null,
) {
    /** The request payload: `person_id` plus only the provided fields; clear_deal → deal null; clear_consent → consent null.
     * `next_step` and `source` are cut to 200 characters. */
    val payload: JSONObject
        get() {
            val o = JSONObject().put("person_id", personId)
            // Only null is skipped, so false is still sent; an unset property emits no key at all,
            // unlike the explicit JSONObject.NULL used for clears.
            track?.let { o.put("track", it) }
            temp?.let { o.put("temp", it.wire) }
            stage?.let { o.put("stage", it.wire) }
            // take(200) keeps the first 200 characters; shorter text, including "", is sent
            // unchanged.
            nextStep?.let { o.put("next_step", it.take(200)) }
            nextDue?.let { o.put("next_due", it) }
            when {
                // clearDeal takes precedence, so a deal set in the same builder is ignored and
                // null is sent instead.
                clearDeal -> o.put("deal", JSONObject.NULL)
                deal != null -> o.put("deal", deal.payload)
            }
            source?.let { o.put("source", it.take(200)) }
            when {
                // As with deal, clearConsent wins over a provided consent triple.
                clearConsent -> o.put("consent", JSONObject.NULL)
                consent != null -> {
                    val (b, q, r) = consent
                    o.put("consent", Consent.payload(b, q, r))
                }
            }
            language?.let { o.put("language", it) }
            return o
        }

    companion object {
        /** `lead_confirm` payload — accept/dismiss a proposed field value: `{person_id, field, accept}`. */
        fun confirm(personId: String, field: String, accept: Boolean): JSONObject =
            JSONObject().put("person_id", personId).put("field", field).put("accept", accept)

        /** `lead_dnc` payload: `{person_id, on}`. */
        fun dnc(personId: String, on: Boolean): JSONObject =
            JSONObject().put("person_id", personId).put("on", on)
    }
}

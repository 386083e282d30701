/*
 * Reads the CRM settings state from a JSON payload and builds the sparse update payload that goes
 * back. decode reads each key through PeopleJson helpers inside PeopleJson.read. Any key that is
 * missing falls back to the matching default or fallback value. put writes only the arguments that
 * are non-null, and it takes the identity section from Identity's own payload.
 */
package glass.relay.bridge.people

import org.json.JSONObject

/**
 * The crm.settings state. Every field absent from the payload falls back
 * to its default.
 */
data class CrmSettings(
    val identity: Identity = Identity(),
    val identityReady: Boolean = false,
    val mailFrom: String = "",
    val mailAccounts: List<MailAccount> = emptyList(),
    val currency: String = "CAD",
    val pitch: String = "",
    val unsubscribe: Boolean = true,
) {
    /**
     * The sender identity. Its payload always writes all four keys, even when they are empty, so
     * put sends the identity as one whole object rather than field by field.
     */
    data class Identity(
        val name: String = "",
        val business: String = "",
        val postalAddress: String = "",
        val contact: String = "",
    ) {
        /** The identity payload : all four keys, always. */
        val payload: JSONObject
            get() =
                JSONObject()
                    .put("name", name)
                    .put("business", business)
                    .put("postal_address", postalAddress)
                    .put("contact", contact)
    }

    /** One configured delivery account. */
    data class MailAccount(
        val key: String,
        val kind: String,
        val address: String,
    )

    companion object {
        /**
         * Matches the constructor default and is what decode uses when the payload has no currency
         * key.
         */
        private const val DEFAULT_CURRENCY = "CAD"
        private const val DEFAULT_UNSUBSCRIBE = true

        fun decode(payload: Any?): CrmSettings? =
            PeopleJson.read {
                val body = PeopleJson.obj(payload)
                // optJSONObject yields null when identity is absent or is not an object. The
                // empty-object fallback then lets each identity field take strOr's fallback
                // instead of stopping the decode.
                val identity = body.optJSONObject("identity") ?: JSONObject()
                CrmSettings(
                    identity =
                        Identity(
                            name = PeopleJson.strOr(identity, "name"),
                            business = PeopleJson.strOr(identity, "business"),
                            postalAddress = PeopleJson.strOr(identity, "postal_address"),
                            contact = PeopleJson.strOr(identity, "contact"),
                        ),
                    identityReady = PeopleJson.bool(body, "identity_ready", false),
                    mailFrom = PeopleJson.strOr(body, "mail_from"),
                    mailAccounts =
                        PeopleJson.list(body, "mail_accounts") {
                            // Each mail_accounts entry is read as an object. Its key goes through
                            // str, while kind and address go through strOr.
                            val item = PeopleJson.obj(it)
                            MailAccount(
                                key = PeopleJson.str(item, "key"),
                                kind = PeopleJson.strOr(item, "kind"),
                                address = PeopleJson.strOr(item, "address"),
                            )
                        },
                    currency = PeopleJson.strOr(body, "currency", DEFAULT_CURRENCY),
                    pitch = PeopleJson.strOr(body, "pitch"),
                    unsubscribe = PeopleJson.bool(body, "unsubscribe", DEFAULT_UNSUBSCRIBE),
                )
            }

        /**
         * The sparse crm.settings.set payload: only the non-null fields
         * are sent, the currency upper-cased and the pitch capped at
         * 1000 characters.
         */
        fun put(
            identity: Identity? = null,
            mailFrom: String? = null,
            currency: String? = null,
            pitch: String? = null,
        ): JSONObject =
            JSONObject().also { body ->
                identity?.let { body.put("identity", it.payload) }
                // Only null is skipped, so an empty string is still sent as mail_from.
                mailFrom?.let { body.put("mail_from", it) }
                // uppercase uses locale-invariant rules. For example, "cad" is sent as "CAD", and
                // no other check is made on the value.
                currency?.let { body.put("currency", it.uppercase()) }
                // take keeps at most the first 1000 characters. A 1200-character pitch sends its
                // first 1000, and shorter pitches go unchanged.
                pitch?.let { body.put("pitch", it.take(1000)) }
            }
    }
}

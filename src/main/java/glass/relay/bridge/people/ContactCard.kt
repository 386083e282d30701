package glass.relay.bridge.people

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single contact in the shape it is uploaded: names, work details, city,
 * and the labelled phones, e-mails and social accounts.
 */
data class ContactCard(
    val identifier: String,
    val given: String,
    val family: String,
    val org: String,
    val title: String,
    val city: String,
    val phones: List<Pair>,
    val emails: List<Pair>,
    val socials: List<SocialPair>,
) {
    /** The card as a JSON object; phones and e-mails become arrays of label/value objects. */
    val json: JSONObject
        get() {
            // Phones and e-mails share this label/value shape, but socials use service/user keys,
            // so they are built separately below.
            fun pairs(list: List<Pair>): JSONArray =
                JSONArray(list.map { JSONObject().put("label", it.label).put("value", it.value) })

            // Every key is always written because the fields are non-null: an empty field goes out
            // as "" and an empty list as [].
            return JSONObject()
                .put("identifier", identifier)
                .put("given", given)
                .put("family", family)
                .put("org", org)
                .put("title", title)
                .put("city", city)
                .put("phones", pairs(phones))
                .put("emails", pairs(emails))
                .put("socials", JSONArray(socials.map { JSONObject().put("service", it.service).put("user", it.user) }))
        }

    /** A labelled value, such as a phone number or an e-mail address. */
    data class Pair(val label: String, val value: String)

    /** An account name ([user]) on a social [service]. */
    data class SocialPair(val service: String, val user: String)
}

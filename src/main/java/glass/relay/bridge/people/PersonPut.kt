/*
 * Builds a partial update for a person: every property left null is kept out of the JSON payload,
 * so only the fields a caller sets are sent.
 */
package glass.relay.bridge.people

import org.json.JSONObject

data class PersonPut(
    val id: String? = null,
    val name: String? = null,
    val org: String? = null,
    val title: String? = null,
    val place: String? = null,
    val note: String? = null,
    val known: Boolean? = null,
    val addHandle: PersonCard.Handle? = null,
    val removeHandle: PersonCard.Handle? = null,
) {
    val payload: JSONObject
        get() {
            val o = JSONObject()
            // An empty id is dropped just like a null one, so the payload then has no id key at
            // all.
            id?.takeIf { it.isNotEmpty() }?.let { o.put("id", it) }
            name?.let { o.put("name", it) }
            org?.let { o.put("org", it) }
            title?.let { o.put("title", it) }
            place?.let { o.put("place", it) }
            note?.let { o.put("note", it) }
            known?.let { o.put("known", it) }
            addHandle?.let {
                o.put("add_handle", JSONObject().put("kind", it.kind).put("value", it.value).put("label", it.label))
            }
            // Unlike add_handle, the remove entry carries only kind and value, with no label.
            removeHandle?.let {
                o.put("remove_handle", JSONObject().put("kind", it.kind).put("value", it.value))
            }
            return o
        }
}

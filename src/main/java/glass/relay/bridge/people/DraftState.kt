package glass.relay.bridge.people

import org.json.JSONObject

/**
 * One action answer: the draft in its resulting state, and [re], which may be absent.
 */
data class DraftState(
    val re: String?,
    val draft: Draft,
) {
    companion object {
        fun decode(payload: Any?): DraftState? = PeopleJson.read {
            // A missing "draft" key makes opt return null, which Draft.decode receives as is.
            val o: JSONObject = PeopleJson.obj(payload)
            DraftState(
                re = PeopleJson.strNonEmpty(o, "re"),
                draft = Draft.decode(o.opt("draft")),
            )
        }
    }
}

/*
 * Models each user action as a subtype with a wire name and a JSON payload that data builds on
 * demand. A caller sends name and data together, and which payload fields appear depends on the
 * subtype.
 */
package glass.relay.bridge.meet

import org.json.JSONArray
import org.json.JSONObject

sealed class MeetAction(val name: String) {
  data object CallMe : MeetAction("call_me")
  data object TextMe : MeetAction("text_me")
  data object EmailMe : MeetAction("email_me")
  data object Retry : MeetAction("retry")
  data class Automate(val id: String) : MeetAction("automate")
  /**
   * Shares the name retry with Retry, so only the id in its payload tells the two apart.
   */
  data class RetryRow(val id: String) : MeetAction("retry")
  data class Aim(val aim: String) : MeetAction("aim")
  data class Offer(val id: String) : MeetAction("offer")
  data class AcceptFocus(val ids: List<String>) : MeetAction("accept")
  data object KnowYes : MeetAction("know_yes")
  data class KnowFix(val text: String?) : MeetAction("know_fix")
  data class Play(val kind: String, val query: String? = null) : MeetAction("play")
  data object StopWork : MeetAction("stop_work")

  /**
   * Builds a new object on each read. The when has no else, so a new subtype won't compile until
   * it gets a branch here.
   */
  val data: JSONObject get() = when (this) {
    is Automate -> JSONObject().put("id", id)
    is RetryRow -> JSONObject().put("id", id)
    is Aim -> JSONObject().put("aim", aim)
    is Offer -> JSONObject().put("id", id)
    is AcceptFocus -> JSONObject().put("focus", JSONArray(ids))
    is KnowFix -> if (text.isNullOrEmpty()) JSONObject() else JSONObject().put("text", text)
    is Play -> JSONObject().put("kind", kind).apply { if (!query.isNullOrEmpty()) put("query", query) }
    CallMe, TextMe, StopWork, Retry, KnowYes, EmailMe -> JSONObject()
  }
}

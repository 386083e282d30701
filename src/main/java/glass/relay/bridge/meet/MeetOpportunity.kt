package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * One action that can be offered to the person: what it is, why they would want it, what it
 * saves, what they could ask right now, how it could recur, and what it needs.
 */
data class MeetOpportunity(
  val id: String,
  val title: String,
  /** Why the user wants it; empty when the wire gave none. */
  val why: String,
  /** What it saves, if the wire named one. */
  val saves: Saves?,
  val now: FirstRun?,
  val automation: Recurring?,
  /** What this action needs, as the wire lists it. */
  val needs: List<String> = emptyList(),

  val automated: Boolean = false,

  /**
   * The change, spoken to the person. When both this and [offer] are set, [shown] uses them
   * instead of `title`/`why`.
   */
  val habit: String? = null,
  val offer: String? = null,
) {
  /**
   * What the menu and the card say: the `habit`/`offer` pair when both are set, otherwise
   * `title` with `why` beneath it, left out when `why` is empty.
   */
  val shown: Shown
    get() =
      if (habit != null && offer != null) Shown(above = habit, headline = offer, below = null)
      else Shown(above = null, headline = title, below = why.takeIf { it.isNotEmpty() })

  data class Shown(val above: String?, val headline: String, val below: String?)

  /** What the action saves, keyed by its wire value. */
  enum class Saves(val wire: String) {
    TIME("time"), MONEY("money");

    companion object {
      /**
       * Matching is exact and case-sensitive; null or an unknown value gives null.
       */
      fun of(raw: String?) = entries.find { it.wire == raw }
    }
  }

  /** Something the person could ask now; `query` is empty when the wire gave none. */
  data class FirstRun(val kind: String, val query: String)

  /** How the action could recur: its trigger kind, when it is said, and the action to run. */
  data class Recurring(
    val trigger: String?,
    val whenSaid: String?,
    val action: String,
    val schedule: String? = null,
    val calendarWhen: String? = null,
    /** offset in minutes, from the trigger's `offset_min` */
    val offsetMin: Int? = null,
  )

  companion object {
    /** Upper limit on opportunities. */
    const val MOST = 5

    fun decode(raw: JSONObject?): MeetOpportunity? {
      raw ?: return null
      // Without an id or a title there is nothing to offer, so the whole entry decodes to null.
      val id = raw.text("id") ?: return null
      val title = raw.text("title") ?: return null
      val nowRaw = raw.optJSONObject("now")
      val now = nowRaw?.let {
        // A `now` block without a kind is dropped; a missing query becomes empty rather than
        // dropping it.
        it.text("kind")?.let { kind -> FirstRun(kind, it.str("query") ?: "") }
      }
      val autoRaw = raw.optJSONObject("automation")
      // Any `automation` object yields a Recurring, even without a nested trigger; then the
      // trigger fields stay null and a missing action is empty.
      val trigger = autoRaw?.let {
        val second = it.optJSONObject("trigger")
        val kind = second?.text("kind")
        // A fractional `offset_min` is truncated (7.9 gives 7); a non-number gives null.
        Recurring(
          trigger = kind,
          whenSaid = it.text("when"),
          action = it.str("action") ?: "",
          schedule = second?.text("schedule"),
          calendarWhen = second?.text("when"),
          offsetMin = (second?.opt("offset_min") as? Number)?.toInt(),
        )
      }

      // Only a JSON boolean true sets `automated`; the string "true" leaves it false.
      return MeetOpportunity(
        id = id,
        title = title,
        why = raw.str("why").orEmpty().trim(),
        saves = Saves.of(raw.str("saves")),
        now = now,
        automation = trigger,
        needs = raw.strings("needs"),
        automated = raw.opt("automated") as? Boolean == true,
        habit = raw.text("habit"),
        offer = raw.text("offer"),
      )
    }
  }
}

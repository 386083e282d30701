package glass.relay.bridge.meet

import java.util.HashMap

/**
 * The chapter a door was *asked* to open, keyed by the door it opens.
 *
 * The stamp is taken when the chapter is asked ([asked]) and read back by route ([told]).
 */
class MeetConnectStamp {
  private val asked = HashMap<String, Asked>()

  /**
   * Remembers that [proposal] was just brought up in [chapter]. Last ask wins. A route that opens
   * no door is not remembered.
   */
  fun asked(proposal: MeetProposal, chapter: MeetChapter) {
    // Names are lowercased, so routes differing only in case share one door.
    val door = key(proposal.route) ?: return
    // A later ask for the same door replaces the earlier chapter and proposal id.
    asked[door] = Asked(chapter, proposal.id)
  }

  /** Where the user asked to go for [proposal]; falls back to [foundIn] for a card it did not ask. */
  fun told(proposal: MeetProposal, foundIn: MeetChapter): Asked =
    key(proposal.route)?.let(asked::get) ?: Asked(foundIn, proposal.id)

  /**
   * Equality compares only the remembered asks.
   */
  override fun equals(other: Any?): Boolean = other is MeetConnectStamp && other.asked == asked

  override fun hashCode(): Int = asked.hashCode()

  /** A chapter together with the id of the proposal that sent the user there. */
  data class Asked(val chapter: MeetChapter, val proposal: String)

  companion object {
    /** The door a proposal opens, or null for a route that opens nothing. */
    fun key(route: MeetProposal.Route): String? =
      when (route) {
        is MeetProposal.Route.Composio -> "composio:${route.toolkit.lowercase()}"
        is MeetProposal.Route.Native -> "native:${route.connector.lowercase()}"
        is MeetProposal.Route.Site -> "site:${route.host.lowercase()}"
        is MeetProposal.Route.Finance -> "finance:${route.door.wire}"
        is MeetProposal.Route.Coding -> "coding:${route.vendor.lowercase()}"
        // A route that opens nothing is never stored, so told always falls back to foundIn for it.
        MeetProposal.Route.None -> null
      }
  }
}

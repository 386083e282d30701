package glass.relay.bridge.meet

/**
 * The connect doors of a session: the single open attempt, when each door was tapped or finished,
 * which doors were already announced as connected, and the last fault per door.
 *
 * Everything is keyed through [MeetLife.key].
 */
class MeetDoors {

  /** The single open attempt's [MeetLife.key]; null = no attempt is open. */
  var open: String? = null
    private set

  /** When each door was last tapped. Read through [AWAITS_ASK_MS]. */
  private val tappedAtMs = mutableMapOf<String, Long>()

  /** When each door last closed finished. Read through [AWAITS_PROOF_MS]. */
  private val finishedAtMs = mutableMapOf<String, Long>()

  /** Doors already announced as connected; each is announced once. */
  private val told = mutableSetOf<String>()

  /** Most recent fault, per door ([MeetLife.key]), kept for the whole session. */
  private val faults = mutableMapOf<String, String>()

  /**
   * Opens the connect proposal of [need] when it belongs to [chapter], that chapter is [current],
   * no attempt is open, and the door is not already connected. Returns the opened proposal or null.
   */
  fun opens(need: MeetNeed, chapter: MeetChapter, current: MeetChapter?, offers: List<MeetOffer>): MeetProposal? {
    // All four must hold: the need is a Connect need for this chapter, the chapter is current, and
    // no attempt is open.
    if (need.chapter != chapter || need.kind != MeetNeed.Kind.Connect || current != chapter || open != null) {
      return null
    }
    val proposal = need.proposal ?: return null
    // A door that is already connected is not opened again.
    if (proposal.connected || offers.any { MeetLife.key(it) == proposal.id && (it.done || it.proposal?.connected == true) }) {
      return null
    }
    open = proposal.id
    // A fault from an earlier attempt must not show during this one.
    faults.remove(proposal.id)
    // A new attempt starts without the previous tap.
    tappedAtMs.remove(proposal.id)
    return proposal
  }

  /** The row was tapped. Returns false when the door cannot be taken now. */
  fun tapped(offer: MeetOffer, nowMs: Long): Boolean {
    // Tapping is refused while any attempt is open or this row still reads opening. A second tap
    // within 8 s returns false.
    if (!takes(offer, nowMs)) return false
    tappedAtMs[MeetLife.key(offer)] = nowMs
    faults.remove(MeetLife.key(offer))
    return true
  }

  /**
   * The open attempt [id] closed. A non-blank [fault] is kept for the door. Returns the
   * connected announcement the first time the door finishes, or null.
   */
  fun closed(id: String, finished: Boolean, fault: String?, nowMs: Long): MeetEvent? {
    // A close for an id that is not open changes nothing, and its fault is discarded.
    if (open != id) return null
    open = null
    // A blank or whitespace-only fault is not stored and leaves any earlier fault in place.
    fault?.trim()?.takeIf(String::isNotEmpty)?.let { faults[id] = it }
    if (!finished) return null
    finishedAtMs[id] = nowMs
    // told.add is false after the first finish, so the announcement comes once per door until
    // reset.
    return MeetEvent.Connected(id).takeIf { told.add(id) }
  }

  /** What this door says on the rail. */
  fun row(offer: MeetOffer, nowMs: Long): Row {
    val id = MeetLife.key(offer)
    // Connected outranks an open attempt or any pending window.
    if (offer.done || offer.proposal?.connected == true) return Row.CONNECTED
    if (open == id) return Row.OPENING
    val finished = finishedAtMs[id]
    // A door finished at 100_000 reads opening through 119_999 and closed at 120_000.
    if (finished != null && nowMs - finished < AWAITS_PROOF_MS) return Row.OPENING
    val tapped = tappedAtMs[id]
    if (tapped != null && nowMs - tapped < AWAITS_ASK_MS) return Row.OPENING
    return Row.CLOSED
  }

  /** Whether [offer] can be opened now. */
  fun takes(offer: MeetOffer, nowMs: Long): Boolean = open == null && row(offer, nowMs) == Row.CLOSED

  /** The last fault of a closed door, or null. */
  fun fault(offer: MeetOffer, nowMs: Long): String? =
    faults[MeetLife.key(offer)].takeIf { row(offer, nowMs) == Row.CLOSED }

  /** The session is over; every door is forgotten. */
  fun reset() {
    open = null
    tappedAtMs.clear()
    finishedAtMs.clear()
    told.clear()
    faults.clear()
  }

  /** A copy of the whole state. */
  fun copy(): MeetDoors =
    MeetDoors().also {
      it.open = open
      it.tappedAtMs.putAll(tappedAtMs)
      it.finishedAtMs.putAll(finishedAtMs)
      // The copy gets its own collections, so changing one copy leaves the other unchanged.
      it.told += told
      it.faults.putAll(faults)
    }

  /**
   * Equality covers all five parts, timestamps included.
   */
  override fun equals(other: Any?): Boolean = other is MeetDoors && other.parts == parts

  override fun hashCode(): Int = parts.hashCode()

  override fun toString(): String =
    "MeetDoors(open=$open, tapped=$tappedAtMs, finished=$finishedAtMs, told=$told, faults=$faults)"

  private val parts get() = listOf(open, tappedAtMs, finishedAtMs, told, faults)

  /** What a row says on the board. */
  enum class Row {
    /** Openable. */
    CLOSED,

    /** An attempt is under way. */
    OPENING,

    /** Connected. */
    CONNECTED,
  }

  companion object {
    /** How long a tapped door keeps reading as opening. */
    const val AWAITS_ASK_MS = 8_000L

    /** How long a finished door keeps reading as opening. */
    const val AWAITS_PROOF_MS = 20_000L
  }
}

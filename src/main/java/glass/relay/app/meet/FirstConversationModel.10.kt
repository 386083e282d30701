package glass.relay.app.meet

import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetAction
import glass.relay.bridge.meet.MeetAppsFacts
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetDoors
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetFinance
import glass.relay.bridge.meet.MeetFinanceCard
import glass.relay.bridge.meet.MeetFitness
import glass.relay.bridge.meet.MeetFitnessAim
import glass.relay.bridge.meet.MeetFitnessCard
import glass.relay.bridge.meet.MeetFitnessMoment
import glass.relay.bridge.meet.MeetNeed
import glass.relay.bridge.meet.MeetOffer
import glass.relay.bridge.meet.MeetPeople
import glass.relay.bridge.meet.MeetPeopleCard
import glass.relay.bridge.meet.MeetPeopleWays
import glass.relay.bridge.meet.MeetProof
import glass.relay.bridge.meet.MeetReveal
import glass.relay.bridge.meet.TimeBackMoment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FirstConversationModel(private val app: RelayApplication, private val main: CoroutineScope) {

  private val _conversation = MutableStateFlow(FirstConversation())
  private val _board = MutableStateFlow(MeetBoard())
  private val _timeBack = MutableStateFlow(TimeBackMoment())

  private val financeRule = MeetDoors()
  private val _financeDoors = MutableStateFlow(financeRule.copy())
  private val _financeAsk = MutableStateFlow<MeetFinanceAsk?>(null)

  private var reveals = MeetReveal()

  private val _fitness = MutableStateFlow(MeetFitnessMoment())
  val fitness: StateFlow<MeetFitnessMoment> = _fitness.asStateFlow()

  private val _peopleWays = MutableStateFlow(MeetPeopleWays())
  val peopleWays: StateFlow<MeetPeopleWays> = _peopleWays.asStateFlow()

  private var financeAsks = 0

  // -- Time-back -----------------------------------------------------------------------

  fun timeBackConnected(proposal: String) {
    // A proposal the time-back moment does not tell of is ignored, and the board is left as it is.
    if (!_timeBack.value.tells(proposal)) return
    _timeBack.value = _timeBack.value.connected(proposal)
    _board.value = _board.value.handled(MeetChapter.TIMEBACK)
    event(MeetEvent.Connected(proposal), MeetChapter.TIMEBACK)
  }

  // -- Finance -------------------------------------------------------------------------

  val financeCard: MeetFinanceCard?
    get() = (_board.value.cards[MeetChapter.FINANCE] as? MeetCard.Finance)?.card

  // What finance showed since it opened.
  val financeProofs: List<MeetProof>
    get() = reveals.since(MeetChapter.FINANCE, _board.value.proofItems[MeetChapter.FINANCE] ?: emptyList())

  private fun openFinance() {
    // Opening finance clears the rule and drops any ask still waiting.
    financeRule.reset()
    _financeDoors.value = financeRule.copy()
    _financeAsk.value = null
  }

  fun financeOffer(offer: MeetOffer) {
    // A tap the rule turns down is still reported, with a null action, and no copy is published.
    if (!financeRule.tapped(offer, now())) {
      controlled(MeetControl.FinanceOffer, null); return
    }
    // Every change to financeRule is followed by publishing a fresh copy, so observers never hold
    // the live rule.
    _financeDoors.value = financeRule.copy()
    controlled(MeetControl.FinanceOffer, action(MeetAction.Offer(offer.id), MeetChapter.FINANCE))
    val door = MeetFinance.door(offer)
    // An offer with no door is logged as the generic "finance_door" step.
    meetStep(if (door == null) "finance_door" else "finance_${door.wire}")
    Diag.state("RelayMeet", "finance offer ${offer.id} tapped")
  }

  // Opens the door the need names, if finance is on screen and that door is not already open or connected.
  private fun financeAsked(need: MeetNeed) {
    val opened = MeetFinance.opens(need, financeRule, _conversation.value.current, financeCard)
    if (opened == null) {
      Diag.state(
        "RelayMeet",
        "finance asked for ${need.proposal?.id ?: "no door"}; not opened (open, connected or off screen)"
      )
      return
    }
    val (proposal, door) = opened
    _financeDoors.value = financeRule.copy()
    _board.value = _board.value.handled(MeetChapter.FINANCE)
    // Each ask gets a new serial, so asking again for the same proposal and door still publishes a
    // different value.
    val serial = ++financeAsks
    _financeAsk.value = MeetFinanceAsk(proposal.id, door, serial)
    meetStep("finance_door_open", door.wire)
    Diag.state("RelayMeet", "finance opens the ${door.wire} door for ${proposal.id}")
  }

  /**
   * The consumer clears the ask once it has acted on it, so the same ask is not acted on twice.
   */
  fun financeAskTaken() { _financeAsk.value = null }

  fun financeDoorClosed(id: String, finished: Boolean, fault: String?) {
    val told = financeRule.closed(id, finished, fault, now())
    _financeDoors.value = financeRule.copy()
    meetStep(if (finished) "finance_door_finished" else "finance_door_closed")
    Diag.state("RelayMeet", "finance door $id ${if (finished) "finished" else "closed"}${if (fault == null) "" else " with a fault"}${if (told != null) ", told the box" else ""}")
    told?.let { event(it, MeetChapter.FINANCE) }
  }

  // -- Fitness -------------------------------------------------------------------------

  val fitnessCard: MeetFitnessCard?
    get() = MeetFitness.card(_board.value)

  // What fitness showed since it opened.
  val fitnessProofs: List<MeetProof>
    get() = reveals.since(MeetChapter.FITNESS, _board.value.proofItems[MeetChapter.FITNESS] ?: emptyList())

  private fun openFitness() { _fitness.value = MeetFitnessMoment() }

  /**
   * The change runs on a copy, which is then assigned whole, so the moment that collectors already
   * hold is never altered in place.
   */
  private fun fitness(change: (MeetFitnessMoment) -> Unit) {
    val next = _fitness.value.copy()
    change(next)
    _fitness.value = next
  }

  fun fitnessAim(aim: MeetFitnessAim) {
    var tapped: MeetAction? = null
    fitness { tapped = it.tap(aim, _conversation.value.current) }
    // A var captured and written inside a lambda cannot be smart-cast, so it is read once into a
    // local val.
    val act = tapped
    if (act == null) { controlled(MeetControl.FitnessAim, null); return }
    controlled(MeetControl.FitnessAim, action(act, MeetChapter.FITNESS))
    meetStep("fitness_aim", aim.wire)
    Diag.state("RelayMeet", "fitness aim ${aim.wire} tapped")
  }

  fun fitnessOffer(offer: MeetOffer) {
    // A fitness offer counts only while fitness is the current chapter and MeetFitness accepts the
    // offer.
    if (_conversation.value.current != MeetChapter.FITNESS || MeetFitness.tap(offer) == null) {
      controlled(MeetControl.FitnessOffer, null)
      return
    }
    controlled(MeetControl.FitnessOffer, action(MeetAction.Offer(offer.id), MeetChapter.FITNESS))
    meetStep("fitness_${offer.kind.wire}")
    Diag.state("RelayMeet", "fitness offer ${offer.id} (${offer.kind.wire}) tapped");
  }

  // Picked picture bytes: upload them, then tell the chapter.
  fun fitnessPicked(data: ByteArray?, offer: MeetOffer) {
    val meal = MeetFitness.media(offer)
    // Missing or empty bytes, or an offer with no meal media, cancel the pick and nothing is
    // uploaded.
    if (data == null || data.isEmpty() || meal == null) { fitness { it.cancelled() }; return }
    var accepted = false
    fitness { accepted = it.picked(offer, _conversation.value.current) }
    // The moment refuses the pick when it does not take this offer in the current chapter. Nothing
    // is uploaded then.
    if (!accepted) return
    val shape = MeetFitness.upload(data, meal)
    if (shape == null) {
      // A picture the box cannot read is refused before any upload.
      fitness { it.refused(AttachmentRefusal.BadKind) }
      Diag.i("RelayMeet", "the meal's picture is no picture the box reads (${data.size} bytes)")
      return
    }
    Diag.i("RelayMeet", "the meal's $meal picture goes up as ${shape.mime}, ${data.size} bytes")
    main.launch {
      // The progress callback launches on the main scope before it reports, so
      // reportUploadProgress runs in the main scope wherever the callback is called from.
      when (val result = app.conversation.attachments.uploadNow(data, "meal.jpg", shape) { sent, total ->
        main.launch { reportUploadProgress(sent, total) }
      }) {
        is AttachmentQueue.ChapterUpload.Sealed -> {
          var told: MeetEvent? = null
          // The card and the current chapter are read when the upload ends, not when the picture
          // was picked. If the chapter has moved on, told stays null and no event goes out.
          fitness { told = it.uploaded(result.id, meal, fitnessCard, _conversation.value.current, now()) }
          meetStep("fitness_photo_sent", offer.kind.wire)
          Diag.i("RelayMeet", "the meal's picture went to the box as ${result.id}${if (told == null) ", the chapter is over: not told" else ""}")
          told?.let { event(it, MeetChapter.FITNESS) }
        }
        is AttachmentQueue.ChapterUpload.Refused -> {
          fitness { it.refused(result.refusal) }
          // The refusal name has its first letter lowercased for the step, so BadKind is sent as
          // "badKind".
          meetStep("fitness_photo_failed", result.refusal.name.replaceFirstChar { c -> c.lowercase() })
          Diag.i("RelayMeet", "the meal's picture did not upload (${result.refusal})")
        }
      }
    }
  }

  fun fitnessGlassesShot(atMs: Long) {
    var told: MeetEvent? = null
    fitness { told = it.glassesShot(atMs, _conversation.value.current) }
    // When the moment returns no event, nothing is sent and no step is logged.
    val shot = told ?: return
    event(shot, MeetChapter.FITNESS)
    meetStep("fitness_glasses_shot")
  }

  // Uploads a glasses photo through the card's glasses offer, or a stand-in one if the card has none.
  fun fitnessGlassesPhoto(data: ByteArray) {
    val offer = fitnessCard?.ways?.firstOrNull { it.kind == MeetOffer.Kind.GLASSES }
      ?: MeetOffer("glasses", MeetOffer.Kind.GLASSES)
    fitnessPicked(data, offer)
  }

  // -- People --------------------------------------------------------------------------

  val peopleCard: MeetPeopleCard?
    get() = MeetPeople.card(_board.value)

  // What people showed since it opened.
  val peopleProofs: List<MeetProof>
    get() = reveals.since(MeetChapter.PEOPLE, _board.value.proofItems[MeetChapter.PEOPLE] ?: emptyList())

  private fun openPeople() { _peopleWays.value = MeetPeopleWays() }

  /**
   * This works like fitness(), but it also returns what the change returns. The copy is published
   * before that result is used.
   */
  private fun <T> people(change: (MeetPeopleWays) -> T): T {
    val next = _peopleWays.value.copy()
    val result = change(next)
    _peopleWays.value = next
    return result
  }

  fun peopleOffer(offer: MeetOffer): MeetPeopleWays.Work? {
    val work = people { it.tapped(offer, _conversation.value.current, now()) }
    if (work == null) {
      controlled(MeetControl.PeopleOffer, null); return null
    }
    controlled(MeetControl.PeopleOffer, action(MeetAction.Offer(offer.id), MeetChapter.PEOPLE))
    meetStep("people_${offer.kind.wire}")
    Diag.state("RelayMeet", "people offer ${offer.id} (${offer.kind.wire}) tapped")
    return work
  }

  fun peopleDoorClosed(offer: MeetOffer) { people { it.doorClosed(offer) } }

  // Tells the box about every people door the facts show as connected.
  fun peopleSeen(facts: MeetAppsFacts) {
    // people{} runs once and publishes before the loop, so each connected door is told to the box
    // after the new ways are visible.
    for (told in people { it.seen(peopleCard?.ways ?: emptyList(), facts, _conversation.value.current, now()) }) {
      Diag.state("RelayMeet", "people door connected, told the box")
      event(told, MeetChapter.PEOPLE)
    }
  }

}

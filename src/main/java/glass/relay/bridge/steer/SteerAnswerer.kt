package glass.relay.bridge.steer

import glass.relay.bridge.diagnostics.AppEventOutcome
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// Answers steer asks from the state on hand. The other half of [SteerDecision]: that one
// decides, this one carries out what it decided against a live UI.
//
// It also owns the ring around a shown control, and the two delays a tap is made of - one
// keeping the prompt up long enough to see what was touched, the press happening a beat after.
//
// Every ask is handled in a task posted to the main thread; the point retries, the tap press
// and the settle polls are delayed main tasks.
class SteerAnswerer(
  private val hand: Hand,
  private val main: Main,
  // Wall-clock now, epoch millis. The scene's now comes from it too.
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val record: (Act) -> Unit = {},
  private val log: (String) -> Unit = {},
) : RelaydLink.Listener {

  // One entry for the app's event log. The name is passed in rather than mapped from the
  // wire type.
  data class Act(val name: String, val outcome: AppEventOutcome, val screen: String?, val fields: Map<String, AppEventValue>)

  companion object {
    // How long a point keeps looking for its control after opening a place.
    const val CONTROL_SETTLE_MS = 800L

    // How long a go waits for the place it opened to show up on the stack.
    const val GO_SETTLE_MS = 1500L

    // How long a stop holds.
    const val STOP_HOLDS_MS = 15 * 60_000L

    // Step between polls while waiting.
    const val POLL_MS = 50L
  }

  // Bumped on every stop. A picture or press started under an older generation does not go
  // through as planned.
  private var generation = 0

  // What the last screen read listed; handed to point decisions.
  private var lastRead: ScreenControls.Listing? = null

  // Where answers go. Null while detached, and answers are then dropped.
  @Volatile private var sender: ((String, JSONObject) -> Unit)? = null

  private val rate = SteerRate()

  // When the user last stopped the agent here. A clock rather than a flag: the hold expires
  // by time.
  private var stoppedAtMs: Long? = null

  override fun onFrame(envelope: RelayEnvelope) {
    val ask = SteerAsk.decode(envelope.type, envelope.payload) ?: return
    // Frames that do not decode as a steer ask are ignored; the rest are handled on the main
    // thread.
    main.post { handle(ask) }
  }

  override fun onState(state: RelaydLink.State) {}

  fun attach(send: (String, JSONObject) -> Unit) {
    sender = send
  }

  fun detach() {
    sender = null
  }

  // Main thread, everywhere below.
  fun handle(ask: SteerAsk) {
    when (ask) {
      is SteerAsk.Screen -> screen(ask)
      is SteerAsk.Go -> go(ask)
      is SteerAsk.Point -> point(ask)
      is SteerAsk.Tap -> tap(ask)
      is SteerAsk.Unreadable -> {
        // An ask that could not be read is still refused under the hold.
        val now = scene()
        val error =
          when {
            // Order matters: a version mismatch wins over the hold, and the hold wins over the
            // read error.
            !SteerDecision.speaks(ask.v) -> SteerError.VERSION
            now.stopped -> SteerError.STOPPED
            else -> ask.error
          }
        val screen =
          if (error == SteerError.NOT_ON_SCREEN || error == SteerError.MOVED) now.top else null
        answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.REFUSED, screen, error), actName(ask.resultType), now.top, error)
      }
    }
  }

  // "Stop": holds the agent off for [STOP_HOLDS_MS]. A pending press or picture finds the
  // generation moved.
  fun stop() {
    stoppedAtMs = clock()
    // Bumping the generation makes any picture or press already started find it moved.
    generation += 1
    hand.clearRing()
    send(SteerAnswer.Stopped(SteerStop.CONVERSATION))
    record(Act("steer.stop", AppEventOutcome.Ok, hand.stack().lastOrNull(), mapOf("for" to AppEventValue.Id(SteerStop.CONVERSATION.wire))))
  }

  // Steering turned off: held for as long as it stays off, reported on the same frame as a stop.
  fun switchedOff() {
    // No stop time is set: steeringOn() keeps the hold for as long as steering stays off.
    generation += 1
    hand.clearRing()
    send(SteerAnswer.Stopped(SteerStop.OFF))
    record(Act("steer.stop", AppEventOutcome.Ok, hand.stack().lastOrNull(), mapOf("for" to AppEventValue.Id(SteerStop.OFF.wire))))
  }

  // The user left the app the agent was steering: the hold ends there.
  fun leftFront() {
    // The stop time and the last read are cleared, but the generation is not bumped.
    stoppedAtMs = null
    lastRead = null
    hand.clearRing()
  }

  private fun scene(): SteerScene {
    val now = clock()
    // The hold is expired lazily, only when a scene is read: once 900,000 ms (15 × 60,000) have
    // passed since the stop, the stop time is cleared and the agent is no longer held.
    stoppedAtMs?.let { if (now - it >= STOP_HOLDS_MS) stoppedAtMs = null }
    // A switch-off holds through steeringOn() rather than through stoppedAtMs, so it lasts exactly
    // as long as steering stays off.
    val stopped = stoppedAtMs != null || !hand.steeringOn()
    // The hand's scene is overlaid with this call's own now, hold and last touch, so every
    // decision taken from it sees one consistent moment.
    return hand.scene(now).copy(stopped = stopped, touchedAtMs = hand.touchedAtMs(), nowMs = now)
  }

  // ---- screen -------------------------------------------------------------

  private fun screen(ask: SteerAsk.Screen) {
    val now = scene()
    val read = SteerDecision.screen(ask, now)
    if (read is ScreenDecision.Refuse) {
      answer(SteerAnswer.ScreenRefused(ask.requestId, read.error), "steer.screen", now.top, read.error)
      return
    }
    val state = (read as ScreenDecision.Read).state

    // Locked answers with nothing but its state; background with the stack and when the app
    // was left.
    when (state) {
      SteerState.LOCKED -> {
        // A picture error is reported only when a picture was asked for.
        answer(SteerAnswer.Screen(ask.requestId, state, null, null, emptyList(), emptyList(), false, null, null, null, if (ask.picture) SteerPictureError.LOCKED else null), "steer.screen", state = state)
        return
      }
      SteerState.BACKGROUND -> {
        val stack = hand.stack().map { SteerStackEntry(it, AppPlaces.kindOf(it)) }
        // Epoch millis turned into ISO text; null when the hand has no leave time.
        val microphone = hand.leftAtMs()?.let { millis -> iso(millis) }
        answer(SteerAnswer.Screen(ask.requestId, state, null, null, stack, emptyList(), false, null, microphone, null, if (ask.picture) SteerPictureError.NOT_FRONT else null), "steer.screen", state = state)
        return
      }
      SteerState.FRONT, SteerState.SETUP -> Unit
    }

    val stack = hand.stack()
    val front = stack.lastOrNull()
    val listing = hand.listing(front)
    lastRead = listing

    val tape = stack.map { SteerStackEntry(it, AppPlaces.kindOf(it), AppPlaces.of(it)?.title?.let(hand::title)) }
    // Text only when asked, and never while a local place is on the stack.
    val (lines, truncated) =
      when {
        !ask.text -> null to false
        // Any local place anywhere on the stack suppresses text, not only one on top.
        stack.any { it in AppPlaces.local } -> null to false
        else -> ScreenControls.textLines(hand.text(listing))
      }

    val answer =
      ScreenControls.fit(
        SteerAnswer.Screen(
          requestId = ask.requestId,
          state = state,
          lang = hand.language(),
          tab = hand.tab(),
          stack = tape,
          controls = listing.listed(),
          more = listing.more || truncated,
          text = lines,
        ),
      )

    if (!ask.picture) {
      answer(answer, "steer.screen", front, state = state)
      return
    }
    // The generation is captured before the picture is taken; a stop in between makes a picture
    // that did arrive go out as FAILED.
    val snapshot = generation
    hand.picture { picture, failure ->
      // A stop came in since the request: the picture is not passed on.
      if (snapshot != generation && picture != null) {
        answer(answer.copy(pictureError = SteerPictureError.FAILED), "steer.screen", front, state = state)
        return@picture
      }
      if (picture != null) hand.chip(SteerChip.Looked)
      // A typed failure from the hand is kept; a null picture with no reason becomes FAILED.
      val err = failure ?: if (picture == null) SteerPictureError.FAILED else null
      answer(answer.copy(picture = picture, pictureError = if (picture == null) (failure ?: SteerPictureError.FAILED) else null), "steer.screen", front, state = state)
      record(Act("steer.picture", if (picture != null) AppEventOutcome.Ok else AppEventOutcome.Failed, front, if (err != null) mapOf("error" to AppEventValue.Id(err.wire)) else mapOf()))
    }
  }

  // ---- go -----------------------------------------------------------------

  private fun go(ask: SteerAsk.Go) {
    val now = scene()
    when (val d = SteerDecision.go(ask, now, rate)) {
      is ActDecision.Refuse -> {
        refuse(ask, d, now)
        return
      }
      is ActDecision.Notify -> {
        // Answered once the hand reports whether the notification went out.
        hand.notify(ask.to, titleOf(d.place)) { notified ->
          main.post {
            // Posted back so the answer goes out from the main thread like every other answer.
            if (notified) answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.NOTIFIED), "steer.go", target = ask.to.screen)
            else answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.REFUSED, error = SteerError.NOT_FRONT), "steer.go", error = SteerError.NOT_FRONT, target = ask.to.screen)
          }
        }
        return
      }
      is ActDecision.Open -> {
      // Opening drops whatever stayed - a ring around a control must not survive the move
      // to somewhere else.
      hand.clearRing()
      hand.open(d.place)
      hand.chip(SteerChip.Opened(titleOf(d.place)))
      settled(screenOf(d.place)) { screen -> answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.SHOWN, screen), "steer.go", screen, target = ask.to.screen) }
    }
      else -> Unit
    }
  }

  // ---- point and tap ------------------------------------------------------

  private fun point(ask: SteerAsk.Point) {
    val now = scene()
    when (val d = SteerDecision.pointStart(ask, now, rate)) {
      is ActDecision.Refuse -> refuse(ask, d, now)
      is ActDecision.Open ->
        // Opens the place first, then points once it is on the stack, looking for the
        // control a little longer.
        {
          hand.clearRing()
          hand.open(d.place)
          hand.chip(SteerChip.Opened(titleOf(d.place)))
          // The 800 ms matches CONTROL_SETTLE_MS: after the place opens, a control not yet drawn
          // is looked for until then.
          settled(screenOf(d.place), then = { pointNow(ask, clock() + 800L) }) }
      null ->
        // Nothing to open: point right away.
        pointNow(ask, clock())
      else -> Unit
    }
  }

  // Rings the labelled control, waiting out an app that has not drawn it yet.
  private fun pointNow(ask: SteerAsk.Point, wait: Long) {
    val now = scene()
    val listing = hand.listing(now.top)
    when (val d = SteerDecision.pointAt(ask.control, now, listing, lastRead)) {
      is ActDecision.Point -> {
        hand.ring(d.entry, pressing = false)
        hand.chip(SteerChip.Showing)
        answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.SHOWN, now.top, label = d.entry.label, kind = d.entry.kind), "steer.point", now.top, kind = d.entry.kind)
      }
      is ActDecision.Refuse ->
        if (d.error == SteerError.NOT_ON_SCREEN && clock() < wait) main.later(POLL_MS) { pointNow(ask, wait) } else refuse(ask, d, now)
      else -> Unit
    }
  }

  private fun tap(ask: SteerAsk.Tap) {
    val now = scene()
    val listing = hand.listing(now.top)
    when (val d = SteerDecision.tap(ask, now, rate, listing)) {
      is ActDecision.Refuse -> refuse(ask, d, now)
      is ActDecision.Point -> {
        hand.ring(d.entry, pressing = false)
        hand.chip(SteerChip.Showing)
        answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.POINTED, now.top, error = d.error, label = d.entry.label, kind = d.entry.kind), "steer.tap", now.top, d.error, kind = d.entry.kind)
      }
      is ActDecision.Press -> {
        val shownAt = clock()
        // Captured so a stop or switch-off during the 400 ms delay cancels the press.
        val snapshot = generation
        hand.ring(d.entry, pressing = true)
        hand.chip(SteerChip.Showing)
        // A second timer, because the press cannot happen here: what was shown had to be
        // seen first.
        main.later(400L) {
          val later = scene()
          // A touch on the screen is the user taking over, and so is a stop: the prompt is not
          // pressed out from under either.
          val aborted =
            SteerDecision.stillPress(shownAt, later.touchedAtMs, later.stopped || snapshot != generation)
              ?: run {
                val current = hand.listing(later.top).sameAs(d.entry)
                when {
                  // The top must still be the screen the ask named, or the press is refused as
                  // MOVED.
                  later.top != ask.on -> SteerError.MOVED
                  // The control is gone from the current listing.
                  current == null -> SteerError.NOT_ON_SCREEN
                  !current.enabled -> SteerError.DISABLED
                  else -> null
                }
              }
          if (aborted != null) {
            hand.clearRing()
            answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.REFUSED, later.top, aborted), "steer.tap", later.top, aborted, kind = d.entry.kind)
            return@later
          }
          // A fresh entry where the listing still has it, else the one that was shown.
          val fresh = hand.listing(later.top).sameAs(d.entry) ?: d.entry
          hand.press(fresh)
          hand.chip(SteerChip.Tapped(fresh.label))
          // Where the press left the app is the answer.
          main.later(300L) {
            val landed = hand.stack().lastOrNull()
            answer(SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.PRESSED, landed), "steer.tap", landed, kind = fresh.kind)
          }
        }
      }
      else -> Unit
    }
  }

  // ---- plumbing -----------------------------------------------------------

  private fun refuse(ask: SteerAsk, d: ActDecision.Refuse, now: SteerScene) {
    val answer = SteerAnswer.Act(ask.resultType, ask.requestId, SteerHow.REFUSED, d.screen, d.error)
    answer(answer, actName(ask.resultType), d.screen ?: now.top, d.error)
  }

  // Polls until the target is on the stack or [GO_SETTLE_MS] has passed, then hands over
  // the top of the stack.
  private fun settled(target: String, then: (String?) -> Unit) {
    val started = clock()
    fun poll() {
      val stack = hand.stack()
      // Gives up after 1500 ms, and then still hands over whatever is on top, whether or not it is
      // the target.
      if (target in stack || clock() - started >= GO_SETTLE_MS) then(stack.lastOrNull())
      else main.later(POLL_MS) { poll() }
    }
    // The first poll runs at once, so when the target is already on the stack the continuation
    // runs before settled returns.
    poll()
  }

  private fun screenOf(place: SteerPlace): String =
    when (place) {
      is SteerPlace.Viewer -> "viewer"
      is SteerPlace.Shell -> place.screen
    }

  private fun titleOf(place: SteerPlace): String? {
    val home = AppPlaces.of(screenOf(place)) ?: return null
    return home.title?.let(hand::title)
  }

  // "steer.go.result" becomes "steer.go"; a type without the suffix is kept as it is.
  private fun actName(resultType: String): String = resultType.removeSuffix(".result")

  // Every answer is also an event: what the agent did and how it came out.
  private fun answer(reply: SteerAnswer, name: String, screen: String? = null, error: SteerError? = null, state: SteerState? = null, kind: ControlKind? = null, target: String? = null) {
    send(reply)
    val how = (reply as? SteerAnswer.Act)?.how
    val outcome =
      when {
        // A notification counts as done later, not as done.
        how == SteerHow.NOTIFIED -> AppEventOutcome.Later
        how == SteerHow.REFUSED || reply is SteerAnswer.ScreenRefused -> AppEventOutcome.Refused
        // A tap answered by only pointing pressed nothing, so it is logged as refused.
        how == SteerHow.POINTED -> AppEventOutcome.Refused
        else -> AppEventOutcome.Ok
      }
    record(
      Act(
        name,
        outcome,
        screen,
        buildMap {
          if (how != null) put("how", AppEventValue.Id(how.wire))
          if (error != null) put("error", AppEventValue.Id(error.wire))
          if (state != null) put("state", AppEventValue.Id(state.wire))
          if (kind != null) put("kind", AppEventValue.Id(kind.wire))
          if (target != null) put("target", AppEventValue.Id(target))
        },
      ),
    )
  }

  // Without a socket the answer is logged and dropped.
  private fun send(reply: SteerAnswer) {
    // The volatile sender is read once, so a detach between the check and the call cannot leave it
    // null.
    val socket = sender
    if (socket == null) {
      log("Steer: no socket for ${reply.type}; dropped")
      return
    }
    socket(reply.type, reply.payload())
  }

  private fun iso(millis: Long): String =
    // Second-precision ISO-8601 in UTC.
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(millis))

  // Runs tasks on the main thread.
  interface Main {
    fun post(task: () -> Unit)

    fun later(delayMs: Long, task: () -> Unit)
  }

  // The whole surface the answerer touches Steer through. Called from main-thread tasks.
  interface Hand {
    fun steeringOn(): Boolean

    fun scene(nowMs: Long): SteerScene

    // Foreground stack from bottom to top.
    fun stack(): List<String>

    // Current capture listing.
    fun listing(top: String?): ScreenControls.Listing

    fun text(listing: ScreenControls.Listing): List<String>

    // Null bytes plus a typed reason is an answer.
    fun picture(done: (SteerPicture?, SteerPictureError?) -> Unit)

    fun press(entry: ScreenControls.Entry)

    fun ring(entry: ScreenControls.Entry, pressing: Boolean)

    fun clearRing()

    fun open(place: SteerPlace)

    // Completion reports whether it worked.
    fun notify(route: SteerRoute, app: String?, done: (Boolean) -> Unit)

    fun chip(chip: SteerChip)

    // When the app was left, in epoch millis.
    fun leftAtMs(): Long?

    // Current language in wire spelling.
    fun language(): String?

    fun tab(): String?

    fun title(resource: String): String?

    // Last user touch in epoch millis.
    fun touchedAtMs(): Long?
  }
}

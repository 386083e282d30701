package glass.relay.bridge.diagnostics

import glass.relay.bridge.box.BoxWake
import glass.relay.bridge.door.DoorFailure
import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.ExpiredFrame
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.link.SocketReport
import glass.relay.bridge.yourai.BoxLinkHealth
import java.util.SortedMap

/**
 * Writes the relay link's state changes and frames to the app event log.
 *
 * It registers itself as a listener on the attached [RelaydLink] and reads the
 * link's attempt count and socket report. Frames that answer while the app is
 * in the background are folded into one line per name and direction; repeated
 * refusals of the same stream type and error are folded into one summary line.
 */
class LinkTelemetry(
  private val events: AppEvents = AppEvents.shared,
  private val monoMs: () -> Long = { System.nanoTime() / 1_000_000 },
  private val isForeground: () -> Boolean = { true },
) : RelaydLink.Listener, AppLink.User {

  /** Why the socket closed, as written in the `why` field. */
  enum class Why(val wire: String) {
    Network("network"),
    ServerClosed("server_closed"),
    Auth("auth"),
    Timeout("timeout"),
    Background("background"),
    Asleep("asleep"),
    Refused("refused"),
    Disconnected("disconnected"),
    Unknown("unknown"),
    ;

    companion object {
      /**
       * Order matters: the asleep and crowded readings beat the disconnected check, which beats
       * the raw close codes. For example, code 1006 in the background gives Background rather than
       * Network, unless the reason reads as asleep, crowded or disconnected.
       */
      fun of(code: Int, reason: String, foreground: Boolean): Why {
        val lowered = reason.lowercase()
        // Keepalive reasons win over any close code.
        if (lowered.startsWith("idle timeout") || lowered.startsWith("no answer to a keepalive ping")) {
          return Timeout
        }
        val failure = DoorFailure.reading(reason)
        return when {
          BoxWake.meansAsleep(code, reason) -> Asleep
          failure == DoorFailure.Asleep -> Asleep
          failure == DoorFailure.Crowded -> Refused
          BoxLinkHealth.meansDisconnected(code, reason) -> Disconnected
          // 1000 and 1001 are the WebSocket normal and going-away closes.
          code == 1000 || code == 1001 -> if (foreground) ServerClosed else Background
          // 1006 is the WebSocket abnormal closure, with no close frame received.
          code == 1006 -> if (foreground) Network else Background
          code == 1008 || code == 4401 || code == 4403 || code == 4001 || code == 4003 -> Auth
          code == 4000 -> Timeout
          // 1011, 1012 and 1013 are the WebSocket internal-error, restart and try-again-later
          // closes.
          code == 1011 || code == 1012 || code == 1013 -> if (foreground) ServerClosed else Background
          else -> Unknown
        }
      }

    }

  }

  /** A frame we asked about and have not yet heard back from. */
  private class Pending(val type: String, val at: Long, val bytes: Int)
  private class Asked(val name: String, val ms: Long, val bytes: Int)
  private class Closed(val code: Int, val why: Why, val report: SocketReport?)

  /** Folded streams: [name + " " + dir] → [count, bytes]. */
  private val folds = LinkedHashMap<String, IntArray>()
  private var folded = 0
  private val lock = Any()

  /**
   * What we asked, by frame id, until the answer comes back. Bounded to
   * [PENDING_LIMIT]; the oldest entry goes first.
   */
  private val pending = LinkedHashMap<String, Pending>()

  // A later attached replaces this source with the link's own.
  fun attempts(source: () -> Int) {
    attempts = source
  }

  fun reports(source: () -> SocketReport?) {
    reports = source
  }

  override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
    held = link
    attempts = { link.attempts }
    reports = { link.socketReport }
    link.addListener(this)
  }

  override fun detached() {
    // The attempts and reports sources keep reading the old link until they are replaced.
    held?.removeListener(this)
    held = null
  }

  override fun onState(state: RelaydLink.State) {
    val now = monoMs()
    // This is read outside the lock. On a Connecting state it becomes the attempt number that a
    // later Open reports.
    val after = attempts.invoke()
    val previous: Pair<RelaydLink.State, Long>?
    val closed: Closed?
    val shown: Int
    synchronized(lock) {
      previous = lastState
      lastState = state to now
      // Each new dial takes the current attempt count and forgets any earlier disconnected frame.
      if (state == RelaydLink.State.Connecting) {
        dialAttempt = after
        saidDisconnected = false
      }
      // An `open` reports the try that got through, not the one that is next.
      shown = if (state == RelaydLink.State.Open) dialAttempt else after
      // A saved close is used only by Reconnecting or Closed. Any other state drops it, so an old
      // close never labels a later state change.
      closed = when {
        state == RelaydLink.State.Reconnecting || state == RelaydLink.State.Closed -> {
          val last = close
          close = null
          last
        }
        else -> {
          close = null
          null
        }
      }
    }
    // Idle writes no line, but lastState was still updated and any saved close dropped.
    val name = name(state, closed?.why) ?: return
    if (state == RelaydLink.State.Reconnecting || state == RelaydLink.State.Closed) {
      // Stream counts and refusal summaries from before the close are written before the close
      // line.
      events.flushStreams()
      sayRefusals()
    }
    // The fold line goes before whatever this state change says.
    sayFolded()
    val fields = HashMap<String, AppEventValue>()
    fields["link"] = AppEventValue.Id("ws")
    fields["attempt"] = AppEventValue.count(shown)
    if (closed != null) {
      fields["code"] = AppEventValue.count(closed.code)
      fields["why"] = AppEventValue.Id(closed.why.wire)
      say(fields, closed.report, withError = true)
    }
    if (state == RelaydLink.State.Open) say(fields, reports.invoke(), withError = false)
    // Time spent in the previous state, unless that state was Idle.
    val ms: Long? = if (previous != null && previous.first != RelaydLink.State.Idle) {
      (now - previous.second).coerceAtLeast(0)
    } else null
    events.record(
      AppEventKind.LinkState,
      name = name,
      ms = ms,
      fields = fields,
    )
  }

  override fun onClosed(code: Int, reason: String) {
    val said: Boolean
    synchronized(lock) {
      said = saidDisconnected
      saidDisconnected = false
    }
    // A disconnected frame seen before the close overrides whatever the code and reason would say.
    // The flag is cleared here, so it applies to only one close.
    val why = if (said) Why.Disconnected else Why.of(code, reason, isForeground())
    val report = reports.invoke()
    // This is held for the next Reconnecting or Closed onState, which writes code, why and report.
    synchronized(lock) { close = Closed(code, why, report) }
    events.flushStreams()
  }

  override fun onSent(envelope: RelayEnvelope) {
    val type = envelope.type
    // Quiet frames are remembered only so that a refusal can be matched to them; they are never
    // counted.
    if (type in QUIET) { remember(envelope.id, type); return }
    if (type in STREAMS) {
      remember(envelope.id, type)
      events.streamed(frameName(type), bytes(envelope))
      return
    }
    val bytes = bytes(envelope)
    synchronized(lock) {
      // Removing first moves a resent id to the end of send order.
      pending.remove(envelope.id)
      pending[envelope.id] = Pending(type, monoMs(), bytes)
      // Past 256 entries the oldest id is dropped. A late answer to it is then not timed as one of
      // ours.
      while (pending.size > PENDING_LIMIT) pending.remove(pending.keys.first())
    }
  }

  override fun onFrame(envelope: RelayEnvelope) {
    val type = envelope.type
    if (BoxLinkHealth.saysDisconnected(type)) {
      // The next close is then written as Disconnected.
      synchronized(lock) { saidDisconnected = true }
    }
    val obj = envelope.payloadObject()
    // A missing or empty "re" both mean the frame answers nothing.
    val re = obj?.optString("re", "").orEmpty().ifEmpty { null }

    when (type) {
      "ack" -> {
        if (re == null) return
        // An ack without "ok", or with no payload, counts as accepted.
        val ok = obj?.optBoolean("ok", true) ?: true
        val here = take(re)
        if (here != null) {
          if (ok) deliver(here.name, re, "out", here.ms, here.bytes)
          else record(here.name, re, "out", here.ms, here.bytes, AppEventOutcome.Refused)
          return
        }
        // A refused quiet or stream frame was never pending; look it up by id.
        if (!ok) {
          // Refused quiet frames get no line.
          synchronized(lock) { streamIds[re] }?.let { echo ->
            if (echo !in QUIET) streamRefused(echo, re, null)
          }
        }
        return
      }
      "error" -> {
        val code = errorCode(obj?.optString("code").orEmpty())
        if (re != null) {
          val here = take(re)
          if (here != null) {
            record(here.name, re, "out", here.ms, here.bytes, AppEventOutcome.Refused, err = code)
            return
          }
          // Quiet and stream frames are remembered by id instead of pending.
          synchronized(lock) { streamIds[re] }?.let { echo ->
            if (echo !in QUIET) streamRefused(echo, re, code)
            // This returns only when the id was remembered, quiet or not. An unknown id falls
            // through to the generic error line.
            return
          }
        }
        // An error that answers nothing we know of.
        record("error", envelope.id, "in", null, bytes(envelope),
          AppEventOutcome.Refused, err = code)
        return
      }
    }

    // streaming frames are counted, not written one by one
    if (type in STREAMS) {
      events.streamed(frameName(type), bytes(envelope)); return
    }
    // A partial frame marked final falls through and is written like any other frame.
    if (type in PARTIAL && obj?.optBoolean("final", false) != true) {
      events.streamed(frameName(type), bytes(envelope)); return
    }

    val named = MeetFrameFields.of(type, obj)
    deliver(
      name = frameName(type),
      fid = re ?: envelope.id,
      dir = if (re != null) "in" else "push",
      ms = null,
      bytes = bytes(envelope),
      extra = named?.first.orEmpty(),
      outcome = named?.second,
    )
  }

  override fun onExpired(frames: List<ExpiredFrame>) {
    for (dead in frames) {
      // Quiet frames expire without a line.
      if (dead.type in QUIET) continue
      // Dropping the pending entry keeps a late answer from also being written as an answer.
      synchronized(lock) { pending.remove(dead.id) }
      record(
        name = frameName(dead.type),
        fid = dead.id,
        dir = "out",
        ms = dead.ageMs.coerceAtLeast(0),
        bytes = null,
        outcome = AppEventOutcome.Timeout,
        expired = true,
      )
    }
  }

  /**
   * The app came back on screen. Write what was folded or held while it was away.
   */
  fun cameToFront() {
    sayFolded()
    sayRefusals()
  }

  // ── the writing ────────────────────────────────────────────────────────

  private fun say(fields: HashMap<String, AppEventValue>, report: SocketReport?, withError: Boolean) {
    report?.family?.let { fields["family"] = AppEventValue.Id(it.wire) }
    if (report != null && report.tried > 0) fields["tried"] = AppEventValue.count(report.tried)
    if (withError) report?.error?.let { fields["exc"] = AppEventValue.Id(exceptionName(it)) }
  }

  private fun take(id: String): Asked? {
    val now = monoMs()
    val asked = synchronized(lock) { pending.remove(id) }
    asked ?: return null
    // Elapsed time is measured from the send. For example, sent at 1000 ms and answered at 1350 ms
    // gives 350, clamped at 0.
    return Asked(frameName(asked.type), (now - asked.at).coerceAtLeast(0), asked.bytes)
  }

  /**
   * Write a frame that answered, or, while the app is in the background,
   * fold it under its name and direction instead.
   */
  private fun deliver(
    name: String,
    fid: String,
    dir: String,
    ms: Long?,
    bytes: Int,
    extra: Map<String, AppEventValue> = emptyMap(),
    outcome: AppEventOutcome? = null,
  ) {
    // In the background the frame id and timing are dropped; only the count and bytes survive.
    if (!isForeground()) { fold(name, dir, bytes); return }
    // Folded counts from the background are written before the first foreground line.
    sayFolded()
    // An explicit outcome wins; a plain answer to something we sent is Ok.
    record(name, fid, dir, ms, bytes,
      outcome ?: if (dir == "out") AppEventOutcome.Ok else null, extra = extra)
  }

  /**
   * A refused quiet or stream frame. The first refusal of a (type, err) pair
   * gets its own line; repeats inside [REFUSAL_WINDOW_MS] are counted and
   * written later as one summary line.
   */
  private fun streamRefused(type: String, fid: String, err: String?) {
    val now = monoMs()
    val name = frameName(type)
    // A null err still gives a key with a trailing space, for example "audio.chunk ", so it never
    // clashes with a real code.
    val signature = "$type ${err.orEmpty()}"
    val fold: Refusals?
    val firsts: Boolean
    synchronized(lock) {
      var slot = refusals[signature]
      // A refusal opens a new window when the slot is missing or its window has run out. For
      // example, refusals at 0 s, 2 s, 5 s and 12 s give one line at 0 s, then at 12 s a summary
      // with n=2 and a fresh first line.
      if (slot == null || now - slot.startedAt >= REFUSAL_WINDOW_MS) {
        fold = slot
        slot = Refusals(name, err, now, 0)
        refusals[signature] = slot
        firsts = true
      } else {
        slot.more++
        fold = null
        firsts = false
      }
    }
    // The summary for the old window is written before the first line of the new one, and only if
    // repeats were counted.
    fold?.takeIf { it.more > 0 }?.let {
      record(it.name, null, "out", null, null, AppEventOutcome.Refused,
        err = it.err, refused = it.more)
    }
    if (firsts) record(name, fid, "out", null, null, AppEventOutcome.Refused, err = err)
  }

  /** Write the repeat counts of every refusal slot and clear them. */
  private fun sayRefusals() {
    val folds = synchronized(lock) {
      if (refusals.isEmpty()) return
      // Sorting by signature gives summary lines a fixed order.
      val closed = refusals.toSortedMap()
      refusals.clear()
      closed
    }
    for (slot in folds.values) {
      if (slot.more > 0) {
        record(slot.name, null, "out", null, null, AppEventOutcome.Refused,
          err = slot.err, refused = slot.more)
      }
    }
  }

  private fun fold(name: String, dir: String, bytes: Int) {
    val flush: Boolean
    synchronized(lock) {
      val slot = folds.getOrPut("$name $dir") { IntArray(2) }
      slot[0] += 1
      // Negative byte counts add nothing.
      slot[1] += bytes.coerceAtLeast(0)
      folded += 1
      // FOLD_LIMIT counts frames across all keys. After 50 folded frames the folds are written
      // even while in the background.
      flush = folded >= FOLD_LIMIT
    }
    if (flush) sayFolded()
  }

  private fun sayFolded() {
    val pending: SortedMap<String, IntArray>
    synchronized(lock) {
      if (folded == 0) return
      pending = folds.toSortedMap()
      folds.clear()
      folded = 0
    }
    for ((key, count) in pending) {
      // Splitting on one space works because names come from frameName, "error" or "other", and
      // none of them contain spaces.
      val join = key.split(' ')
      val name = join[0]
      val dir = join[1]
      // Folded lines carry the frame count in the n field, and the summed bytes as bytes.
      record(
        name = name,
        fid = null,
        dir = dir,
        ms = null,
        bytes = count[1],
        outcome = if (dir == "out") AppEventOutcome.Ok else null,
        refused = count[0],
      )
    }
  }

  /** Types of sent quiet and stream frames by id, bounded to [STREAM_ID_LIMIT]. */
  private val streamIds = LinkedHashMap<String, String>()

  private fun remember(id: String, type: String) = synchronized(lock) {
    streamIds[id] = type
    // Past 512 ids the oldest is dropped, and refusals for it go unmatched.
    while (streamIds.size > STREAM_ID_LIMIT) streamIds.remove(streamIds.keys.first())
  }

  /** One frame event. */
  private fun record(
    name: String,
    fid: String?,
    dir: String,
    ms: Long?,
    bytes: Int?,
    outcome: AppEventOutcome?,
    err: String? = null,
    refused: Int? = null,
    expired: Boolean = false,
    extra: Map<String, AppEventValue> = emptyMap(),
  ) {
    val fields = HashMap<String, AppEventValue>(extra)
    fields["dir"] = AppEventValue.Id(dir)
    bytes?.let { fields["bytes"] = AppEventValue.count(it) }
    err?.let { fields["err"] = AppEventValue.Id(it) }
    if (expired) fields["expired"] = AppEventValue.flag(true)
    refused?.let { fields["n"] = AppEventValue.count(it) }
    // Only a well-formed frame id is kept as the track.
    val track = fid?.takeIf { AppEventRules.isFrameId(it) }
    events.record(
      AppEventKind.Frame,
      name = name,
      outcome = outcome,
      ms = ms,
      fid = track,
      fields = fields,
    )
  }

  private fun bytes(envelope: RelayEnvelope) = envelope.serialise().length

  @Volatile private var held: RelaydLink? = null

  /** Where the dial attempt count comes from. */
  private var attempts: () -> Int = { 0 }

  /** Where the socket report comes from. */
  private var reports: () -> SocketReport? = { null }

  // These four fields are read and written only under lock.
  private var dialAttempt = 0
  private var saidDisconnected = false
  private var lastState: Pair<RelaydLink.State, Long>? = null
  private var close: Closed? = null

  /** Refusals of one (type, err): when the window started and how many more followed. */
  private class Refusals(val name: String, val err: String?, val startedAt: Long, var more: Int)
  private val refusals = LinkedHashMap<String, Refusals>()

  companion object {
    const val PENDING_LIMIT = 256
    const val FOLD_LIMIT = 50
    const val STREAM_ID_LIMIT = 512
    const val REFUSAL_WINDOW_MS = 10_000L

    /** Frame types that never get a line of their own. */
    val QUIET = setOf("phone.event")

    /** Frame types that are counted as streams rather than written one by one. */
    val STREAMS = setOf(
      "voice.audio", "audio.chunk", "capture.chunk", "attach.chunk", "sound.chunk",
      "people.import.chunk",
      "voice.reply",
    )

    /** Frame types that are counted as streams until one arrives marked final. */
    val PARTIAL = setOf("said", "session.said")

    /**
     * Any type outside KNOWN is written as "other".
     */
    fun frameName(type: String): String = if (type in KNOWN) type else "other"

    /** An error code the app knows, or "other". */
    fun errorCode(code: String?): String = if (code != null && code in ERROR_CODES) code else "other"

    /** An exception's simple name, lowercased, if it is an identifier; otherwise "other". */
    fun exceptionName(simpleName: String) =
      simpleName.lowercase().takeIf { AppEventRules.isIdentifier(it) } ?: "other"

    fun name(state: RelaydLink.State, after: Why?): String? = when (state) {
      RelaydLink.State.Idle -> null
      RelaydLink.State.Connecting -> "connecting"
      RelaydLink.State.Open -> "open"
      // A reconnect caused by sleep is written as "asleep" instead of "reconnecting".
      RelaydLink.State.Reconnecting -> if (after == Why.Asleep) "asleep" else "reconnecting"
      RelaydLink.State.Closed -> "closed"
    }

    /** Error codes written as they are; any other is written as "other". */
    val ERROR_CODES = setOf(
      "bad_answer", "bad_card", "bad_emoji", "bad_envelope", "bad_kind", "bad_payload",
      "card_changed", "card_closed", "conflict", "declined", "failed", "forbidden",
      "hash_mismatch", "home_unknown", "incomplete", "intent_changed", "intent_expired",
      "no_prompt", "no_such_app", "no_such_session", "not_a_mac", "not_found",
      "not_implemented", "not_offered", "reauthenticate", "refused", "self_hosted",
      "storage_full", "too_big", "unauthorized", "unavailable", "unknown_type",
      "unsupported", "unsupported_version",
    )

    val NAMED_BY_STRING = listOf(
      "auth", "work.act", "automations.request", "automation.pause", "automation.resume", "automations.state",
      "work.job", "work.output", "work.note", "work.proposal", "work.rule", "work.focus", "work.activity",
      "steer.screen", "steer.go", "steer.point", "steer.tap",
      "steer.screen.result", "steer.go.result", "steer.point.result", "steer.tap.result",
      "steer.stopped", "phone.disconnected",
    )

    /**
     * Frame types the phone sends. With [SERVER_TYPES] and [NAMED_BY_STRING]
     * they make up [KNOWN]; any other type is written as "other".
     */
    val PHONE_TYPES = listOf(
      "utterance", "touch", "wear", "audio.chunk", "photo",
      "session.command", "consent.decision", "sync.offer", "capture.declare",
      "capture.chunk", "capture.complete", "attach.declare", "attach.chunk",
      "attach.complete", "consent.scope", "wake.name", "connector.command",
      "computer.command", "secret.provide", "activity.token", "voice.audio",
      "message", "app.open", "app.close", "day.request", "day.play",
      "calendar.request", "reminder.put", "reminder.remove", "reminder.act",
      "note.put", "note.remove", "note.pin", "speech.request", "proposal.decide",
      "transcript.request", "music.result", "open.result", "sound.result",
      "sound.want", "voice.played", "voice.barge", "pairing.request",
      "store.request", "store.install", "store.write", "store.forget",
      "scratch.request", "scratch.command", "scratch.open", "answer.set",
      "talk.set", "location.result", "number.result", "nav.result",
      "recording.result", "library.result",
      "location.track",
      "silent.set", "translate.set", "project.request", "project.open",
      "fitness.request", "fitness.command", "finance.request", "finance.command",
      "growth.request", "growth.command",
      "phone.event", "loop.request", "loop.command",
      "calls.request", "call.seen", "call.remove", "call.place",
      "calls.settings.request", "calls.settings.put",
      "people.request", "people.search", "person.request",
      "person.put", "person.remove", "person.merge", "person.unmerge",
      "person.confirm", "people.contacts.put", "people.import.declare",
      "people.import.chunk", "people.import.complete",
      "crm.request", "crm.lead.put", "crm.lead.confirm",
      "crm.dnc.put", "crm.list.put",
      "crm.list.remove", "crm.list.members", "crm.draft.request",
      "crm.draft.put", "crm.draft.approve", "crm.draft.discard",
      "crm.settings.request", "crm.settings.put",
      "ig.request", "ig.connect", "ig.disconnect", "ig.thread.request",
      "card.answer", "recent.request", "reaction.set",
      "feed.act", "standing.revoke",
      "phone.hello", "phones.request", "phones.command",
      "glasses.camera.result",
      "meet.start", "meet.prepare", "meet.chapter", "meet.event", "meet.action", "meet.end", "meet.mode",
    )
    val SERVER_TYPES = listOf(
      "speak", "ui.render", "session.list", "confirm.request", "connector.proposal",
      "connector.list", "computer.list", "secret.request", "digest", "voice.reply",
      "voice.state", "voice.session", "voice.stop", "glasses.capture", "said",
      "apps.list", "app.session", "day.state", "calendar.state", "reminders.state",
      "notes.state", "speech.state", "app.show", "clipboard.offer",
      "attach.state", "activity", "activity.snapshot", "transcript.window",
      "session.said", "music.play", "music.control", "open.link",
      "sound.play", "sound.stop", "sound.control", "sound.chunk", "bed.start",
      "bed.stop", "pairing.token", "store.catalog", "store.written", "store.sheet", "scratch.state", "scratch.bundle", "answer.state", "talk.state", "location.request", "number.propose", "nav.request",
      "recording.cut", "library.request", "translate.state", "projects.state", "project.contents", "fitness.state",
      "fitness.result", "finance.state", "finance.result", "growth.state",
      "growth.result", "loop.state", "loop.result", "calls.state", "call.placed", "calls.settings.state",
      "people.state", "people.results", "person.state",
      "people.import.state", "crm.state", "crm.draft.state",
      "crm.settings.state", "ig.state", "ig.connect.link", "ig.thread.state", "card", "card.result", "recent",
      "message.seq", "reaction", "feed.item", "feed.result", "standing.result",
      "phones.state", "glasses.camera",
      "meet.state", "meet.card", "meet.proof", "meet.need", "meet.done",
      "ack", "error", "notify", "confirm.resolved",
    )

    /**
     * A type in more than one list appears once here.
     */
    val KNOWN: Set<String> = (PHONE_TYPES + SERVER_TYPES + NAMED_BY_STRING).toSet()
  }
}

package glass.relay.app.meet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetAction
import glass.relay.bridge.meet.MeetAppsProofs
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetCalendar
import glass.relay.bridge.meet.MeetCalendarArrivals
import glass.relay.bridge.meet.MeetCalendarCard
import glass.relay.bridge.meet.MeetCalendarImport
import glass.relay.bridge.meet.MeetCalendarUpload
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetConnectStamp
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetOffer
import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.meet.TimeBackMoment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FirstConversationModel private constructor(
  private val app: RelayApplication,
) {
  /** The process-wide model, one per process. */
  companion object {
    fun of(context: Context): FirstConversationModel = shared ?: synchronized(this) {
      shared ?: FirstConversationModel(RelayApplication.from(context)).also { shared = it }
    }

    @Volatile
    private var shared: FirstConversationModel? = null

    @Volatile
    var helloAwaitsName = false
      private set
  }

  /**
   * A calendar pick in hand. Held whole because the same picture must go up again when
   * "Try again" is tapped.
   */
  private class CalendarPick(
    val data: ByteArray,
    val name: String,
    val offer: MeetOffer,
  )

  private val main: CoroutineScope = MainScope()

  private val _conversation = MutableStateFlow(FirstConversation())
  private val _board = MutableStateFlow(MeetBoard())

  /** The glasses chapter's moment. */
  private val _glasses = MutableStateFlow(GlassesMoment())

  /** Tools the First Conversation was told arrived, by proposal id. */
  private val _appsTold = MutableStateFlow<List<String>>(emptyList())

  /** Per-proposal connect proof. */
  private val _appsProofs = MutableStateFlow(MeetAppsProofs())

  /** Time Back's own progress. */
  private val _timeBack = MutableStateFlow(TimeBackMoment())

  /** Pending "tell me once it is connected": tools asked for, turns remembered until told. */
  private val connectStamp = MeetConnectStamp()

  private val _calendarArrivals = MutableStateFlow(MeetCalendarArrivals())
  private val _calendarImport = MutableStateFlow(MeetCalendarImport())
  private val _calendarTold = MutableStateFlow<List<String>>(emptyList())

  /** The meeting's calendar arrivals, paced in one by one. */
  val calendarArrivals: StateFlow<MeetCalendarArrivals> = _calendarArrivals.asStateFlow()

  /** How the meeting's calendar picture upload is going. */
  val calendarImport: StateFlow<MeetCalendarImport> = _calendarImport.asStateFlow()

  val calendarTold: StateFlow<List<String>> = _calendarTold.asStateFlow()

  private var calendarPacer: Job? = null

  private var calendarPick: CalendarPick? = null

  /**
   * Empty when the board has no Time Back card.
   */
  val timeBackRows: List<MeetOpportunity>
    get() = (_board.value.cards[MeetChapter.TIMEBACK] as? MeetCard.TimeBack)?.opportunities.orEmpty()

  internal fun picture(file: File, video: Boolean): Bitmap? = try {
    if (video) {
      MediaMetadataRetriever().run {
        try {
          setDataSource(file.path)
          getFrameAtTime(0L) // the first frame stands for the video
        } finally {
          // Released in finally, so the retriever is freed even when setDataSource throws.
          release()
        }
      }
    } else {
      var step = 1
      // The first pass reads only the dimensions and allocates no pixels.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(file.path, bounds)
      // An unreadable file leaves the bounds at -1, so the loop never runs and the second decode
      // returns null. For a 5000 px side the step goes 1, 2, 4 (5000/4 = 1250), and the picture
      // decodes at about 1250 px.
      while (maxOf(bounds.outWidth, bounds.outHeight) / step > 1400) step *= 2 // halve until the longer side is at most 1400
      BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = step })
    }
  } catch (error: Exception) {
    Diag.w("RelayMeet", "the landed picture could not be read: ${error.message}")
    null
  }

  private fun captureOn(): Boolean = CaptureBus.live.value

  /** The glasses' recording changed; a change that counts is told to the glasses chapter. */
  fun recording(on: Boolean) {
    // The copy is changed so the published value stays untouched until it is assigned. It is
    // stored only when recording() reports a change that counts.
    val progress = _glasses.value.copy()
    if (progress.recording(on)) {
      _glasses.value = progress
      event(MeetEvent.RecordingOn, MeetChapter.GLASSES)
    }
  }

  /** A tool's connect was asked for in the current chapter; remembered until it is told. */
  fun connectAsked(proposal: MeetProposal) {
    val current = _conversation.value.current ?: return
    // Access to connectStamp is always under its own monitor.
    synchronized(connectStamp) {
      connectStamp.asked(proposal, current)
    }
  }

  /**
   * A tool is connected. Told once per proposal; if Time Back asked for it, Time Back is told
   * instead.
   */
  fun appConnected(proposal: MeetProposal) {
    if (proposal.id in _appsTold.value) return
    // The id is recorded before anything is told, so a repeat call returns early.
    _appsTold.value = _appsTold.value + proposal.id
    // told() names the chapter that asked, and APPS is passed as the fallback.
    val told = synchronized(connectStamp) { connectStamp.told(proposal, MeetChapter.APPS) }
    if (told.chapter == MeetChapter.TIMEBACK) {
      // Asked for by Time Back: its turn follows instead.
      Diag.i("RelayMeet", "${proposal.id} is connected; time back asked for it, so it is time back's")
      timeBackConnected(told.proposal); return
    }
    _appsProofs.value = _appsProofs.value.told(proposal.id)
    event(MeetEvent.Connected(proposal.id), MeetChapter.APPS)
  }

  /** The calendar chapter's card on the board, if any. */
  val calendarCard: MeetCalendarCard?
    get() = (_board.value.cards[MeetChapter.CALENDAR] as? MeetCard.Calendar)?.card

  private fun arrivals(change: (MeetCalendarArrivals) -> Unit) {
    // The change runs at once on a copy, so callers can read results out of the lambda right after
    // this returns.
    _calendarArrivals.value = _calendarArrivals.value.copy().also(change)
  }

  internal fun import_(change: (MeetCalendarImport) -> Unit) {
    _calendarImport.value = _calendarImport.value.copy().also(change)
  }

  /**
   * Starts the calendar afresh: stops the pacer, shows the card's agenda at once and clears the
   * import and the pick.
   */
  private fun openCalendar() {
    // The old pacer must stop before the arrivals are replaced, or its loop would keep calling
    // next() on the fresh queue.
    calendarPacer?.cancel()
    // A cancelled pacer never reaches its own reset, so it is cleared here to let receiveCalendar
    // launch a new one.
    calendarPacer = null
    _calendarArrivals.value =
      MeetCalendarArrivals().also { arrivals ->
        calendarCard?.let {
          arrivals.receive(it.agenda)
          arrivals.flush()
        }
      }
    _calendarImport.value = MeetCalendarImport()
    calendarPick = null
  }

  /** Files the card's agenda into the arrivals and paces the queue in one by one. */
  private fun receiveCalendar(card: MeetCalendarCard) {
    arrivals { it.receive(card.agenda) }
    Diag.i("RelayMeet", "the week has ${card.agenda.size} items, ${_calendarArrivals.value.queue.size} arriving")
    // Only one pacer runs at a time. Later agendas join the queue that the running loop is already
    // draining.
    if (calendarPacer == null && _calendarArrivals.value.queue.isNotEmpty()) {
      calendarPacer = main.launch {
        while (_calendarArrivals.value.queue.isNotEmpty()) {
          // The pause is recomputed from the remaining queue size before every arrival.
          delay(MeetCalendarArrivals.paceMs(_calendarArrivals.value.queue.size))
          arrivals { it.next() }
        }
        // Cleared when the queue empties, so the next receive starts a new pacer.
        calendarPacer = null
      }
    }
  }

  /**
   * One of the calendar chapter's offers was tapped: it is journaled, and a talk offer in voice
   * mode opens the voice if it is not open yet.
   */
  fun calendarOffer(offer: MeetOffer) {
    controlled(MeetControl.CalendarOffer, action(MeetAction.Offer(offer.id), MeetChapter.CALENDAR))
    journal(AppAct(
      kind = AppAct.Kind.FLOW_STEP,
      ts = now(),
      data = mapOf(
        "flow" to AppAct.Value.Id("meeting"),
        "step" to AppAct.Value.Id("calendar_${offer.kind.wire}"),
      ),
    ))
    Diag.state("RelayMeet", "calendar offer ${offer.id} (${offer.kind.wire}) tapped")
    // Both active and opening are checked, so a tap while the voice is still opening does not open
    // it twice.
    val voice = app.conversation.voice.value
    if (
      offer.kind == MeetOffer.Kind.TALK &&
      _conversation.value.mode == MeetMode.VOICE &&
      !voice.session.active &&
      !voice.session.opening
    ) {
      app.conversation.openVoice()
      voiceAsked()
    }
  }

  /** A picture was chosen for the meeting's calendar chapter; it goes up directly. */
  fun calendarPicked(data: ByteArray?, name: String, offer: MeetOffer) {
    // A null or empty pick is dropped without touching the import.
    if (data == null || data.isEmpty()) return
    // Only offers that take a picture ask for one.
    MeetCalendar.media(offer.kind) ?: return
    // Only a pick the import takes goes up.
    var picked = false
    import_ { picked = it.picked(offer.id) }
    if (!picked) return
    sendCalendarPick(CalendarPick(data, name, offer))
  }

  fun calendarRetry() {
    // A pick is held only between a send and its success, a bad kind, or a refusal with no retry
    // left.
    val pick = calendarPick ?: return
    var retrying = false
    import_ { retrying = it.retry() }
    if (!retrying) return // nothing to try again
    journal(AppAct(
      kind = AppAct.Kind.FLOW_STEP,
      ts = now(),
      data = mapOf(
        "flow" to AppAct.Value.Id("meeting"),
        "step" to AppAct.Value.Id("calendar_retry"),
      ),
    ))
    sendCalendarPick(pick)
  }

  private fun sendCalendarPick(pick: CalendarPick) {
    val shape = MeetCalendarUpload.shape(pick.name, pick.data, pick.offer.kind)
    if (shape == null) {
      // A kind the box cannot read: the file is not sent, and trying again resends nothing.
      calendarPick = null
      import_ { it.refused(AttachmentRefusal.BadKind) }
      Diag.i("RelayMeet", "the calendar's ${pick.offer.kind.wire} is no kind the box reads")
      return
    }
    // Held before the upload starts so "Try again" can resend the same bytes.
    calendarPick = pick
    Diag.i("RelayMeet", "the calendar's ${shape.media} goes up as ${shape.mime}, ${pick.data.size} bytes")
    main.launch {
      val outcome = app.conversation.attachments.uploadNow(pick.data, pick.name, shape) { sent, total ->
        // Upload progress is taken on the main scope as it comes.
        main.launch { import_ { it.progress(sent, total) } }
      }
      when (outcome) {
        is AttachmentQueue.ChapterUpload.Sealed -> {
          // Uploaded: the import hands back the event the box is told.
          var uploaded: MeetEvent? = null
          import_ { uploaded = it.uploaded(outcome.id, shape.media) }
          // If the import hands back no event, the pick stays held and the box is told nothing.
          val moment = uploaded ?: return@launch
          calendarPick = null
          event(moment, MeetChapter.CALENDAR)
          Diag.i("RelayMeet", "the calendar's ${shape.media} went to the box")
        }
        is AttachmentQueue.ChapterUpload.Refused -> {
          import_ { it.refused(outcome.refusal) }
          // The pick is kept while the import still allows a retry.
          if (!_calendarImport.value.canRetry) calendarPick = null // nothing left to retry
          Diag.i("RelayMeet", "the calendar's ${shape.media} did not upload (${outcome.refusal})")
        }
      }
    }
  }

  /** A tool the calendar chapter asked for is connected: told to the chapter once. */
  fun calendarConnected(proposal: String) {
    // Each proposal is told to the calendar chapter at most once.
    if (proposal in _calendarTold.value) return
    _calendarTold.value = _calendarTold.value + proposal
    event(MeetEvent.Connected(proposal), MeetChapter.CALENDAR)
  }

  fun setUp(opportunity: String) {
    _timeBack.value = _timeBack.value.setUp(opportunity, System.currentTimeMillis())
    action(MeetAction.Automate(opportunity), MeetChapter.TIMEBACK)
    meetStep("timeback_set_up")
  }

  fun moveOn(from: MeetOpportunity) {
    val moved = _timeBack.value.moveOn(from, timeBackRows, _board.value.needs[MeetChapter.TIMEBACK])
    _timeBack.value = moved.moment
    // Once moving on reports the list is over, the chapter is declined.
    if (moved.over) decline()
  }
}

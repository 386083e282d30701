package glass.relay.app.meet

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.account.ReviewAccount
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.glasses.GlassesHoldVideo
import glass.relay.bridge.glasses.GlassesPhotoUpload
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.DayGlimpse
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetAction
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEmail
import glass.relay.bridge.meet.MeetEvent
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberOutcome
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FirstConversationModel private constructor(
    private val app: RelayApplication,
) {
    private var emailOpenings = 0
    private var mutedForPlayback = false
    private var savedNumber: String? = null
    private var videoOpened = false
    private val store: SharedPreferences
    private val main: CoroutineScope
    private val _conversation: MutableStateFlow<FirstConversation>
    private val _board: MutableStateFlow<MeetBoard>
    private val _calls: MutableStateFlow<CallsMoment>
    private val _email: MutableStateFlow<MeetEmail>
    private val _glasses: MutableStateFlow<GlassesMoment>
    private val _landed: MutableStateFlow<Bitmap?>
    val landed: StateFlow<Bitmap?>
    private val _glimpse: MutableStateFlow<DayGlimpse?>
    val glimpse: StateFlow<DayGlimpse?>
    private val _glimpseLanded: MutableStateFlow<Boolean>
    val photoPhase: StateFlow<GlassesBLEPhoto.Phase>
    val hold: StateFlow<GlassesHoldVideo>
    val photoToldAtMs: StateFlow<Long>

    /** The mobile's number as the account holds it right now, or null when it holds none. */
    suspend fun recordedNumber(): String? = withContext(Dispatchers.IO) {
        app.ownNumber.read().number
    }

    /**
     * The number typed on the phone's screen and CALL ME tapped. Saves it and, when the
     * account allows, asks the box to call back.
     *
     * Returns the saving's outcome: null when nothing was written (an empty entry, or an
     * account that may not set its number), Invalid when the entry is not a number, and
     * otherwise the account's own answer.
     */
    suspend fun callMe(typed: String): MobileNumberOutcome? {
        val country = Locale.getDefault().country
        val stored = MobileNumber.reading(typed, country)
        // The order matters here. An Invalid reading is reported with its reason, while any other
        // reading that is not E.164, such as an empty entry, returns null without writing.
        if (stored !is MobileNumber.Reading.E164) {
            if (stored is MobileNumber.Reading.Invalid) {
                return MobileNumberOutcome.Invalid(stored.why)
            }
            return null
        }
        val number = stored.value
        // This is checked before anything is written, so an account barred from setting its number
        // leaves the stored number untouched.
        if (!ReviewAccount.allows(ReviewAccount.Act.SetMyNumber, review)) return null
        val outcome = withContext(Dispatchers.IO) {
            // The raw entry is written with the same country used for reading it above, so both
            // readings agree on the region.
            app.ownNumber.write(typed, country)
        }
        // Any outcome other than Saved is returned before local state or preferences change.
        if (outcome != MobileNumberOutcome.Saved) return outcome
        savedNumber = number
        // A phone number kept from the onboarding order is dropped once this one is saved.
        store.edit().remove("onboarding.orderPhone").apply()
        // This is checked after saving, so an account may keep a saved number without being
        // allowed a call.
        if (!ReviewAccount.allows(ReviewAccount.Act.CallMe, review)) {
            // The number stays saved, but no call is asked for.
            controlled(MeetControl.CallMe, null)
            return outcome
        }
        event(MeetEvent.NumberSet(number), MeetChapter.CALLS)
        val step = action(MeetAction.CallMe, MeetChapter.CALLS)
        controlled(MeetControl.CallMe, step)
        // The calls moment advances only after the action has been asked of the box.
        _calls.value = _calls.value.calledMe()
        return outcome
    }

    /** Asks the box for a text instead of a call. */
    fun textMe() {
        if (!ReviewAccount.allows(ReviewAccount.Act.TextMe, review)) {
            // As with call-me: nothing is asked of the box.
            controlled(MeetControl.TextMe, null)
            return
        }
        val step = action(MeetAction.TextMe, MeetChapter.CALLS)
        controlled(MeetControl.TextMe, step)
        _calls.value = _calls.value.textedMe()
    }

    /** The signed-in account's own email, or null when no account is signed in. */
    fun accountEmail(): String? = RelayApplication.account(app).session?.email

    /**
     * A little over six seconds after the email chapter opens, moves past it when the box
     * has left it unanswered.
     */
    private fun leaveEmailOutIfUnanswered() {
        // Each opening takes the next turn before its timer starts, so only the most recent
        // opening's timer may act; the landing time is captured now, at the opening, not when the
        // timer fires.
        val turn = ++emailOpenings
        val landed = now()
        main.launch {
            delay(6100L)
            // A later opening runs its own check.
            if (emailOpenings != turn) return@launch
            if (!MeetEmail.leftOutUnanswered(landed, now(),
                    _board.value.spoke(MeetChapter.EMAIL),
                    _conversation.value.current == MeetChapter.EMAIL)
            ) return@launch
            Diag.state("RelayMeet", "the box said nothing of email in 6 s (older than the chapter); moving past it (preflight:box_silent)")
            boxEnded(MeetChapter.EMAIL, MeetOutcome.SKIPPED)
        }
    }

    /**
     * Email me tapped. When the email moment takes the tap, the box is asked to send the
     * summary; otherwise the tap is only reported.
     */
    fun emailMe() {
        val step = _email.value.tap()
        // A null step means the email moment did not take the tap, so the moment is left
        // unchanged.
        if (step == null) {
            controlled(MeetControl.EmailMe, null)
            return
        }
        _email.value = step
        controlled(MeetControl.EmailMe, action(MeetAction.EmailMe, MeetChapter.EMAIL))
        meetStep("email_me")
        Diag.state("RelayMeet", "Email me tapped")
    }

    /**
     * Holds the voice's microphone while a recording plays on the phone and gives it back
     * when the playback stops. A turn still in progress is cut first.
     */
    fun holdForPlayback(on: Boolean) {
        if (on) {
            // A turn in progress is cut on every playback start, even when the microphone is not
            // held.
            app.conversation.cutForMovingOn()
            val voice = app.conversation.voice.value
            // The microphone is muted only when it is open and not already muted, so the flag
            // marks only this model's own muting.
            if (voice.open && !voice.muted) {
                mutedForPlayback = true
                app.conversation.muteVoice(true)
                Diag.state("RelayMeet", "the call's recording plays; the voice's microphone is held")
            }
        } else if (mutedForPlayback) {
            // Only what WE muted is taken back: the anchor may have muted it themselves,
            // and that stays their doing.
            mutedForPlayback = false
            app.conversation.muteVoice(false)
            Diag.state("RelayMeet", "the call's recording stopped; the voice's microphone is back")
        }
    }

    /**
     * Starts the import of the glasses' media and, once it has ended, shows what landed as
     * the glasses' moment and tells the friend of it; after a short pause the landing slides
     * away.
     */
    fun importForMeeting() {
        // The moment is mutated on a copy and then assigned. Mutating the held object in place and
        // assigning it back would leave the old and new values equal, and StateFlow would not
        // emit.
        val moment = _glasses.value.copy()
        moment.importing(now())
        _glasses.value = moment
        app.imports.start()
        main.launch {
            // This waits for the first ended state, either success or failure; intermediate states
            // are passed over.
            val ended = app.imports.state.first { it is ImportState.Succeeded || it is ImportState.Failed }
            // Null on success; on failure, the failure's name is handed on as the cause.
            val cause = (ended as? ImportState.Failed)?.why?.name
            val items = withContext(Dispatchers.IO) { entries(app) }
            var step = _glasses.value.copy()
            val landed = step.imported(items, cause, ZoneId.systemDefault())
            // The event to tell the friend, when something landed.
            val tell: MeetEvent? = landed?.let {
                _landed.value = withContext(Dispatchers.IO) { loadLanded(app, it) }
                _glimpseLanded.value = false
                if (it.isVideo) {
                    _glimpse.value = glimpse(it.id.removePrefix("album:"), items)
                }
                step.tell(it)
            }
            _glasses.value = step
            if (tell != null) {
                if (GlassesPhotoUpload.carries(tell)) {
                    tellPhoto(tell, _landed.value)
                } else {
                    event(tell, filmChapter())
                    meetStep(if (tell is MeetEvent.VideoLanded) "video_landed" else "photo_landed")
                }
            }
            // Only a landing slides away. In any other step the held frame stays and no recording
            // change is made.
            if (step.step != GlassesMoment.Step.LANDING) return@launch
            // The landing stays on screen for a short pause before it slides.
            delay(1200L)
            // Re-read after the pause, since the moment may have changed in the meantime.
            step = _glasses.value.copy()
            step.slid()
            _glasses.value = step
            _glimpseLanded.value = true
            // The held frame comes down for the next visit.
            _landed.value = null
            recording(captureOn())
        }
    }

    /**
     * Opens the video beat. Unless a landing is still showing, the landed frame and the
     * glimpse are cleared.
     */
    private fun openVideo() {
        val step = _glasses.value.copy()
        // This is false only on the first opening of the video beat; every later opening passes
        // true.
        step.startVideo(videoOpened)
        videoOpened = true
        if (step.step != GlassesMoment.Step.LANDING) {
            _landed.value = null
            _glimpseLanded.value = false
            _glimpse.value = null
        }
        _glasses.value = step
    }

    companion object {
        @Volatile
        var helloAwaitsName: Boolean = false
            private set

        @Volatile
        private var shared: FirstConversationModel? = null

        fun of(context: Context): FirstConversationModel =
            shared ?: synchronized(this) {
                shared ?: FirstConversationModel(RelayApplication.from(context)).also { shared = it }
            }
    }
}

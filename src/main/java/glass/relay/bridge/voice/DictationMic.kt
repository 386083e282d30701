package glass.relay.bridge.voice

/**
 * Dictation's hold on the one microphone — a decision, not a queue.
 *
 * The refusal and the fallback live in one place instead of being spread
 * across every caller.
 */
internal object DictationMic {

  /** What the caller should do with the press. */
  sealed class Decision {
    /** Take it as described. */
    data class Take(val way: Way) : Decision()

    /** Not now — and say why. */
    data class Refuse(val why: Refusal) : Decision()

    /** Whether this may listen at all has not been answered yet. */
    data object AskPermission : Decision()
  }

  /**
   * How it borrows. [Alongside] raises nothing and costs nothing; [Own] raises
   * the dictating floor for the dictation's lifetime.
   */
  enum class Way { Alongside, Own }

  /** Why an ask is not allowed, and the one sentence to say it with. */
  enum class Refusal {
    /** A voice conversation or turn holds the microphone. */
    VoiceHasTheMicrophone,

    /** Microphone permission is denied. */
    NotAllowed,

    /** No on-device speech recognition. */
    Unavailable,

    /** A dictation is already running. */
    Busy,
    ;

    val sentence: Sentence?
      get() = when (this) {
        // A voice-held microphone is refused with no sentence to say.
        VoiceHasTheMicrophone -> null
        NotAllowed -> Sentence.NotAllowed
        Unavailable -> Sentence.Unavailable
        Busy -> Sentence.Busy
      }
  }

  /** Judge one ask.
   *
   *  - an open voice conversation or voice turn refuses it
   *  - a dictation already running refuses it as busy
   *  - permission undecided asks for it
   *  - otherwise it is taken, alongside a hands-free or phone microphone
   *    already in use, or on its own.
   */
  fun decide(
    voiceOpen: Boolean,
    /** The gate's tri-state: null undecided, else granted. */
    allowed: Boolean?,
    recognizerAvailable: Boolean,
    demand: MicDemand,
  ): Decision =
    when {
      // Order matters: voice and busy refuse before permission is considered, so neither ever
      // leads to a permission prompt.
      voiceOpen || demand.voiceTurnOpen -> Decision.Refuse(Refusal.VoiceHasTheMicrophone)
      demand.dictating -> Decision.Refuse(Refusal.Busy)
      // Undecided permission is asked before the recognizer is checked. Past this line allowed is
      // known, so a denial refuses next.
      allowed == null -> Decision.AskPermission
      allowed.not() -> Decision.Refuse(Refusal.NotAllowed)
      recognizerAvailable.not() -> Decision.Refuse(Refusal.Unavailable)
      else ->
        Decision.Take(
          // With a hands-free or phone microphone already in use, dictation rides
          // alongside it; otherwise it takes the floor itself.
          if (demand.handsFreeMicrophone || demand.phoneMicrophone) Way.Alongside else Way.Own,
        )
    }

  /** What the caller should try instead when [from] would not open. */
  fun fallback(from: Way): Way? = when (from) {
    // An alongside borrow that would not open retries on its own. An own borrow has nothing
    // further to fall back to.
    Way.Alongside -> Way.Own
    Way.Own -> null
  }

  /** State after taking the floor. Only [Way.Own] raises — [Way.Alongside]
   *  records nothing to give back. */
  fun ask(way: Way, demand: MicDemand): MicDemand =
    when (way) {
      Way.Own -> demand.copy(dictating = true)
      Way.Alongside -> demand
    }

  /** State after it closes — counterpart to [ask]: an [Way.Alongside] ask
   *  raised nothing, so there is nothing to lower. */
  fun giveBack(way: Way, demand: MicDemand): MicDemand =
    when (way) {
      Way.Own -> demand.copy(dictating = false)
      Way.Alongside -> demand
    }

  /** Remembers whether this press is still held. Press-down and lift are
   *  both only honoured if they belong to the same press. */
  data class Hold(val press: Int = 0, val held: Boolean = false, val taken: Way? = null) {

    /** A new press, or null if one is already down — a second down is
     *  ignored, not treated as a new press. */
    fun down(): Pair<Hold, Int>? {
      if (held) return null
      val next = press + 1
      // Each press gets a fresh number, so an answer for an earlier press no longer matches
      // wants(). For example, an answer for press 3 arriving while press 4 is down is stale.
      return copy(press = next, held = true, taken = null) to next
    }

    /** Was this the press that was asked about? */
    fun wants(press: Int): Boolean = held && press == this.press

    /** The answer, checked against the press it was asked for; null for a
     *  stale answer. */
    fun opened(way: Way, press: Int): Hold? =
      if (wants(press)) copy(taken = way) else null

    /** Release, reporting what to give back. */
    fun up(): Pair<Hold, Way?> = copy(held = false, taken = null) to taken
  }

  /** The sentence a refusal is explained with. */
  enum class Sentence { NotAllowed, Unavailable, Busy }
}

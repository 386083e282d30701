package glass.relay.app.voice

import android.content.Context

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.AudioLevelMeter
import glass.relay.bridge.voice.AudioLevelSample
import glass.relay.bridge.voice.HaloTurns
import glass.relay.bridge.voice.LiveTextEngine
import glass.relay.bridge.voice.LiveTextEvent
import glass.relay.bridge.voice.LiveTranscript
import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.PersonWords
import glass.relay.bridge.voice.VoiceHalo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whose turn the conversation is, for the glow, and the person's words as live text.
 *
 * The glasses' microphone gives the level the halo is moved by and decides the turns; the person's turns start, finish and cancel the on-device transcriber, which listens in the language chosen from what was heard when the person started speaking.
 */
object VoiceTurns {

  private const val TAG = "RelayLiveText"

  private val lock = Any()
  private val turns = HaloTurns()
  /** The newest level heard from the glasses' microphone. */
  @Volatile var mic: AudioLevelSample = AudioLevelSample.NONE
    private set
  private val meter = AudioLevelMeter()

  private val transcript = LiveTranscript()

  // Counts each new turn cue, paired with the cue, so the same cue twice is still seen twice.
  private val _cues = MutableStateFlow(0 to (null as HaloTurns.Cue?))
  val cues: StateFlow<Pair<Int, HaloTurns.Cue?>> = _cues

  // Bumped whenever the shown words, or whether they are running, change.
  private val _words = MutableStateFlow(0)
  val words: StateFlow<Int> = _words

  /** A language hint, passed first when choosing the language to listen in. */
  @Volatile var language: () -> String? = { null }
  /** What has been heard, in order: used to tell which language is spoken. */
  @Volatile var heardLines: () -> List<String> = { emptyList() }
  /** The newest line heard, if any, handed to the transcript on each step. */
  @Volatile var newestHeard: () -> String? = { null }
  /** Whether the reply voice is sounding now. */
  @Volatile var aiSounding: () -> Boolean = { false }

  /**
   * These seven are read and written only under lock.
   */
  private var transcriber: LiveTranscriber? = null
  private var engine: LiveTextEngine = LiveTextEngine.UNAVAILABLE
  private var locale: String? = null
  private var lastLocale: String? = null
  private var open = false
  private var micLive = false
  private var wasSpeaking = false

  /** Creates the transcriber once, on the application context. */
  fun install(context: Context) {
    synchronized(lock) {
      // Later calls keep the first transcriber.
      if (transcriber == null) {
        transcriber = LiveTranscriber(context.applicationContext)
      }
    }
  }

  /** A chunk from the glasses' microphone; only 16-bit PCM is used. */
  fun heard(chunk: MicChunk, nowMs: Long = System.currentTimeMillis()) {
    // Any other codec is ignored whole: not transcribed, not metered, no step.
    if (chunk.codec != "pcm16") return
    // Fed outside the lock, before metering.
    transcriber?.absorb(chunk.data)
    val listened =
      synchronized(lock) {
        meter.note(AudioLevelMeter.rmsPcm16(chunk.data), nowMs)
      }
    // No new sample from the meter means no step; tick() moves the turns on in the meantime.
    if (listened != null) {
      mic = listened
      step(nowMs)
    }
  }

  /** Whether the conversation is open, and whether the microphone is muted. */
  fun conversation(open: Boolean, muted: Boolean) {
    synchronized(lock) {
      this.open = open
      // A closed conversation never counts the microphone as live, muted or not.
      micLive = open && !muted
    }
    step(System.currentTimeMillis())
  }

  /** Moves the turns on when no microphone level has come in. */
  fun tick() = step(System.currentTimeMillis())

  /** What the halo shows for what is playing and the microphone, and the turns' blend now. */
  fun halo(
    playing: VoiceHalo.Sound?,
    nowMs: Long,
    reduceMotion: Boolean,
  ): Pair<VoiceHalo.Sound?, Double> = synchronized(lock) { turns.heard(playing, mic, nowMs, reduceMotion) to turns.blend.value(nowMs) }

  /** The rate to draw the halo at. */
  fun framesPerSecond(
    halo: Double,
    nowMs: Long,
  ) = synchronized(lock) { turns.framesPerSecond(halo, nowMs) }

  /** The words the display carries now. */
  fun shown(
    heard: Pair<String, String>,
    nowMs: Long = System.currentTimeMillis(),
  ): PersonWords? = synchronized(lock) { transcript.shown(heard, nowMs) }

  // Turns, language and words, each changed behind the lock; the transcriber and the flows' listeners are called outside it.
  private fun step(nowMs: Long) {
    // The callback is asked outside the lock.
    val speaking = aiSounding()
    val (raised, started) =
      synchronized(lock) {
        val raised = turns.step(nowMs, speaking, mic, micLive)
        // The boundary rather than the condition: the language is chosen once, as the person starts speaking.
        val started = turns.personSpeaking && !wasSpeaking
        wasSpeaking = turns.personSpeaking
        raised to started
      }

    // Choosing the language and the engine asks the transcriber, so it happens outside the lock.
    if (started) {
      val order = LiveTranscript.language(language(), heardLines()) { text -> transcriber?.languages(text) }
      // Without a transcriber nothing can listen: the engine is unavailable and there is no
      // locale.
      val found = transcriber?.engine(order) ?: (LiveTextEngine.UNAVAILABLE to null)
      synchronized(lock) {
        engine = found.first
        locale = found.second
        if (found.second != lastLocale) {
          // The first language chosen has no earlier one, so nothing is logged for it.
          if (lastLocale != null && found.second != null) {
            Diag.i(TAG, "listening in ${found.second} now, the language they speak")
          }
          lastLocale = found.second
          // Words heard in the old language don't carry over.
          transcript.languageChanged()
        }
      }
    }

    val newest = newestHeard()
    val (stepped, turn, listenIn) =
      synchronized(lock) {
        val fit = transcript.resting
        val before = transcript.words to transcript.running
        val stepped = transcript.step(micLive, turns.personSpeaking, engine, newest, nowMs)
        // Resting is logged once, when it begins.
        if (transcript.resting && !fit) {
          Diag.i(TAG, "${transcript.silentTurns} turns gave no words; resting, the box's line shows")
        }
        // Words and running are compared together, so either one changing bumps the count once.
        if (before != (transcript.words to transcript.running)) _words.value += 1
        Triple(stepped, transcript.turn, locale)
      }

    // Cues and events are published after the lock is released.
    if (raised != null) {
      _cues.value = _cues.value.first + 1 to raised
      LiveTextEvent.turnStarted(raised).record()
    }
    stepped.event?.record()
    when (stepped.action) {
      // A start with no locale does nothing; the turn is captured now, so later partials carry the
      // turn they began in.
      LiveTranscript.Action.START -> if (listenIn != null) transcriber?.start(listenIn) { words -> partial(words, turn) }
      LiveTranscript.Action.FINISH -> transcriber?.finish()
      LiveTranscript.Action.CANCEL -> transcriber?.cancel()
      null -> {}
    }
  }

  /**
   * Partial words from the transcriber, carrying the turn they were heard in, so the transcript can tell words from a turn that is no longer the one being heard.
   */
  private fun partial(words: String, turn: Int) {
    synchronized(lock) {
      val before = transcript.words
      transcript.partial(words, turn)
      // Partials that leave the words unchanged don't bump the count.
      if (transcript.words != before) _words.value += 1
    }
  }
}

package glass.relay.bridge.voice

import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.conversation.SpokenLine
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.wake.SpeechCueMoment

/**
 * Listens for the lines the link asks to have spoken, and says them on the
 * phone's own speaker through [HandsetSpeaker].
 *
 * Silent mode refuses a line: the refusal is logged and [onKept] is called
 * instead of speaking it.
 *
 * A line that is not spoken here is handed to [onStreamed] and watched: if
 * nothing played within three seconds, it is said on the handset after all.
 */
class SpokenLines(
  private val speaker: HandsetSpeaker,
  private val quiet: () -> Boolean,
  private val phoneCall: () -> Boolean,
  // Whether voice is already audible elsewhere, so the cue knows something is sounding.
  private val voiceAudible: () -> Boolean,
  private val slicesPlayed: () -> Int,
  private val post: (() -> Unit) -> Unit,
  private val later: (delayMillis: Long, () -> Unit) -> Unit,
  private val log: (String) -> Unit = {},
  /** Called for a line that is not spoken here, when silent mode allows answers. */
  private val onStreamed: (SpokenLine) -> Unit = {},
  /** Called when silent mode kept a line from being spoken. */
  private val onKept: () -> Unit = {},
) : RelaydLink.Listener {

  override fun onFrame(envelope: RelayEnvelope) {
    // Any envelope that does not decode as a spoken line is dropped here.
    val line = SpokenLine.decode(envelope) ?: return
    // Before the post, so it does not wait its turn behind earlier lines.
    if (!line.isSpokenHere &&
      SilentMode(quiet()).allows(SilentMode.Act.Answer)
    ) {
      onStreamed(line)
    }
    // Silent mode is read again inside hear, so a line already handed to onStreamed can still be
    // refused there and reported through onKept.
    post { hear(line) }
  }

  fun hear(line: SpokenLine) {
    if (!SilentMode(quiet()).allows(SilentMode.Act.Answer)) {
      log("RelayVoice: ${SilentMode.refusal(SilentMode.Act.Answer)}")
      onKept()
      return
    }
    if (!line.isSpokenHere) {
      // Played elsewhere: stay silent, but say it here if nothing played it.
      watch(line)
      return
    }
    // The cue is worked out when the line is spoken, from what is sounding at that moment.
    speaker.say(item(line, line.audio))
  }

  private fun item(line: SpokenLine, audio: ByteArray?) =
    SpeechQueue.Item(
      line.text,
      audio,
      line.interrupt,
      line.language,
      line.announcement,
      cue = SpeechCueMoment.plays(
        SpeechCueMoment.Moment(
          line.announcement,
          alreadyAudible = speaker.isSounding() || voiceAudible(),
          silent = quiet(),
          phoneCall = phoneCall(),
        ),
      ),
    )

  /**
   * Waits three seconds and says the line on the handset, without audio and
   * without interrupting, if no slice played in the meantime.
   */
  private fun watch(line: SpokenLine) {
    // Taken now, so only slices played after this line was heard count against the fallback.
    val baseline = slicesPlayed()
    later(3000L) {
      if (!SpokenLine.shouldFallBackToHandset(
          baseline,
          slicesPlayed(),
          3000L,
        )
      ) {
        // The check found the streamed answer made sound, so the handset stays silent.
        return@later
      }
      log("RelayVoice: streamed answer made no sound in 3 s, saying it here")
      // Audio is dropped and interrupt cleared, so the fallback never cuts off what the handset is
      // already saying.
      speaker.say(item(line.copy(interrupt = false), audio = null))
    }
  }
}

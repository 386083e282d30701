package glass.relay.bridge.voice

/**
 * Says lines on the phone itself, one after another, through an [Engine]: the cue sound first when
 * the line asks for it, then the line's own audio, or its words when it has none or the audio will
 * not play. Audio focus is held from the first line until the queue runs dry.
 *
 * Calls are expected on one thread, the one the engine calls back on.
 */
class HandsetSpeaker(private val engine: Engine) {

    /** What the phone can do with sound. Each call returns false, without calling back, when it cannot. */
    interface Engine {
        /** Speak [text] in [language]; [done] runs once it has been said. */
        fun say(text: String, language: String?, done: () -> Unit): Boolean

        /** Play the cue before speech; [done] runs once it has sounded. */
        fun playCue(done: () -> Unit): Boolean

        /** Play a rendered line; [done] runs once it has played. */
        fun playAudio(audio: ByteArray, done: () -> Unit): Boolean

        /** Stop whatever sounds, dropping its callbacks. */
        fun silence()

        /** Take or give up the audio focus. */
        fun hold(on: Boolean)
    }

    private val queue = SpeechQueue()

    /** Counts the lines started, so a callback from a line that was cut off is ignored. */
    private var playing = 0

    /** Whether a line is sounding or waiting. */
    fun isSounding(): Boolean = queue.isPlaying

    /** Queue [item]; an interrupting item cuts off what is sounding and everything waiting. */
    fun say(item: SpeechQueue.Item) {
        val wasPlaying = queue.isPlaying
        val now = queue.offer(item) ?: return
        if (wasPlaying) engine.silence()
        play(now)
    }

    /** Stop at once and let the focus go. */
    fun stop() {
        queue.stopAll()
        playing++
        engine.silence()
        engine.hold(false)
    }

    private fun play(item: SpeechQueue.Item) {
        val turn = ++playing
        engine.hold(true)
        val speak = { if (turn == playing) speak(item, turn) }
        // A cue that will not play is skipped, not waited for.
        if (!item.cue || !engine.playCue(speak)) speak()
    }

    private fun speak(item: SpeechQueue.Item, turn: Int) {
        val done = { if (turn == playing) next() }
        val audio = item.audio
        if (audio != null && audio.isNotEmpty() && engine.playAudio(audio, done)) return
        if (item.text.isNotBlank() && engine.say(item.text, item.language, done)) return
        // Nothing could be sounded: the line counts as finished.
        next()
    }

    private fun next() {
        val following = queue.finished()
        if (following != null) play(following) else engine.hold(false)
    }
}

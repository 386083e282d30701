package glass.relay.bridge.voice

import glass.relay.bridge.meet.MeetLanguage

/** One person's live dictation: the words heard while a turn runs, the line to show for
 *  it, and how many started turns in a row came back without words. */
class LiveTranscript {

    /** What the caller must do with the recognizer after a [step]. */
    enum class Action { START, FINISH, CANCEL }

    /** The recognizer action for one [step], and the turn-ended event if a turn just ended. */
    data class Step(val action: Action?, val event: LiveTextEvent?)

    var silentTurns: Int = 0
        private set

    /** True once [RESTS_AFTER_SILENT_TURNS] started turns in a row came back without
     *  words; no new turn starts until the count is reset. */
    val resting: Boolean get() = silentTurns >= RESTS_AFTER_SILENT_TURNS

    var running: Boolean = false
        private set
    var turn: Int = 0
        private set
    private var heardAtStart: String? = null
    private var startedTurn = false
    private var wasSpeaking = false
    private var endedAtMs: Long? = null
    var words: String = ""
        private set

    /** Resets the run of silent turns after the language changed. */
    fun languageChanged() {
        silentTurns = 0
    }

    /** Driven by the speaking flag, one edge at a time. Returns what the caller must do
     *  for that change: start a new turn, finish the running one, or cancel it when the
     *  field closes, together with the event for a turn that just ended. [heard] is the
     *  newest caption line at the start of a turn; [shown] treats a different line later
     *  on as that turn's final. */
    fun step(
        open: Boolean,
        speaking: Boolean,
        engine: LiveTextEngine,
        heard: String?,
        nowMs: Long,
    ): Step {
        // Read before wasSpeaking is overwritten below, so a turn ends only on the falling edge of
        // open-and-speaking.
        val ended = wasSpeaking
        val endedTurn = ended && (!open || !speaking)
        val finished = if (endedTurn) {
            // A turn without words took nothing, whatever the engine did afterwards.
            val tookTheReply = startedTurn && words.isNotEmpty()
            LiveTextEvent.turnEnded(engine, tookTheReply)
        } else null
        // Recorded before any early return, so every path sees the same edge next time.
        wasSpeaking = open && speaking
        if (!open) {
            val hadTurn = running
            running = false
            words = ""
            startedTurn = false
            endedAtMs = null
            // The count means "turns in a row that heard nothing". Leaving the mode is
            // not one of them.
            silentTurns = 0
            return Step(if (hadTurn) Action.CANCEL else null, finished)
        }
        // A turn counts as silent only when the next one starts, never when it finishes.
        if (speaking && !running && engine == LiveTextEngine.ALLOWED) {
            if (startedTurn) {
                // The previous turn came back without words: count it towards resting.
                silentTurns = if (words.isEmpty()) silentTurns + 1 else 0
            }
            // Clearing startedTurn keeps the same turn from being counted twice and lets shown
            // fall back to the heard caption.
            if (resting) {
                startedTurn = false
                words = ""
                return Step(null, finished)
            }
            running = true
            // Partials still tagged with the old turn number are dropped from here on.
            ++turn
            // running, turn and the words' gate open and close as one.
            words = ""
            heardAtStart = heard
            startedTurn = true
            endedAtMs = null
            return Step(Action.START, finished)
        }
        if (!speaking && running) {
            running = false
            endedAtMs = nowMs
            return Step(Action.FINISH, finished)
        }
        return Step(null, finished)
    }

    /** Words arriving from the engine for the turn this class started. A partial for any
     *  other turn, or one that is blank once trimmed, is ignored. */
    fun partial(text: String, turn: Int) {
        // Only the newest non-blank partial is kept.
        if (turn != this.turn || !startedTurn) return
        val words = text.trim()
        if (words.isEmpty()) return
        this.words = words
    }

    /** The line to show for this person: the live words while a turn runs or shortly
     *  after it finished, the heard caption once it changed since the turn started, and
     *  nothing while a started turn still waits for its final. */
    fun shown(heard: Pair<String, String>?, nowMs: Long): PersonWords? {
        if (running && words.isNotEmpty()) {
            return PersonWords.Live(VoiceCaption.current(words, 90))
        }
        // A caption line other than the one heard at start is taken as this turn's final.
        if (startedTurn && heard != null && heard.first != heardAtStart) {
            return PersonWords.Final(heard.second)
        }
        val ended = endedAtMs
        // With the turn finished at 10_000 ms, its words stay live up to 13_999 ms.
        if (startedTurn && words.isNotEmpty() && ended != null && nowMs - ended < FINAL_WAIT_MS) {
            return PersonWords.Live(VoiceCaption.current(words, 90))
        }
        // A started turn waiting for its final shows nothing rather than an older caption.
        if (startedTurn) return null
        return heard?.let { PersonWords.Final(it.second) }
    }

    companion object {
        val LANGUAGES = listOf("en", "fr")
        const val RESTS_AFTER_SILENT_TURNS = 3

        /** How long after a turn finishes its words may still be shown live. */
        const val FINAL_WAIT_MS = 4_000L

        /** Whether [line] should take the caption strip: a live line always does, a final
         *  one only while the AI is not speaking. */
        fun takesCaption(line: PersonWords?, aiSpeaking: Boolean): Boolean {
            if (line == null) return false
            return line.isLive || !aiSpeaking
        }

        /** The language of the newest line in [heard] that [spokenLanguage] can classify,
         *  otherwise [conversation]. */
        fun language(
            conversation: String?,
            heard: List<String>,
            detect: (String) -> Map<String, Float>?,
        ): String? {
            for (line in heard.asReversed()) {
                val spoken = spokenLanguage(line, detect)
                if (spoken != null) return spoken
            }
            return conversation
        }

        /** Which of [LANGUAGES] [text] was said in, from the detector's scores: the line
         *  needs at least three words, and the winner at least 70% of the weight among
         *  [LANGUAGES]; otherwise null. */
        fun spokenLanguage(text: String, detect: (String) -> Map<String, Float>?): String? {
            // Blank tokens from leading whitespace are not counted, so "  hi there" has two words
            // and returns null.
            if (text.split(Regex("\\s+")).count { it.isNotEmpty() } < 3) return null
            val all = detect(text) ?: return null
            // Scores for languages outside LANGUAGES play no part in the share.
            val scores = LANGUAGES.associateWith { all[it] ?: 0f }
            val total = scores.values.sum()
            if (total <= 0f) return null
            val (winner, weight) = scores.maxByOrNull { it.value } ?: return null
            // With en at 0.6 and fr at 0.2, en holds 0.75 of 0.8 and wins; with 0.5 and 0.3 it
            // holds 0.625 and the result is null.
            return winner.takeIf { weight / total >= 0.7f }
        }

        /**
         * A locale tag for a supported language, or null when the language is not in LANGUAGES.
         */
        fun locale(language: String?, region: String?): String? {
            val lang = MeetLanguage.of(language)?.takeIf { it in LANGUAGES } ?: return null
            // Non-letters are dropped, so "u-s" becomes "US" and "419" becomes empty, giving the
            // default region.
            val letters = region?.uppercase()?.filter { it in 'A'..'Z' }.orEmpty()
            return when {
                letters.length == 2 -> "$lang-$letters"
                // Without a two-letter region each language falls back to one default region.
                lang == "fr" -> "fr-FR"
                else -> "en-US"
            }
        }

        /** The default tag for [language], without a region. */
        fun fallbackLocale(language: String?): String? = when (MeetLanguage.of(language)?.takeIf { it in LANGUAGES }) {
            null -> null
            "fr" -> "fr-FR"
            else -> "en-US"
        }
    }
}

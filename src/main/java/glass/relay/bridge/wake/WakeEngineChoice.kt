package glass.relay.bridge.wake

/**
 * Which wake engine to run and which word it answers to, reduced to functions.
 */
object WakeEngineChoice {
    /** The trained engine for [spoken] when it is a trained phrase, otherwise the open-vocabulary one. */
    fun decide(spoken: String?): WakeEngineKind =
        WakeTrainedPhrases.match(spoken)?.let { WakeEngineKind.Trained(it) } ?: WakeEngineKind.OpenVocabulary

    /**
     * The engine for the enrolled phrase when that is a trained one, otherwise the engine for
     * the phrase suggested by the agent's [name].
     */
    fun decide(enrolledSpoken: String?, name: String?): WakeEngineKind {
        val suggested = decide(AgentName.suggestedPhrase(name))
        // An enrolled phrase wins only when it is a trained one. An enrolled untrained phrase
        // falls back to the engine suggested by the name.
        return if (enrolledSpoken == null) suggested else decide(enrolledSpoken).takeIf { it is WakeEngineKind.Trained } ?: suggested
    }

    /**
     * The word the chosen engine answers to, or null when no phrase is enrolled and the engine
     * still needs a recording.
     */
    fun answersTo(enrolledSpoken: String?, name: String?): String? {
        val kind = decide(enrolledSpoken, name)
        return when {
            // Whatever the engine, an enrolled phrase is what it answers to.
            enrolledSpoken != null -> kind.answersTo(enrolledSpoken)
            kind.needsRecording -> null
            else -> kind.answersTo("")
        }
    }
}

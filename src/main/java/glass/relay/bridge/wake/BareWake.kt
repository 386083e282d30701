package glass.relay.bridge.wake

/** When a wake fires by itself and nothing was transcribed, the wake phrase stands in as the utterance. */
object BareWake {
	/** The trimmed [phrase] when [transcript] is blank, the capture came from a wake ([byWake]) and some audio was heard ([chunks]); null otherwise or when the phrase is empty. */
	fun utterance(
		transcript: String,
		byWake: Boolean,
		chunks: Int,
		phrase: String?,
	): String? = (phrase?.trim() ?: "").takeIf { transcript.isBlank() && byWake && chunks > 0 && it.isNotEmpty() }
}

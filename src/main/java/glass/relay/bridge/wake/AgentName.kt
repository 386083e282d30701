package glass.relay.bridge.wake

/** Agent call-sign */
object AgentName {

	/** Which offer a stored name came from. */
	enum class Source(val raw: String) {
		Tap("tap"),
		Box("box");

		companion object {
			/**
			 * Null or an unrecognised string yields null rather than a default.
			 */
			fun of(raw: String?): Source? = entries.firstOrNull { it.raw == raw }
		}
	}

	/** The name shown when none is stored. */
	const val SUGGESTED = "Relay"

	/** Longest agent name kept; longer names are cut to this many characters. */
	const val MAX_CHARACTERS = 24

	/** Storage key for the [Source] of a saved [KEY]. */
	const val SOURCE_KEY = "agent.name.source"

	/** Storage key for the agent name. */
	const val KEY = "agent.name"

	const val CHOSEN_KEY = "agent.name.chosen"

	const val RETIRED_KEY = "agent.name.retired"

	/** The names offered for choosing: the name in each trained "Hey X" phrase. */
	val choices: List<String> by lazy {
		// Phrases not of the form "Hey X" add no choice; order follows WakeTrainedPhrases.ALL.
		WakeTrainedPhrases.ALL.mapNotNull(::nameInTrained)
	}

	/** The fallback name for a stored name that is no longer offered: the name in the Hey Jarvis phrase, or [SUGGESTED]. */
	val retiredNameSuccessor: String by lazy {
		nameInTrained(WakeTrainedPhrases.HEY_JARVIS) ?: SUGGESTED
	}

	/** The agent name rendered for display. Anything unset or blank displays as [SUGGESTED]. */
	fun display(stored: String?): String = normalized(stored) ?: SUGGESTED

	/** The wake phrase that names the agent: [display] with "Hey" in front. */
	fun suggestedPhrase(stored: String?): String = "Hey ${display(stored)}"

	/** The name worth keeping, or null when [typed] is unset or whitespace-only. Collapses internal whitespace runs to single spaces and cuts the result to [MAX_CHARACTERS]. */
	fun normalized(typed: String?): String? {
		// Example: "  Nova   Prime " becomes "Nova Prime"; the leading split gives an empty piece
		// that the filter drops.
		val name = typed?.split(Regex("\\s+"))?.filter(String::isNotEmpty)?.joinToString(" ")
			?.take(MAX_CHARACTERS)
		// Whitespace-only input joins to "" and so returns null.
		return name?.takeUnless(String::isEmpty)
	}

	/** Whether the box should be told the name. */
	fun tellsBox(stored: String?, source: Source?, enrolled: Boolean, helloAwaitsName: Boolean): Boolean =
		when {
			// The order matters: a pending hello blocks telling even when enrolled, and enrolment
			// wins over a blank name.
			helloAwaitsName -> false
			enrolled -> true
			normalized(stored) == null -> false
			// A name whose source is Box is not sent back to the box; an unknown source counts as
			// not Box.
			source != Source.Box -> true
			else -> false
		}

	/** Whether this name's suggested phrase gets no trained wake engine. */
	fun missesAboutHalf(name: String): Boolean =
		WakeEngineChoice.decide(suggestedPhrase(name)) !is WakeEngineKind.Trained

	/** The name replacing [stored] when it is not among [choices]: the name in the trained phrase matching [enrolledSpoken], else [retiredNameSuccessor]. Null when [stored] is empty or still offered. */
	fun successor(stored: String?, enrolledSpoken: String?): String? {
		val name = normalized(stored) ?: return null
		// The match ignores case, so "jarvis" still counts as offered.
		if (choices.any { it.equals(name, ignoreCase = true) }) return null
		// A matched phrase not of the form "Hey X" also falls back to retiredNameSuccessor.
		return WakeTrainedPhrases.match(enrolledSpoken)?.let(::nameInTrained) ?: retiredNameSuccessor
	}

	/** [choices] plus the normalized current name when it is not already among them (case-insensitive). */
	fun choices(current: String?): List<String> {
		val name = normalized(current) ?: return choices
		// The check ignores case, so no entry is added that differs from a choice only in case.
		if (choices.any { it.equals(name, ignoreCase = true) }) return choices
		return choices + name
	}

	/** The spoken wake word: the normalized [enrolled] phrase, or null. */
	fun spokenWakeWord(enrolled: String?): String? = normalized(enrolled)

	/** How the user addresses the agent, quoted and followed by ", hello."; null when nothing is enrolled. */
	fun invocation(enrolled: String?): String? =
		spokenWakeWord(enrolled)?.let { "“$it, hello.”" }

	/** The spoken wake word when it neither equals nor contains the displayed name; null otherwise or when nothing is enrolled. */
	fun wakeNote(stored: String?, enrolled: String? = null): String? {
		val word = spokenWakeWord(enrolled) ?: return null
		val shown = display(stored)
		// Example: shown "Jarvis" and word "Hey Jarvis" give null, since the word contains the
		// name.
		return word.takeUnless { shown.equals(it, ignoreCase = true) || it.contains(shown, ignoreCase = true) }
	}

	/** The name in a trained "Hey X" phrase, or null when the phrase has another shape. */
	private fun nameInTrained(phrase: WakeTrainedPhrase): String? {
		val words = phrase.spoken.split(" ")
		// Only exactly two space-separated words qualify; "hey" matches in any case.
		return words.getOrNull(1).takeIf { words.size == 2 && words[0].equals("hey", ignoreCase = true) }
	}
}

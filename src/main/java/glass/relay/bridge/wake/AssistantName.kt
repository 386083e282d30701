package glass.relay.bridge.wake

import java.util.Locale

/**
 * Turn a spoken phrase into the assistant name shown on the lens: a leading greeting is stripped off and the words are recased. Pure string logic, no platform code.
 */
object AssistantName {

	// A word that is only ever an opener (a greeting or a wake-up). A leading one is dropped when other words follow; a single-word phrase is always kept.
	private val greetings = setOf("hey", "hi", "hello", "ok", "okay", "yo", "salut", "bonjour", "allo", "allô", "dis")

	/**
	 * The assistant name as the user said it, or null if the phrase is empty. Trims whitespace, splits on spaces, commas and tabs, drops a leading greeting ([greetings]) when other
	 * words follow, and recases each all-lowercase / all-uppercase word while a mixed-case word is left untouched.
	 */
	fun from(phrase: String): String? {
		val raw = phrase.trim().split(' ', ',', '\t')
			.filter { it.isNotEmpty() }
		if (raw.isEmpty()) return null
		// Only one leading greeting goes: "hey hi bob" gives "Hi Bob", while a lone "hey" stays as
		// "Hey".
		val words = if (raw.size > 1 && raw.first().lowercase() in greetings) raw.drop(1) else raw
		return words.joinToString(" ") { it.cased() }.takeIf { it.isNotEmpty() }
	}

	/**
	 * A word with no mixed casing gets an initial capital and the rest lowercased; a mixed-case word is left untouched.
	 */
	private fun String.cased(): String = when {
		// A word with both cases, like "McKay", is kept as is; "R2D2" has no lowercase, so it
		// becomes "R2d2".
		any { it.isLowerCase() } && any { it.isUpperCase() } -> this
		isEmpty() -> this
		else -> substring(0, 1).uppercase() + substring(1).lowercase()
	}
}

@file:JvmName("AppMarkKt")

package glass.relay.bridge.conversation

import java.text.Normalizer

/**
 * The canonical key of this card: [Intent.mark] when it names one, else the
 * [Intent.connector]. Delegates to [AppMark].
 */
internal val Intent.markKey: String?
    get() = AppMark.key(mark, connector)

/** The canonical key of the connector this step's tool hangs off. */
internal val WorkStep.markKey: String?
    get() = AppMark.keyOfTool(tool)

/**
 * These are nonspacing marks, which NFD splits off accented letters. Dropping them turns "ü" into
 * "u".
 */
private val nonMark = Regex("\\p{Mn}+")

/** Case- and accent-blind form: "Bürgeramt" and "burgeramt" fold alike. */
private fun String.folded(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(nonMark, "").lowercase()

/**
 * Whether this card's destination should draw as its own card-top header.
 *
 * True only when there is one ([Intent.destination]), the mark is not already shown,
 * and the [Intent.question] does not already contain it.
 */
internal fun Intent.drawsWhere(markShown: Boolean): Boolean {
    val place = destination?.trim().orEmpty()
    if (place.isEmpty()) return false // nothing to header
    if (markShown) return false // the mark is already shown
    // The match is by substring, so a place that appears inside a longer word still counts as
    // named.
    return place.folded() !in question.folded() // the question already names it: no twin
}

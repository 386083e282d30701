package glass.relay.bridge.meet

import java.util.Locale

/** The live transcript's readable caption. */
object MeetCaption {

  /** How long a caption stays up, in milliseconds. */
  const val LINGERS_MS = 3_000L

  /** The most a caption may carry, measured in code points. */
  const val LIMIT = 80

  /** The words to show while they are being heard, or null while they are not yet sense.
   *  [spoken] is the caption of the recording under way; [state] carries a finished answer.
   *  A fragment is never shown, and a finished answer is not shown when it is an interjection.
   *  [locale] decides where sentences end. */
  fun of(spoken: String?, state: String?, locale: Locale = Locale.getDefault()): String? =
    newestWhole(spoken, locale)?.takeUnless(::isFragment)
      ?: newestWhole(state, locale)?.takeUnless { isFragment(it) || isInterjection(it) }

  /** True when [text] splits into exactly one non-empty part. */
  fun isInterjection(text: String): Boolean =
    text.split(Regex("")).count { it.isNotEmpty() } == 1

  /** True when [text] reads as the middle of a thought: it has no letter or digit at all, or it
   *  has at most two parts and the first of them starts lower-case. */
  fun isFragment(text: String): Boolean {
    val sentence = text.trim()
    if (sentence.none { ch -> ch.isLetterOrDigit() }) return true
    val words = sentence.split(Regex("")).filter { it.isNotEmpty() }
    if (words.size > 2) return false
    return words.firstOrNull()?.firstOrNull { it.isLetterOrDigit() }?.isLowerCase() ?: false
  }

  /** The latest sentence in [raw] the glasses may be shown, or null. */
  internal fun newestWhole(raw: String?, locale: Locale = Locale.getDefault()): String? {
    val text = raw?.trim()
    if (text.isNullOrEmpty()) return null
    val sentences = MeetSentences.of(text, locale)
    val ended =
      sentences.lastOrNull {
        val last = it.lastOrNull()
        last != null && !it.startsWith("") && !it.endsWith("") && !it.endsWith("...") &&
          last in setOf('.', '!', '?', '”', '"')
      }
    if (ended != null) return ended.takeIf { it.count() <= LIMIT }
    return text.takeIf { sentences.size <= 1 && '…' !in text && text.count() <= LIMIT }
  }

  private fun String.count(): Int = codePointCount(0, length)
}

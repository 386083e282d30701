package glass.relay.bridge.meet

import glass.relay.bridge.conversation.ConversationLine
import java.util.Locale

/** Decides which live lines pass on after a spoken answer without repeating one. */
class MeetCaptionHandover {
  private var chapter: MeetChapter? = null
  private var started = false
  private var seen = mutableSetOf<String>()

  /** True when the state's line should pass on. The first line of a chapter always does; later
   *  ones only when they are new and not already contained in a settled [answer]. */
  fun takes(state: MeetState, answer: ConversationLine?): Boolean {
    val key = state.line?.let(::key).orEmpty()
    if (!started || state.chapter != chapter) {
      started = true
      chapter = state.chapter
      seen = if (key.isEmpty()) mutableSetOf() else mutableSetOf(key)
      return true
    }
    if (key.isEmpty()) return false
    val repeated = key in seen
    seen.add(key)
    if (repeated) return false
    val text = answer?.text.orEmpty()
    if (answer == null || text.isEmpty()) return true
    if (!answer.settled) return false
    return " ${Companion.key(text)} ".contains(" $key ").not()
  }

  companion object {
    /** The normalised word form used only to detect a later containment. Letters and numbers
     *  make up words; everything else separates them, and a word repeated right after itself
     *  is kept once. */
    fun key(text: String): String {
      val words = mutableListOf<String>()
      val word = StringBuilder()
      fun close() {
        if (word.isEmpty()) return
        val value = word.toString()
        word.setLength(0)
        if (words.lastOrNull() != value) words.add(value)
      }
      val lower = text.lowercase(Locale.ROOT)
      var index = 0
      while (index < lower.length) {
        val point = Character.codePointAt(lower, index)
        if (point.isWordPart()) word.appendCodePoint(point) else close()
        index += Character.charCount(point)
      }
      close()
      return words.joinToString(" ")
    }

    private fun Int.isWordPart(): Boolean =
      Character.isLetter(this) || when (Character.getType(this).toByte()) {
        Character.DECIMAL_DIGIT_NUMBER,
        Character.LETTER_NUMBER,
        Character.OTHER_NUMBER,
        -> true
        else -> false
      }
  }
}

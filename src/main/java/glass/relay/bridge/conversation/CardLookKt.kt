@file:JvmName("CardLookKt")

package glass.relay.bridge.conversation

import java.text.Normalizer

// The glyph for a card's terminal state; an open card has none.
val Card.stateGlyph: StateGlyph?
  get() =
    when (state) {
      Card.State.Open -> null
      Card.State.Answered, Card.State.ResolvedElsewhere -> StateGlyph.Done
      Card.State.Expired -> StateGlyph.Clock
      Card.State.Retracted -> StateGlyph.Withdrawn
    }

// An open card whose own clock, or whose pending intent's clock, has run out.
fun Card.isExpiredLocally(now: Long): Boolean {
  if (state != Card.State.Open) return false
  val expires = expiresAt
  // A clock of zero or less never runs out, and the limit is inclusive: now equal to expiresAt
  // already counts as expired.
  if (expires != null && expires > 0L && now >= expires) return true
  val pending = intent
  // The intent's clock only counts while that intent is still pending.
  return pending != null && pending.isPending && pending.expiresAt > 0L && now >= pending.expiresAt
}

// What a card shows in the transcript and tile, and whether it is live.
//
//   reason        shown only once the card is no longer open, and never for an
//                 answered card.
//   working       a press that is taken but not being answered, on an open or
//                 answered card.
fun Card.look(now: Long, answering: Boolean, taken: Boolean = false): CardLook {
  val expired = isExpiredLocally(now)
  val liveState = state == Card.State.Open && !expired
  // A card without an intent folds once it reaches a folding state or runs out.
  val folds = intent == null && (FOLDING.contains(state) || expired)
  val controls =
    when {
      !isLive(now) -> CardLook.Controls.None
      answering || taken -> CardLook.Controls.Sending
      else -> CardLook.Controls.Live
    }

  // An intent card shows no state word or glyph.
  val word: CardWord?
  val icon: StateGlyph?
  if (intent != null) {
    word = null
    icon = null
  } else if (expired) {
    // The state is still Open here, and an open card has no glyph, so the lapsed clock has to be
    // shown explicitly.
    word = CardWord.Expired
    icon = StateGlyph.Clock
  } else if (state == Card.State.Answered) {
    // An answered card shows its answer instead of a state.
    word = null
    icon = null
  } else {
    word = stateWord
    icon = stateGlyph
  }
  return CardLook(
    showsBlocks = !folds,
    controls = controls,
    record = if (state == Card.State.Answered && intent == null) answeredLabel else null,
    stateWord = word,
    stateGlyph = icon,
    reason = if (!liveState && state != Card.State.Answered) reason else null,
    // Buttons that open something stay as links once the card offers no controls.
    links = if (controls != CardLook.Controls.None && !folds) emptyList() else opensButtons,
    working = taken && !answering && (state == Card.State.Answered || state == Card.State.Open),
  )
}

// What was chosen, for the card that now shows it: a decision, the tapped
// button, the list row's action, or the picked options.
val Card.answeredLabel: CardLabel?
  get() {
    val a = answer ?: return null
    // Decision answers carry an outcome, not an action: the label is the outcome.
    a.decision?.let {
      // Any decision other than "deny", including an unrecognised one, reads as Allowed.
      return CardLabel.Word(if (it == "deny") CardWord.NotAllowed else CardWord.Allowed)
    }
    blocks.forEach { block ->
      when (block) {
        is Card.Block.Buttons ->
          if (a.item == null) {
            // A button only matches an answer with no list row. The first matching button in block
            // order wins.
            block.buttons.firstOrNull { it.id == a.action }?.let { return CardLabel.Words(it.label) }
          }
        is Card.Block.ListBlock -> {
          val item = block.items.firstOrNull { it.rowId == a.item } ?: return@forEach
          item.action
            ?.takeIf { it.id == a.action }
            ?.let { return CardLabel.Words("${it.label} \u00b7 ${item.title}") }
        }
        is Card.Block.ChooseBlock ->
          if (a.action == block.choose.id) {
            // An empty pick falls through to the later blocks instead of ending the search.
            val picked = picked(block.choose, a.values)
            if (picked.isNotEmpty()) return CardLabel.Words(picked.joinToString(", "))
          }
        else -> {}
      }
    }
    return null
  }

// The words an answering button says, when they differ from its label. Null
// for a list answer, or when the button says nothing.
val Card.answeredWords: String?
  get() {
    val a = answer ?: return null
    if (a.item != null) return null
    blocks.forEach { block ->
      if (block is Card.Block.Buttons) {
        // Only the first block holding a matching answering button decides. A button with no says
        // ends the search with null.
        val button = block.buttons.firstOrNull { it.id == a.action && it.answers } ?: return@forEach
        val words = button.says?.trim() ?: return null
        // A says that equals the label once case and accents are dropped, e.g. "Café" against
        // "cafe", adds nothing and gives null.
        if (words.isEmpty() || sameWords(words, button.label.trim())) return null
        return words
      }
    }
    return null
  }

// The filled fields and picked options of an answer, one row each.
val Card.answeredValues: List<AnsweredValue>
  get() {
    val a = answer ?: return emptyList()
    val out = mutableListOf<AnsweredValue>()
    blocks.forEach { block ->
      when (block) {
        is Card.Block.InputBlock -> {
          val raw = a.values[block.input.id] ?: return@forEach
          val value =
            when (raw) {
              is String ->
                if (raw.isEmpty()) return@forEach else AnsweredValue.Value.Words(raw)
              is Boolean -> AnsweredValue.Value.Toggle(raw)
              is Number -> AnsweredValue.Value.Words(Card.numberText(raw.toDouble()))
              else -> return@forEach
            }
          out.add(AnsweredValue(label = block.input.label, value = value))
        }
        is Card.Block.ChooseBlock -> {
          // A choose that was answered shows through the inline label instead.
          if (a.action == block.choose.id) return@forEach
          val picked = picked(block.choose, a.values)
          if (picked.isNotEmpty()) {
            out.add(
              AnsweredValue(
                label = block.choose.question,
                value = AnsweredValue.Value.Words(picked.joinToString(", ")),
              )
            )
          }
        }
        else -> {}
      }
    }
    return out
  }

// What a choose held when it was answered, as its option labels.
private fun picked(choose: Card.Choose, values: Map<String, Any?>): List<String> {
  // Anything other than a list of strings is ignored. Labels come out in option order, not in the
  // order they were picked.
  val ids = (values[choose.id] as? List<*>)?.filterIsInstance<String>().orEmpty()
  return choose.options.filter { ids.contains(it.id) }.map { it.label }
}

// The sender's name, unless the card has an intent, the name is blank, or it
// repeats the title.
val Card.senderLine: String?
  get() {
    if (intent != null) return null
    val sender = from.name?.trim().orEmpty()
    if (sender.isEmpty()) return null
    if (sameWords(sender, title.trim())) return null
    return sender
  }

// Non-answering buttons first, then answering ones, with the primary answering
// buttons last. Declared order is kept within each group.
fun Card.Companion.drawOrder(buttons: List<Card.Button>): List<Card.Button> =
  buttons.filter { !it.answers } + buttons.filter { it.answers && !it.isPrimary } + buttons.filter { it.answers && it.isPrimary }

// Whole values print without the float noise.
fun Card.Companion.numberText(n: Double): String =
  if (n == kotlin.math.round(n) && kotlin.math.abs(n) < 1e15) n.toLong().toString() else n.toString()

// The same words, ignoring case and accents.
fun sameWords(a: String, b: String): Boolean = a.folded() == b.folded()

/**
 * Answered and Open are left out, so an answered card keeps its blocks.
 */
private val FOLDING: Set<Card.State> =
  setOf(Card.State.Retracted, Card.State.Expired, Card.State.ResolvedElsewhere)

private val MARKS = Regex("\\p{Mn}+")

/**
 * NFD splits an accented letter into its base letter and combining marks. Dropping the marks turns
 * "Élan" into "elan".
 */
private fun String.folded(): String =
  Normalizer.normalize(this, Normalizer.Form.NFD).replace(MARKS, "").lowercase()

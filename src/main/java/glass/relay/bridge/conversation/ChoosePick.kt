package glass.relay.bridge.conversation

/**
 * The mark beside an option: a box when several may be held, a radio otherwise,
 * each filled when picked.
 */
fun Card.Choose.mark(picked: Boolean): OptionMark =
    when {
        // This must come before the bare multiple check, or a picked box would show unfilled.
        multiple && picked -> OptionMark.BoxOn
        multiple -> OptionMark.Box
        picked -> OptionMark.RadioOn
        else -> OptionMark.Radio
    }

/**
 * The options held after a tap on [option]. A single choice hands back that option
 * alone; a multiple one adds it to or drops it from [held]. Null when nothing is left
 * held.
 */
fun Card.Choose.pick(option: String, held: List<String>): List<String>? {
    // A single choice ignores held, so tapping the held option keeps it.
    if (!multiple) return listOf(option)
    val next = if (option in held) held - option else held + option
    // Removing the last held option gives null rather than an empty list.
    return next.takeIf { it.isNotEmpty() }
}

/** What a tap on a choice reports back: the card's id mapped to the option. */
fun Card.Choose.press(option: String): CardPress =
    CardPress(id, values = mapOf(id to listOf(option)))

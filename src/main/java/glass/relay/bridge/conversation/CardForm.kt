/*
 * Holds a card's unsent input values without changing them, and every setter returns a new form.
 * Number inputs keep their raw typed text in a separate map, so partly typed entries survive.
 * values merges that map back in, converting any text that parses as a number. press and canPress
 * build a CardPress from those values for Card.check.
 */
package glass.relay.bridge.conversation

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * One card's unsent edits.
 */
class CardForm private constructor(
    private val held: Map<String, Any>,
    private val typed: Map<String, String>,
) {
    /**
     * Reads only held values, so a number input's typed text is reached through the Card.Input
     * overload.
     */
    fun text(id: String): String = held[id] as? String ?: ""
    fun text(input: Card.Input): String =
        if (input.type == "number") typed[input.id] ?: "" else held[input.id] as? String ?: ""
    fun toggle(id: String): Boolean = held[id] as? Boolean ?: false

    fun picked(id: String): List<String> = (held[id] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

    fun set(input: Card.Input, text: String): CardForm =
        if (input.type == "number")
            /**
             * Setting a number input removes any held value under that id, so values sees one
             * source, and empty text clears the typed entry.
             */
            CardForm(held - input.id, if (text.isEmpty()) typed - input.id else typed + (input.id to text))
        else CardForm(if (text.isEmpty()) held - input.id else held + (input.id to text), typed)
    fun set(id: String, toggle: Boolean): CardForm = CardForm(held + (id to toggle), typed)
    /**
     * Only held text that Card.isDate accepts reaches LocalDate.parse; anything else gives null.
     */
    fun date(input: Card.Input): LocalDate? = (held[input.id] as? String)?.takeIf { Card.isDate(it) }?.let(LocalDate::parse)
    fun set(input: Card.Input, day: LocalDate): CardForm = CardForm(held + (input.id to day.toString()), typed)
    fun set(input: Card.Input, at: Instant, zone: ZoneId): CardForm = set(input, at.atZone(zone).toLocalDate())
    /**
     * When choose.pick returns null the selection is removed instead of stored.
     */
    fun pick(option: String, choose: Card.Choose): CardForm =
        CardForm(choose.pick(option, picked(choose.id))?.let { held + (choose.id to it) } ?: held - choose.id, typed)

    /**
     * A press of button carrying the current values, whether or not Card.check likes it.
     */
    fun press(button: String): CardPress = CardPress(button, values = values)

    /**
     * Whether Card.check accepts a press of button.
     */
    fun canPress(button: String, card: Card, now: Long): Boolean =
        card.check(card.answer(press(button)), now) == null

    val values: Map<String, Any>
        get() {
            val map = LinkedHashMap<String, Any>(held)
            for ((id, raw) in typed) {
                // Typed entries overwrite held ones: "1,5" becomes 1.5, while "abc" stays as the
                // text "abc".
                map[id] = number(raw) ?: raw
            }
            return map
        }

    override fun equals(other: Any?): Boolean =
        other is CardForm && other.held == held && other.typed == typed
    override fun hashCode(): Int = held.hashCode() * 31 + typed.hashCode()

    companion object {
        /** The form a card starts with: number inputs as text, the rest as held values. */
        operator fun invoke(card: Card): CardForm {
            val held = LinkedHashMap<String, Any>()
            val typed = LinkedHashMap<String, String>()
            for (block in card.blocks) {
                val input = (block as? Card.Block.InputBlock)?.input ?: continue
                val value = input.value ?: continue
                // A numeric starting value becomes editable text, while any other value, even one
                // for a number input, is held as it is.
                if (input.type == "number" && value is Number)
                    typed[input.id] = Card.numberText(value.toDouble())
                else held[input.id] = value
            }
            return CardForm(held, typed)
        }

        /** A press of a row's action. */
        fun press(row: String, action: String): CardPress = CardPress(action, row)

        /**
         * Committed number text to a reply value. A comma is accepted as
         * decimal separator.
         */
        fun number(text: String): Double? {
            val s = text.trim(' ', '\t').replace(',', '.')
            // Only spaces and tabs are trimmed, so text with other whitespace at either end is
            // refused, and a trailing type suffix such as in "1f" is refused too.
            if (s.isEmpty() || s != s.trim() || s.last() in "dDfF") return null
            val value = s.toDoubleOrNull() ?: return null
            // Text such as "NaN" or "Infinity" parses, so it is rejected here.
            if (value.isNaN() || value.isInfinite()) return null
            return value
        }
    }
}

package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

/** One line on the list, with its name, quantity, unit and aisle. */
data class FitnessGroceryItem(
    val name: String,
    /** `null` when the plan gave no quantity: "a handful of spinach" has none to give. */
    val quantity: Double?,
    val unit: String?,
    val section: GroceryAisle,
    val checked: Boolean,
) {
    /** `null` when there's nothing to show: no quantity, or one that isn't above zero. */
    fun amount(locale: Locale = Locale.getDefault()): String? {
        val q = quantity ?: return null
        // Written as !(q > 0) so NaN is refused too; q <= 0 would let it through.
        if (!(q > 0)) return null
        // Up to two decimals, none when whole: 2.0 shows "2", 0.333 shows "0.33"; the locale picks
        // the separator.
        val number = NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }.format(q)
        // "Each" counts the thing itself – "2 each spinach" would be a duplicate, not information
        val unit = unit?.takeIf { it.isNotEmpty() && it.lowercase(Locale.ROOT) != "each" } ?: return number
        return "$number $unit"
    }

    /** One line: "spinach, 2 bunches", or just "spinach" when there's no amount to tell. */
    fun line(locale: Locale = Locale.getDefault()): String {
        val amount = amount(locale) ?: return name
        return "$name, $amount"
    }

    companion object {
        /**
         * A section that isn't a string reaches GroceryAisle.of as null.
         */
        fun read(o: JSONObject) = FitnessGroceryItem(
            name = PeopleJson.str(o, "name"),
            quantity = FJ.doubleOpt(o, "quantity"),
            unit = PeopleJson.strOpt(o, "unit"),
            section = GroceryAisle.of(o.opt("section") as? String),
            // A missing flag means unticked
            checked = PeopleJson.bool(o, "checked", false),
        )
    }
}

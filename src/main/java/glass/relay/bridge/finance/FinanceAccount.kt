/*
 * Models an account for the panel: the title falls back from name to institution to a generic
 * word, and the subtitle adds only what the title leaves out.
 */
package glass.relay.bridge.finance

import java.util.Locale

/** An account as the panel draws it. */
data class FinanceAccount(
    val id: String,
    val institution: String? = null,
    val name: String? = null,
    val mask: String? = null,
) {
    /** The name, else the institution, else a generic label. */
    fun title(locale: Locale = Locale.getDefault()): String =
        name ?: institution ?: if (french(locale)) "Compte" else "Account"

    /** What the visible title leaves out. */
    fun subtitle(locale: Locale = Locale.getDefault()): String? {
        val shown = title(locale)
        val parts = buildList {
            // With no name the institution is the title, so it is skipped here rather than shown
            // twice.
            if (institution != null && institution != shown) add(institution)
            if (mask != null) add("\u2022\u2022\u2022\u2022 $mask")
        }
        return if (parts.isEmpty()) null else parts.joinToString(" \u00b7 ")
    }

    companion object {
        fun decode(value: Any?): FinanceAccount? {
            val o = FinanceFields.of(value) ?: return null
            // A missing id makes decode return null, not an account without one.
            return FinanceAccount(
                id = o.string("id") ?: return null,
                institution = o.string("institution"),
                name = o.string("name"),
                mask = o.string("mask"),
            )
        }
    }
}

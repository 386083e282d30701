package glass.relay.bridge.finance

import glass.relay.bridge.accounts.ConnectorMark
import org.json.JSONObject

/**
 * Marks keyed by normalised merchant name instead of account id, reusing the
 * connector's {@link glass.relay.bridge.accounts.ConnectorMark} type.
 *
 * They are read from the {@code marks} object of a snapshot, or from
 * {@code merchant_marks} when {@code marks} is absent.
 */
internal object FinanceMark {

    /** Normalise a merchant label to the key the marks are stored under. */
    fun key(merchant: String): String = merchant.trim().lowercase()

    /** Every mark keyed by merchant; empty when neither marks object is present. */
    fun decode(o: JSONObject): Map<String, ConnectorMark> {
        // "marks" wins whenever it is an object; "merchant_marks" is used only otherwise.
        val marks = (o.opt("marks") as? JSONObject) ?: (o.opt("merchant_marks") as? JSONObject) ?: return emptyMap()
        return buildMap {
            val it = marks.keys()
            while (it.hasNext()) {
                val merchant = it.next()
                // Entries that are not objects or do not decode are skipped, and labels with the
                // same normalised key overwrite each other.
                ConnectorMark.decode(marks.opt(merchant) as? JSONObject)?.let { mark -> put(key(merchant), mark) }
            }
        }
    }
}

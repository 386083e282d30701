package glass.relay.bridge.finance

import org.json.JSONArray
import org.json.JSONObject

/** The bridge's answer for an action list — `{queue, ledger}`. */
data class FinanceActions(
    val all: List<FinanceAction>,
) {
    /** Actions still open. */
    val open: List<FinanceAction>
        get() = all.filter { it.displayState == FinanceActionState.Open }

    /** Everything that has already moved. */
    val ledger: List<FinanceAction>
        get() = all.filter { it.displayState != FinanceActionState.Open }

    companion object {
        fun decode(value: Any?): FinanceActions? {
            // A bare array has no ledger half, and wrapping it under one key lets the same list
            // decoding run.
            if (value is JSONArray) {
                val c = FinanceFields(JSONObject().put("a", value))
                val open = c.list(arrayOf("a"), FinanceAction.Companion::decode)
                return FinanceActions(open)
            }
            // Anything else that can't be read as fields gives null.
            val c = FinanceFields.of(value) ?: return null

            val open = c.list(arrayOf("queue", "open", "items", "actions"), FinanceAction.Companion::decode)
            val openIds = open.map { it.id }.toSet()
            // A record that also appears in the queue is the same fact; the
            // queue is the truth.
            val done = c.list(arrayOf("ledger", "done", "history"), FinanceAction.Companion::decode)
                .filter { it.id !in openIds }
            // Queue entries come first, and open and ledger re-split them by displayState rather
            // than by source list.
            return FinanceActions(open + done)
        }
    }
}

/*
 * Holds optional filters for a transaction listing and turns them into JSON arguments, leaving out
 * missing or blank fields; searching replaces the search text with its normalised form and keeps
 * the other filters.
 */
package glass.relay.bridge.finance

import org.json.JSONObject

data class FinanceTransactionQuery(
    val month: String? = null,
    val category: String? = null,
    val account: String? = null,
    val query: String? = null,
    val before: String? = null,
) {
    val args: JSONObject
        get() = JSONObject().also { object_ ->
            listOf(
                "month" to month,
                "category" to category,
                "account" to account,
                "query" to query,
                "before" to before,
            ).forEach { (key, value) ->
                value?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { object_.put(key, it) }
            }
        }

    fun searching(typed: String): FinanceTransactionQuery {
        return copy(query = FinanceSearch.normalised(typed))
    }

    /**
     * A query of only spaces is not a search, which matches args leaving such a query out.
     */
    val isSearch: Boolean get() = !query?.trim().isNullOrEmpty()
}

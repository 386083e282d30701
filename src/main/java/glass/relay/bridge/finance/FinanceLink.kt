package glass.relay.bridge.finance

import org.json.JSONArray
import org.json.JSONObject

/** Builders for the bank link commands; blank optional values are left out of the request. */

/** The trimmed text, or null when it is null or blank. */
internal fun String?.linkTrimmed(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/** Start a connection; a non-blank item id is sent as `item`. */
fun FinanceWire.linkStart(item: String? = null): FinanceCommand = FinanceCommand(
    FinanceVerb.LinkStart,
    item.linkTrimmed()?.let { JSONObject().put("item", it) } ?: JSONObject(),
)

/** A link start for adding accounts to a linked item. Null when the item id is blank. */
fun FinanceWire.addAccountsStart(item: String): FinanceCommand? {
    val itemId = item.linkTrimmed() ?: return null
    return FinanceCommand(
        FinanceVerb.LinkStart,
        JSONObject().put("item", itemId).put("add_accounts", true),
    )
}

/**
 * Complete a link. Null when the public token is blank. The item, the institution and each account
 * are only sent when their ids are not blank; the account list is only sent when not empty.
 */
fun FinanceWire.linkFinish(
    publicToken: String,
    institution: FinanceLinkedInstitution?,
    accounts: List<FinanceLinkedAccount>,
    item: String? = null,
): FinanceCommand? {
    // The token is sent trimmed. The item id is also trimmed, and left out when blank.
    val token = publicToken.linkTrimmed() ?: return null
    val args = JSONObject().put("public_token", token)
    item.linkTrimmed()?.let { args.put("item", it) }
    // The institution id is checked trimmed but sent as given, together with the name.
    if (institution != null && institution.id.linkTrimmed() != null) {
        args.put("institution", JSONObject().put("id", institution.id).put("name", institution.name))
    }
    val accountArray = JSONArray()
    // Accounts with a blank id are skipped. Their id and name go as given, and the mask is trimmed
    // and left out when blank.
    accounts.forEach { account ->
        if (account.id.linkTrimmed() == null) return@forEach // skip accounts without an id
        accountArray.put(JSONObject().put("id", account.id).put("name", account.name).apply {
            account.mask.linkTrimmed()?.let { put("mask", it) }
        })
    }
    // An empty array is never sent, so a list of only id-less accounts looks the same as no
    // accounts.
    if (accountArray.length() > 0) args.put("accounts", accountArray)
    return FinanceCommand(FinanceVerb.LinkFinish, args)
}

/** One sync request. */
fun FinanceWire.sync(): FinanceCommand = FinanceCommand(FinanceVerb.Sync)

/**
 * The finish after the link flow: with a non-blank [updating] item id, an update finish without
 * institution or accounts; otherwise a fresh finish. Null when the public token is blank.
 */
fun FinanceWire.afterLink(
    publicToken: String,
    institution: FinanceLinkedInstitution?,
    accounts: List<FinanceLinkedAccount>,
    updating: String?,
): FinanceCommand? {
    // An update finish carries only the token and item, dropping any institution or accounts
    // passed in. A blank updating id gives a fresh finish.
    val update = updating.linkTrimmed()
    return if (update != null) {
        linkFinish(publicToken, institution = null, accounts = emptyList(), item = update)
    } else {
        linkFinish(publicToken, institution, accounts)
    }
}

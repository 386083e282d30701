package glass.relay.bridge.accounts

import glass.relay.bridge.computers.MachineJoinRow
import glass.relay.bridge.conversation.SecretText
import glass.relay.bridge.link.RelayEnvelope

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * State folded from the bridge's `connector.list` replies.
 */
data class ConnectorDirectory(
    val connected: List<ConnectorRow> = emptyList(),
    val proposals: List<ConnectorProposalRow> = emptyList(),
    private val catalogRows: List<ConnectorCatalogRow> = emptyList(),
    private val pendingRows: List<ConnectorSignInRow> = emptyList(),
    private val machineRows: List<MachineJoinRow> = emptyList(),
    val codingAccounts: List<CodingAccountRow> = emptyList(),
    /** True once a catalog reply has been folded in. */
    val hasBrowsed: Boolean = false,
    /** The catalog note sent by the box, or blank when there is none. */
    val catalogNote: String = "",
    val catalogTotal: Int = 0,
    /** What the held rows were searched for. */
    private val catalogQuery: String = "",
    /** The offset the box was last asked for, so the same page is not asked for twice. */
    private val pageAsked: Int? = null,
    private val catalogPaged: Boolean = false,
    private val appRows: List<ConnectedApp> = emptyList(),
    private val siteRows: List<SavedSite> = emptyList(),
    val hasHeardFromTheBox: Boolean = false,
    val marks: Map<String, ConnectorMark> = emptyMap(),
) {
    /** The mark held for this connector's kind, if any. */
    fun mark(id: ConnectorID): ConnectorMark? = marks[id.kind]

    val catalog: List<ConnectorCatalogRow> get() = catalogRows
    val signIns: List<ConnectorSignInRow> get() = pendingRows.sortedBy { it.id.key }
    /**
     * Machines with no expiry sort last.
     */
    val machines: List<MachineJoinRow> get() = machineRows.sortedBy { it.expiresAtMs ?: Long.MAX_VALUE }
    val apps: List<ConnectedApp>
        get() = appRows.filter { it.isListed }
            .sortedWith(compareBy<ConnectedApp>({ it.title.lowercase() }, { it.toolkit }))
    val sites: List<SavedSite>
        get() = siteRows.sortedWith(compareBy<SavedSite>({ it.title.lowercase() }, { it.id.kind }))

    /** Account-connectors only. */
    val groups: List<ConnectorKindGroup> get() = group(connected.filter { it.isAccount })

    val browsable: List<ConnectorCatalogRow>
        get() = Companion.browsable(catalogRows, connected.filter { it.isAccount }, appRows, siteRows)

    val hasConnected: Boolean
        get() = groups.isNotEmpty() || apps.isNotEmpty() || sites.isNotEmpty()

    /** True when the box reports more catalog rows than are held. */
    val needsNextPage: Boolean
        get() = hasBrowsed && catalogPaged && heldInTheBoxsCount < catalogTotal

    /** How many catalog rows are held. */
    private val heldInTheBoxsCount: Int
        get() = catalogRows.size

    /** The next page to ask for and the directory that will be waiting for it, or null when there
     *  is nothing more or that page was already asked for. */
    fun nextPage(): Pair<JSONObject, ConnectorDirectory>? {
        // The offset sent is the count of all held catalog rows, not only those still on offer.
        val have = heldInTheBoxsCount
        if (!hasBrowsed || !catalogPaged || have >= catalogTotal) return null
        // Stops a second request for the same offset while one is pending. Any folded
        // `connector.list` reply sets `pageAsked` back to null, which allows the request again.
        if (pageAsked == have) return null
        // The caller sends the command and keeps the returned directory. Dropping that copy loses
        // the guard above.
        return browse(catalogQuery, have) to copy(pageAsked = have)
    }

    /** Fold a directory frame in. Any other frame leaves the directory as it is. */
    fun apply(envelope: RelayEnvelope): ConnectorDirectory {
        if (envelope.type != "connector.list") return this
        // A frame with no payload object clears the lists, as an empty reply would.
        val data = envelope.payloadObject() ?: JSONObject()
        val rows = data.optJSONArray("catalog")
            ?: if (data.opt("catalog_query") is String) JSONArray() else null
        // A missing or negative offset counts as zero, a fresh browse.
        val offset = (data.long("catalog_offset") ?: 0L).toInt().coerceAtLeast(0)
        val query = data.str("catalog_query").orEmpty()

        // A missing list key yields an empty list, so that list is cleared. Only `accounts` keeps
        // its held value.
        val fresh = copy(
            connected = data.rows("connected", ConnectorRow::decode),
            proposals = data.rows("proposed", ConnectorProposalRow::decode)
                .filterNot { it.id.isTile },
            pendingRows = data.rows("pending", ConnectorSignInRow::decode),
            machineRows = data.rows("machines", MachineJoinRow::decode),
            codingAccounts = if (data.optJSONArray("accounts") != null) {
                data.rows("accounts", CodingAccountRow::decode)
            } else {
                codingAccounts // no "accounts" key: keep what is held
            },
            appRows = data.rows("apps", ConnectedApp::decode),
            siteRows = data.rows("sites", SavedSite::decode),
            hasHeardFromTheBox = true,
            marks = marks + LinkedHashMap<String, ConnectorMark>().also { merged ->
                data.optJSONObject("marks")?.let { raw ->
                    raw.keys().asSequence().forEach { kind ->
                        ConnectorMark.decode(raw.optJSONObject(kind))?.let { merged[kind] = it }
                    }
                }
            },
        )
        // No catalog in the reply leaves every catalog field as held. The lists above are still
        // replaced.
        if (rows == null) return fresh

        // A page is only good for the search it was asked for. Offset zero is a fresh browse and
        // throws the old rows away.
        if (offset == 0 || query == catalogQuery) {
            val decoded = (0 until rows.length()).mapNotNull { index ->
                ConnectorCatalogRow.decode(rows.optJSONObject(index))
            }
            val merged = merge(catalogRows, decoded, offset)
            val total = data.long("catalog_total")
            return fresh.copy(
                catalogRows = merged,
                hasBrowsed = true,
                catalogNote = data.str("catalog_note").orEmpty(),
                catalogTotal = total?.toInt()?.coerceAtLeast(0) ?: merged.size,
                catalogQuery = query,
                pageAsked = null,
                catalogPaged = total != null,
            )
        }
        // A later page for a different search is dropped, but the pending request is still cleared
        // so paging can ask again.
        return fresh.copy(pageAsked = null)
    }

    /**
     * Entries that are not objects or fail to decode are dropped, not fatal.
     */
    private fun <T : Any> JSONObject.rows(key: String, decode: (JSONObject?) -> T?): List<T> {
        val array = optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index -> decode(array.optJSONObject(index)) }
    }

    companion object {
        /**
         * Rows grouped by kind, each group ordered by account, and the groups ordered by title,
         * then id.
         */
        fun group(rows: List<ConnectorRow>): List<ConnectorKindGroup> {
            val byKind = LinkedHashMap<String, MutableList<ConnectorRow>>()
            rows.forEach { row -> byKind.getOrPut(row.id.kind) { mutableListOf() }.add(row) }
            return byKind.map { (kind, members) ->
                val sorted = members.sortedBy { it.id.account }
                // Every group has at least one member, so `first()` cannot throw. The title comes
                // from the lowest account.
                ConnectorKindGroup(kind, sorted.first().title, sorted)
            }.sortedWith(compareBy<ConnectorKindGroup>({ it.title.lowercase() }, { it.id }))
        }

        /**
         * What the catalog offers that is not already reached some other way: a connector grant
         * by its kind, an app holding the sign-in by its toolkit, and a saved site by its kind.
         */
        fun browsable(
            catalog: List<ConnectorCatalogRow>,
            grants: List<ConnectorRow>,
            apps: List<ConnectedApp>,
            sites: List<SavedSite>,
        ): List<ConnectorCatalogRow> {
            val reached = buildSet {
                grants.forEach { add(it.id.kind) }
                // An app that does not hold the sign-in leaves its toolkit on offer.
                apps.filter { it.holdsTheSignIn }.forEach { add(it.toolkit) }
                sites.forEach { add(it.id.kind) }
            }
            return catalog.filter { it.id.kind !in reached }
        }

        /**
         * Lays a page over what is held: a later page keeps the held rows, offset zero starts
         * over, and a row whose key is already held is skipped.
         */
        fun merge(
            held: List<ConnectorCatalogRow>,
            page: List<ConnectorCatalogRow>,
            offset: Int,
        ): List<ConnectorCatalogRow> {
            // Held [a, b] with page [b, c] at offset 2 gives [a, b, c]. At offset 0 it gives [b,
            // c].
            val rows = if (offset > 0) held.toMutableList<ConnectorCatalogRow>() else mutableListOf()
            val seen = rows.map { it.id.key }.toHashSet()
            // `add` returns false for a key already seen, so this also drops duplicates within the
            // page.
            page.forEach { row -> if (seen.add(row.id.key)) rows.add(row) }
            return rows
        }
        // --- Command builders -----------------------------------------------

        fun list(): JSONObject = JSONObject().put("command", ConnectorVerb.List.wire)

        /** One slice of the catalog. A blank query and a zero offset are left out. */
        fun browse(query: String, offset: Int = 0): JSONObject {
            val command = JSONObject().put("command", ConnectorVerb.Browse.wire)
            // The query is trimmed before it is sent.
            query.trim().ifEmpty { null }?.let { command.put("query", it) }
            if (offset > 0) command.put("offset", offset)
            return command
        }

        /** Connect or disconnect one Apps toolkit on its own, without touching any other. */
        fun app(verb: ConnectorVerb, toolkit: String): JSONObject? {
            if (verb != ConnectorVerb.AppConnect && verb != ConnectorVerb.AppDisconnect) return null
            // Toolkit names are sent trimmed and lower-cased. A blank one sends nothing.
            val kit = toolkit.trim().lowercase()
            if (kit.isEmpty()) return null
            return JSONObject().put("command", verb.wire).put("connector", kit)
        }

        /** Drop one saved site by its key. */
        fun siteRemove(site: SavedSite): JSONObject =
            JSONObject().put("command", ConnectorVerb.SiteRemove.wire).put("connector", site.id.key)

        /**
         * Save one website account. The values travel in their own object, under `username` and
         * `password`. Null when the sign-in cannot be saved.
         */
        @Throws(JSONException::class)
        fun siteAdd(signIn: WebsiteSignIn): JSONObject? {
            // The username is trimmed but the password is sent exactly as typed.
            if (!signIn.canSave) return null
            return JSONObject()
                .put("command", ConnectorVerb.SiteAdd.wire)
                .put("site", signIn.site.trim())
                .put("values", JSONObject()
                    .put("username", signIn.username.trim())
                    .put("password", signIn.password))
        }

        /**
         * Save a site account from a [SecretText], which is cleared afterwards whatever the
         * outcome.
         */
        fun siteAdd(site: String, username: String, password: SecretText): JSONObject? {
            try {
                // The `finally` clears the secret on every path, including the early null and a
                // thrown `JSONException`.
                if (WebsiteSignIn.host(site) == null || username.isBlank() || password.isEmpty) return null
                return JSONObject()
                    .put("command", ConnectorVerb.SiteAdd.wire)
                    .put("site", site.trim())
                    .put("values", JSONObject()
                        .put("username", username.trim())
                        .put("password", password.reveal()))
            } finally {
                password.clear()
            }
        }

        /**
         * Pass a coding-account sign-in code on to the bridge. The code is cleared afterwards
         * whatever the outcome.
         */
        fun accountCode(vendor: String, code: SecretText): JSONObject? {
            try {
                // A blank code returns null and is still cleared.
                if (code.isBlank) return null
                return account(ConnectorVerb.AccountCode, vendor, code.reveal())
            } finally {
                code.clear()
            }
        }

        /**
         * A coding-account command. `connector` is the vendor; `code` and `account` (the plan)
         * are left out when blank.
         */
        fun account(verb: ConnectorVerb, vendor: String, code: String = "", plan: String = ""): JSONObject {
            val command = JSONObject().put("command", verb.wire).put("connector", vendor)
            code.trim().ifEmpty { null }?.let { command.put("code", it) }
            // Unlike `code`, the plan is neither trimmed nor checked for blank, only for empty.
            if (plan.isNotEmpty()) command.put("account", plan)
            return command
        }

        fun command(
            verb: ConnectorVerb,
            id: ConnectorID,
            reason: String? = null,
            account: String? = null,
        ): JSONObject {
            val command = JSONObject().put("command", verb.wire).put("connector", id.key)
            // Null and empty reason or account are both left out of the command.
            if (!reason.isNullOrEmpty()) command.put("reason", reason)
            if (!account.isNullOrEmpty()) command.put("account", account)
            // a connect names the platform asking
            if (verb == ConnectorVerb.Connect) command.put("platform", "android")
            return command
        }
    }
}

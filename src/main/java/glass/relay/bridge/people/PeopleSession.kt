package glass.relay.bridge.people

import glass.relay.bridge.attach.ChunkSource
import glass.relay.bridge.attach.LinkUpload
import glass.relay.bridge.attach.UploadException
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

import org.json.JSONObject

/**
 * The phone's People surface on the relayd link.
 *
 * Threading: work is handed to [post]; frames arriving on the link's thread
 * are posted back to it before they touch the state.
 */
class PeopleSession(
    private val link: RelaydLink,
    private val post: ((() -> Unit) -> Unit),
    private val log: (String) -> Unit = {},
    private val later: ((Long, () -> Unit) -> Unit) = { _, _ -> },
    private val request: (suspend (String, JSONObject, Long) -> JSONObject?)? = null,
) : RelaydLink.Listener {

    data class State(
        val link: RelaydLink.State = RelaydLink.State.Idle,
        val list: PeopleList? = null,
        // The last answered search, kept beside the whole book.
        val results: PeopleResults? = null,
        // The query in flight.
        val searching: String? = null,
        val pages: Map<String, PersonTimeline> = emptyMap(),
        val calls: CallLog? = null,
        val imports: Map<String, ImportState> = emptyMap(),
        // The call screening note, or null before it has been read; an
        // absent or unreadable answer reads as "".
        val screenNote: String? = null,
        val crm: CrmState? = null,
        // Each person's deal, by the same key as [pages].
        val crmPages: Map<String, PersonCrm> = emptyMap(),
        // Whole drafts by id, as answered by crm.draft.state.
        val drafts: Map<String, Draft> = emptyMap(),
        // Drafts with a put in flight.
        val editing: Set<String> = emptySet(),
        // Drafts with an approve in flight.
        val approving: Set<String> = emptySet(),
        // Drafts whose approve got no answer in time.
        val unanswered: Set<String> = emptySet(),
        val crmSettings: CrmSettings? = null,
        val ig: IGState? = null,
        val igLink: IGConnectLink? = null,
        val threads: Map<String, IGThread> = emptyMap(),
    ) {
        /**
         * This person's drafts: the deal's, replaced by whole ones where known,
         * then whole ones the deal lacks; only those shown.
         */
        fun draftsFor(person: String): List<Draft> {
            // Deal drafts come first, each swapped for its whole copy in drafts when one is held.
            // Whole drafts for this person that the deal does not list follow. Hidden drafts are
            // dropped only after the merge, so a whole copy can hide a deal draft.
            val known = crmPages[person]?.drafts.orEmpty()
                .map { drafts[it.id] ?: it }
            val fresh = drafts.values.filter { it.personId == person && known.none { k -> k.id == it.id } }
            return (known + fresh).filter { it.isShown }
        }
    }

    // state is also read outside post, for example by draftApprove and by callers of the getter.
    // Writes stay on the worker.
    @Volatile
    var state: State = State()
        private set

    var onChange: ((State) -> Unit)? = null

    // Whether this session asked for anything yet; only then does a reconnect
    // ask again.
    private var opened = false

    private var listening = false

    // The cursor of the page asked for, cleared when a page arrives.
    private var askedAfter: String? = null

    // The envelope that carries the outstanding search.
    private var searchEnvelope: String? = null

    fun attach() {
        // The listening flag keeps the session from being added twice. onState still runs every
        // time, so a screen attaching to an open link gets its state.
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // The link may already be open when the screen arrives.
        onState(link.currentState)
    }

    fun detach() {
        link.removeListener(this)
        listening = false
    }

    /**
     * The book's first page, and the calls. Marks the session opened, so a
     * reconnect asks for them again.
     */
    fun refresh() = post {
        // Once this is set, every reopen of the link repeats these two requests.
        opened = true
        askedAfter = null
        link.send("people.request", PeopleList.request())
        link.send("calls.request", CallLog.request())
    }

    /**
     * The next page, if there is one, asked for by the list's cursor.
     * Nothing to ask, or a page already asked after: nothing happens.
     */
    fun more() = post {
        val after = state.list?.cursor ?: return@post
        // Only one page is asked for at a time. askedAfter is cleared by refresh, by a reopen and
        // by the next people.state.
        if (askedAfter != null) return@post
        askedAfter = after
        link.send("people.request", PeopleList.request(after))
    }

    /** Searches the book; a query that makes no search clears it. */
    fun search(query: String) = post {
        val payload = PeopleResults.search(query)
        if (payload == null) {
            clear()
            return@post
        }
        searchEnvelope = link.send("people.search", payload)
        state = state.copy(
            results = null,
            searching = if (searchEnvelope == null) null else payload.getString("query"),
        )
        publish()
    }

    fun clearSearch() = post { clear() }

    private fun clear() {
        searchEnvelope = null
        state = state.copy(results = null, searching = null)
        publish()
    }

    /** One person's timeline. */
    fun open(person: String) = post {
        link.send("person.request", PersonTimeline.request(person))
    }

    fun put(change: PersonPut) = post { link.send("person.put", change.payload) }

    /** Fold [gone] into [keep]. */
    fun merge(keep: String, gone: String) = post {
        link.send("person.merge", PersonTimeline.merge(keep, gone))
    }

    fun confirm(interaction: String, yes: Boolean) = post {
        link.send("person.confirm", PersonTimeline.confirm(interaction, yes))
    }

    /** Marks a call seen. */
    fun seen(call: String) = post {
        link.send("call.seen", CallLog.seen(call))
    }

    /** Asks for the call settings; the answer sets [State.screenNote]. */
    fun askScreenNote() = post { link.send("calls.settings.request", JSONObject()) }

    /** Saves the note, shown at once before relayd answers. */
    fun putScreenNote(note: String) = post {
        // The note is shown at once. The next calls.settings.state overwrites it with relayd's
        // answer.
        state = state.copy(screenNote = note)
        publish()
        link.send("calls.settings.put", CallSettings.put(note))
    }

    /**
     * Place one call and wait for relayd's answer.
     *
     * [done] is called once, on the worker, with relayd's answer or a refusal:
     * at once if nothing could be sent, or with [NO_ANSWER] after
     * [PLACE_WAIT_MS] without an answer.
     */
    fun place(kind: CallPlace.Kind, to: String?, purpose: String, person: String?, done: (CallPlaced) -> Unit) = post {
        val payload = CallPlace.payload(kind, to, purpose, person)
        // A payload that cannot be built is refused the same way as a closed link.
        val envelope = if (payload == null) null else link.send("call.place", payload)
        if (envelope == null) {
            // The link was not open, or the payload could not be written.
            done(CallPlaced(re = "", ok = false))
            return@post
        }
        // Whichever comes first, the call.placed answer or the timer, removes the waiter. That is
        // why done runs once and the loser finds nothing.
        placeWaiters[envelope] = done
        later(PLACE_WAIT_MS) {
            placeWaiters.remove(envelope)
                ?.invoke(CallPlaced(re = envelope, ok = false, error = NO_ANSWER))
        }
    }

    /** Ask for the deals in view: by stage, temperature, list, or the waiting band. */
    fun crmRequest(stage: String? = null, temp: String? = null, listId: String? = null, waiting: Boolean? = null) = post {
        link.send("crm.request", CrmState.request(stage, temp, listId, waiting))
    }

    fun leadPut(change: LeadPut) = post { link.send("crm.lead.put", change.payload) }

    /** A confirm and a reject are one call. */
    fun leadConfirm(person: String, field: String, accept: Boolean) = post {
        link.send("crm.lead.confirm", LeadPut.confirm(person, field, accept))
    }

    /** Turns "do not contact" on or off for [person]. */
    fun dnc(person: String, on: Boolean) = post {
        link.send("crm.dnc.put", LeadPut.dnc(person, on))
    }

    /**
     * Binds a list to [id] with [put], then uploads the file under it.
     *
     * Returns the id.
     */
    suspend fun uploadList(put: (String) -> JSONObject?, fileName: String, data: ByteArray, id: String = ContactImport.importId()): String {
        val transport = request ?: throw UploadException("not_sent", "not connected")
        // The bind first, then the bytes.
        val bind = put(id) ?: throw IllegalArgumentException("no list")
        // The bind is awaited before any bytes are sent. A failure there means no import state is
        // added.
        transport("crm.list.put", bind, 30_000L)
            ?: throw UploadException("not_sent", "list not bound")
        val sha = LinkUpload.sha256Hex(data)
        // The import is shown as reading before the bytes go out. This runs on the worker while
        // the upload goes on here.
        post {
            state = state.copy(
                imports = state.imports + (id to ImportState(id, "csv", "reading")),
            )
            publish()
        }
        LinkUpload(PeopleWire.IMPORT_FRAMES, transport).send(
            id = id,
            body = ChunkSource.Bytes(data),
            declaring = CrmList.declaration(id, fileName, data.size, sha, 131072),
        )
        return id
    }

    /**
     * Uploads a file of the given [kind] under [id].
     *
     * Returns the id.
     */
    suspend fun upload(kind: ExportKind, fileName: String, data: ByteArray, id: String = ExportKind.importId()): String? {
        val transport = request ?: throw UploadException("not_sent", "not connected")
        val sha = LinkUpload.sha256Hex(data)
        post {
            // The entry is keyed by id, so a later people.import.state for the same id replaces
            // it.
            state = state.copy(
                imports = state.imports + (id to ImportState(id, kind.wire, "reading")),
            )
            publish()
        }
        LinkUpload(PeopleWire.IMPORT_FRAMES, transport).send(
            id = id,
            body = ChunkSource.Bytes(data),
            declaring = kind.declaration(id, fileName, data.size, sha, 131072),
        )
        return id
    }

    /** Puts a list by name. */
    fun listPut(name: String, id: String? = null) = post {
        link.send("crm.list.put", CrmList.put(id, name))
    }

    fun listRemove(id: String) = post {
        link.send("crm.list.remove", CrmList.remove(id))
    }

    /**
     * Ask for a [channel] message to [person]. The draft comes back as
     * `crm.draft.state`.
     */
    fun draftRequest(person: String, channel: String, intent: String? = null) = post {
        link.send("crm.draft.request", Draft.request(person, channel, intent))
    }

    /**
     * Correct a draft in place. It stays in [State.editing] until
     * `crm.draft.state` answers.
     */
    fun draftPut(id: String, subject: String?, body: String?) = post {
        state = state.copy(editing = state.editing + id)
        publish()
        link.send("crm.draft.put", Draft.put(id, subject, body))
    }

    /**
     * Approve the draft, after checking that [DraftApproval.canApprove] allows it.
     * Without an answer within [APPROVE_WAIT_MS] the draft moves to
     * [State.unanswered].
     *
     * Returns whether the approval was asked for.
     */
    fun draftApprove(id: String, subject: String, body: String, now: Long = System.currentTimeMillis()): Boolean {
        // A draft not yet answered whole is looked for among the deal pages' drafts.
        val draft = state.drafts[id] ?: state.crmPages.values.toList()
            .flatMap { it.drafts }.firstOrNull { it.id == id } ?: return false
        // canApprove is also given whether a put is still in flight for this draft.
        if (!DraftApproval.canApprove(draft, subject, body, state.editing.contains(id), now)) return false
        // The envelope is remembered so a refusal can be read back to this draft.
        post {
            // No envelope leaves the state untouched, but true has already been decided and is
            // still returned.
            val envelope = link.send("crm.draft.approve", Draft.approve(draft)) ?: return@post
            approvals[envelope] = id
            state = state.copy(
                approving = state.approving + id,
                unanswered = state.unanswered - id,
            )
            publish()
            later(APPROVE_WAIT_MS) {
                // An answer or refusal that arrived first has already cleared approving, so the
                // timer then does nothing.
                if (!state.approving.contains(id)) return@later
                state = state.copy(
                    approving = state.approving - id,
                    unanswered = state.unanswered + id,
                )
                publish()
            }
        }
        return true
    }

    /** Discard the draft; nothing is dropped locally until relayd answers. */
    fun draftDiscard(id: String) = post { link.send("crm.draft.discard", Draft.discard(id)) }

    fun settingsRequest() = post { link.send("crm.settings.request", JSONObject()) }

    fun settingsPut(payload: JSONObject) = post { link.send("crm.settings.put", payload) }

    // Instagram

    fun igRequest() = post { link.send("ig.request", IGConnection.request()) }

    fun igConnect() = post { link.send("ig.connect", IGConnection.connect()) }

    fun igDisconnect() = post { link.send("ig.disconnect", IGConnection.disconnect()) }

    /** The connect link was opened; it is forgotten at once. */
    fun igLinkOpened() = post { state = state.copy(igLink = null); publish() }

    /** One person's messages, older ones behind [before]. */
    fun thread(person: String, before: String? = null) = post {
        link.send("ig.thread.request", IGConnection.thread(person, before))
    }

    /** Send the batches to relayd in order, waiting for each answer. */
    suspend fun sendContacts(batches: List<JSONObject>) {
        val send = request ?: error("not connected")
        // Each batch is awaited before the next one, so relayd receives them in order.
        for (batch in batches) send("people.contacts.put", batch, 30_000L)
    }

    override fun onState(state: RelaydLink.State) {
        post {
            // A repeat of the current link state is ignored. reopened is read before the copy, so
            // it compares against the old state.
            if (state == this.state.link) return@post
            val reopened = state == RelaydLink.State.Open && this.state.link != RelaydLink.State.Open
            this.state = this.state.copy(link = state)
            publish()
            // On reopening, an opened session asks for the first page and the
            // calls again.
            if (reopened && opened) {
                askedAfter = null
                link.send("people.request", PeopleList.request())
                link.send("calls.request", CallLog.request())
            }
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        // Only People and CRM frame types reach receive. Error frames are handled apart, for
        // approve refusals.
        if (envelope.type in PeopleWire.inbound || envelope.type in CrmWire.inbound) {
            post { receive(envelope) }
        }
        if (envelope.type == "error") post { refused(envelope) }
    }

    /**
     * An error answering an approve, matched by the envelope it names: the
     * draft and the rest of its person's drafts leave [State.approving].
     */
    private fun refused(envelope: RelayEnvelope) {
        val asked = envelope.payloadObject()?.optString("re", "").orEmpty()
        // Only errors whose re names an approve envelope still in approvals are acted on. Any
        // other error is ignored.
        val draft = approvals.remove(asked) ?: return
        val person = state.drafts[draft]?.personId
            ?: state.crmPages.values.toList().flatMap { it.drafts }
                .firstOrNull { it.id == draft }?.personId
        // Every shown draft of the same person leaves approving, not just the refused one. The
        // draft itself is added in case it is no longer shown.
        val reverted = if (person != null) {
            state.draftsFor(person).map { it.id }.toSet() + draft
        } else setOf(draft)
        state = state.copy(approving = state.approving - reverted)
        publish()
    }

    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "person.state" -> PersonTimeline.decode(envelope.payload).let {
                // An unreadable frame keeps the last page and publishes nothing.
                if (it == null) {
                    log("People: a person.state frame could not be read")
                    return
                } else {
                    val person = it.person.id
                    // The deal is stored under the same person key as the timeline. When the deal
                    // cannot be read, the last deal is kept.
                    state = state.copy(pages = state.pages + (person to it))
                    // The deal arrives with the timeline, under the same key.
                    PersonCrm.decode(envelope.payload)?.let { deal ->
                        state = state.copy(crmPages = state.crmPages + (person to deal))
                    }
                }
            }
            "calls.state" -> CallLog.decode(envelope.payload).let {
                if (it == null) {
                    // The last log is kept.
                    log("People: a calls.state frame could not be read; keeping the last one")
                    return
                } else state = state.copy(calls = it)
            }
            "call.placed" -> {
                // A frame nothing is waiting for is dropped.
                CallPlaced.decode(envelope.payload)?.let { placed ->
                    placeWaiters.remove(placed.re)?.invoke(placed)
                }
                return
            }
            "people.state" -> PeopleList.decode(envelope.payload).let {
                if (it == null) {
                    log("People: a people.state frame could not be read; keeping the last one")
                    return
                } else {
                    // Only a page asked for by cursor is appended. A page after refresh, a
                    // reconnect or an unasked push replaces the list. The cursor is cleared either
                    // way, so more() may ask again.
                    val continues = askedAfter
                    state = state.copy(list = when {
                        continues.isNullOrEmpty() || state.list == null -> it
                        else -> state.list!!.appending(it)
                    })
                    askedAfter = null
                }
            }
            "people.results" -> PeopleResults.decode(envelope.payload).let { results ->
                // Kept only when it answers the search in flight: by envelope,
                // or by query.
                val current = results?.re == searchEnvelope || results?.query == state.searching
                if (results == null || !current) return
                state = state.copy(results = results, searching = null)
            }
            "ig.state" -> IGState.decode(envelope.payload)
                ?.let { state = state.copy(ig = it) } ?: return
            "ig.connect.link" -> IGConnectLink.decode(envelope.payload)
                ?.let { state = state.copy(igLink = it) } ?: return
            "ig.thread.state" -> IGThread.decode(envelope.payload)?.let { arrived ->
                val before = state.threads[arrived.personId]
                // A page wholly older than the kept thread is put in front of
                // it; anything else replaces it.
                val page = when {
                    // An empty page, or no kept thread, replaces. A page that shares any message
                    // id with the kept thread also replaces it, because it is a reload and not an
                    // older page.
                    before == null || arrived.messages.isEmpty() -> arrived
                    arrived.messages.any { m -> before.messages.any { it.id == m.id } } -> arrived
                    (arrived.messages.maxOfOrNull { it.at } ?: 0L) <=
                        (before.messages.minOfOrNull { it.at } ?: Long.MAX_VALUE) -> before.prepending(arrived)
                    else -> arrived
                }
                state = state.copy(threads = state.threads + (arrived.personId to page))
            } ?: return
            "crm.state" -> CrmState.decode(envelope.payload).let {
                if (it == null) {
                    log("People: a crm.state frame could not be read; keeping the last one")
                    return
                } else state = state.copy(crm = it)
            }
            "crm.draft.state" -> DraftState.decode(envelope.payload).let {
                // A frame with no draft changes nothing and is not published.
                val arrived = it?.draft ?: return
                // The answer ends any approve waiting on this draft.
                approvals.values.removeAll { asked -> asked == arrived.id }
                state = state.copy(
                    drafts = state.drafts + (arrived.id to arrived),
                    editing = state.editing - arrived.id,
                    approving = state.approving - arrived.id,
                    unanswered = state.unanswered - arrived.id,
                )
            }
            "crm.settings.state" -> CrmSettings.decode(envelope.payload)
                ?.let { state = state.copy(crmSettings = it) } ?: return
            "calls.settings.state" ->
                // Absent or unreadable reads as empty.
                state = state.copy(screenNote = CallSettings.decode(envelope.payload).orEmpty())
            "people.import.state" -> ImportState.decode(envelope.payload)?.let {
                state = state.copy(imports = state.imports + (it.id to it))
            } ?: return
            else -> return
        }
        // Branches that return early skip this, so an ignored or unreadable frame publishes
        // nothing.
        publish()
    }

    private fun publish() = onChange?.invoke(state)

    companion object {
        /** How long an approve waits for an answer before the draft is marked unanswered. */
        const val APPROVE_WAIT_MS = 60_000L

        /** How long a place waits for relayd's answer before giving the call up. */
        const val PLACE_WAIT_MS = 20_000L

        /** The error a place is answered with when relayd does not answer in time. */
        const val NO_ANSWER = "relay.no-answer"
    }

    /** Approve envelopes sent, to the draft each was for: a refusal names the envelope. */
    private val approvals = HashMap<String, String>()

    /** Callbacks waiting on a [place], by the envelope sent. */
    private val placeWaiters = HashMap<String, (CallPlaced) -> Unit>()
}

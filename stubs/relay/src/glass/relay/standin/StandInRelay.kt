// Stand-in: the relay server and the user's box behind it (a server that commands another machine,
// not rebuilt). It accepts the phone's socket (relay route p=phone.v1: auth, then phone.hello; or the
// direct route, token in the handshake), acks every frame, answers pairing.request, loop.request (the
// run's Loop state with the floors kept since), loop.command (carried out; floor.set and floor.retire
// kept), day.request (the run's day, and its notes and reminders with what the phones put since),
// calendar.request (the run's calendar) and day.play (a sound.play of the moment), and serves the
// door's paths (tunnelled p=console.v1, and plain HTTP) from the run's data. As the box's chat it keeps
// the conversation: it stamps each message with a seq, keeps what it [tell]s the phones, answers
// recent.request from what it keeps, card.answer on the cards it keeps (telling the answered card to
// the phones), keeps reactions, and takes
// attach.declare/chunk/complete uploads, resuming from the chunks it holds. It answers people.request
// and person.request from the run's book, store.request with the run's catalog answering the query
// (its apps holding the query's words in name or description, case aside, of its category, only the
// installed ones for installedOnly; echoing the query, its installed apps marked) and store.install
// with the run's install sheet; it keeps the apps installed on it (the run's, then each install
// whose sheet was allowed, less each store.forget),
// telling them in apps.list after phone.hello and after each install or removal (with store.catalog
// again for the last query that phone asked, echoing it), and answers
// automations.request with the run's automations. Its fitness coach is [StandInFitness], its finance
// [StandInFinance].
// Its meeting with the phone holds the hello and the chapters the run names: meet.start opens it with
// the names the phone offered, a meet.chapter the run names is acked and kept as the chapter the
// meeting is on, and any other chapter asked for is one it doesn't know.
// It keeps each note and reminder put, removed or pinned, telling the phones its notes.state /
// reminders.state after each, and applies a work.act trust.set to the board /v1/work serves (the
// board's trust for no job, the job's for a job id). It carries out the viewer's work.acts on that
// board, answering on the ack's result: output.share (the output shared at an address on its own
// host) and output.unshare, output.preview (a preview address on its own host for the version),
// output.note.add (the note filed with an id it mints, state tray), output.note.remove and
// output.notes.send (each named note marked sent), telling each note change as work.note; an act
// about an output the board doesn't hold it refuses (unknown_output).
// A socket signs in with the box's token, or to claim the box with the account's current one as the
// stand-in services hand it out (a new account's after a delete; none while the account is deleted).
package glass.relay.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInRelay(port: Int, private val data: StandInData, host: String = "127.0.0.1") : NanoWSD(host, port) {

    /** Every envelope the phones sent, in order. */
    val heard: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The last `phone.hello` payload. */
    @Volatile var hello: JsonObject? = null
        private set

    /** Phone sockets open now. */
    val phones: MutableList<Phone> = CopyOnWriteArrayList()

    /** Every door request the box was asked, as `METHOD path`. */
    val asked: MutableList<String> = CopyOnWriteArrayList()

    /** The conversation the box keeps, oldest first: the run's earlier lines, then what was said since. */
    val lines: MutableList<JsonObject> = CopyOnWriteArrayList(data.lines)

    /** The cards the box raised, by id, as they stand now. */
    val cards: MutableMap<String, JsonObject> = ConcurrentHashMap()

    /** The wearer's reaction on each line, by the line's seq. */
    val reactions: MutableMap<Long, String> = ConcurrentHashMap()

    /** The apps installed on the box, as `apps.list` entries. */
    val installed: MutableList<JsonObject> =
        CopyOnWriteArrayList(data.apps?.getAsJsonArray("apps")?.mapNotNull { it.takeIf { a -> a.isJsonObject }?.asJsonObject }.orEmpty())

    /** The box's notes, reminders and Loop as they stand: the run's, then what the phones put. */
    @Volatile var notes: JsonObject? = data.notes?.deepCopy()
        private set
    @Volatile var reminders: JsonObject? = data.reminders?.deepCopy()
        private set
    val loop: JsonObject? = data.loop?.deepCopy()

    /** The work board the box serves at /v1/work: the run's, with the trust the phones set since. */
    private val work: JsonObject? = data.door(WORK)?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy()

    /** The box's meeting with the phone: the chapters it went through, the one it is on last. */
    val meeting: MutableList<String> = CopyOnWriteArrayList()

    private var made = 0

    /** The install sheets raised and not yet answered: action id → the app's entry. */
    private val sheets: MutableMap<String, JsonObject> = ConcurrentHashMap()

    /** Uploads by id. */
    val uploads: MutableMap<String, Upload> = ConcurrentHashMap()

    /** The box's fitness coach, reading the uploads. */
    val fitness = StandInFitness(data, uploads)

    /** The box's finance, kept from the run's, filing the uploads. */
    val finance = StandInFinance(data, uploads)

    /** A request the box turns down, with its error code. */
    private class Refused(val code: String) : Exception(code)

    /** One upload: what was declared, and the chunks held by sequence. */
    class Upload(val declared: JsonObject) {
        val chunks: MutableMap<Int, ByteArray> = ConcurrentHashMap()
        @Volatile var complete = false
        val sha256: String get() = declared.get("sha256")?.asString ?: ""
        val expected: Int get() {
            val size = declared.get("bytes")?.asLong ?: 0L
            val each = declared.get("chunkBytes")?.asLong?.takeIf { it > 0 } ?: return 0
            return ((size + each - 1) / each).toInt()
        }
        /** The chunks held, in order. */
        fun bytes(): ByteArray = (0 until expected).mapNotNull { chunks[it] }.fold(ByteArray(0)) { a, b -> a + b }
    }

    // Stamps as a box mints them from its boot (its start in nanoseconds, counting up), so each one names its line
    // and a line both replayed and told live is taken once.
    private var seq = maxOf(data.lines.maxOfOrNull { it.get("seq")?.asLong ?: 0L } ?: 0L, System.currentTimeMillis() * 1_000_000)

    @Synchronized private fun nextSeq(): Long = ++seq

    /**
     * The box sends [type] to every phone. A `said` line or a `card` without a seq is stamped with the
     * next one; both are kept, so a replay carries them and an answer lands on the card.
     */
    fun tell(type: String, payload: JsonObject) {
        if ((type == "said" || type == "card") && payload.get("seq") == null) payload.addProperty("seq", nextSeq())
        if (type == "said") lines.add(payload.deepCopy().apply { if (get("at") == null) addProperty("at", System.currentTimeMillis()) })
        if (type == "card") payload.get("id")?.asString?.let { cards[it] = payload.deepCopy() }
        for (p in phones) try {
            p.send(p.envelope(type, payload))
        } catch (_: IOException) {
        }
    }

    /** A copy of [state] as it stands, to send. */
    @Synchronized private fun held(state: JsonObject?): JsonObject? = state?.deepCopy()

    /** The [key] list of this object, made when it has none. */
    private fun JsonObject.items(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }

    private fun JsonArray.entry(id: String?): JsonObject? =
        firstOrNull { id != null && it.asJsonObject.get("id")?.asString == id }?.asJsonObject

    /**
     * What the box keeps of a phone's frame: a note or reminder put, removed or pinned (then told to the
     * phones as they stand), a Loop floor set or retired, a work trust set.
     */
    @Synchronized private fun keep(type: String?, payload: JsonObject) {
        val now = System.currentTimeMillis() / 1000.0
        when (type) {
            // A note without an id is a new one (the box gives its id); with one, a rewrite.
            "note.put" -> {
                val list = (notes ?: JsonObject().also { notes = it }).items("notes")
                val note = list.entry(payload.get("id")?.asString)?.apply {
                    addProperty("updatedAt", now)
                    addProperty("editedAt", now)
                } ?: JsonObject().apply {
                    addProperty("id", "note-${++made}")
                    addProperty("by", "phone")
                    addProperty("createdAt", now)
                    list.add(this)
                }
                for (key in listOf("kind", "date", "title", "body", "subject", "tags", "attachments")) payload.get(key)?.let { note.add(key, it.deepCopy()) }
            }
            // A reminder's words file a new one; an id with done ticks or unticks it.
            "reminder.put" -> {
                val list = (reminders ?: JsonObject().also { reminders = it }).items("reminders")
                val id = payload.get("id")?.asString
                if (id == null) list.add(JsonObject().apply {
                    addProperty("id", "reminder-${++made}")
                    add("text", payload.get("text"))
                    addProperty("by", "phone")
                    addProperty("createdAt", now)
                }) else list.entry(id)?.apply { if (payload.get("done")?.asBoolean == true) addProperty("doneAt", now) else remove("doneAt") }
            }
            "note.remove" -> notes?.items("notes")?.let { list -> list.entry(payload.get("id")?.asString)?.let { list.remove(it) } }
            "note.pin" -> notes?.items("notes")?.entry(payload.get("id")?.asString)?.apply {
                if (payload.get("pinned")?.asBoolean == true) addProperty("pinnedAt", now) else remove("pinnedAt")
            }
            "reminder.remove" -> reminders?.items("reminders")?.let { list -> list.entry(payload.get("id")?.asString)?.let { list.remove(it) } }
            // Trust set for no job is the board's; for a job id, that job's.
            "work.act" -> if (payload.get("action")?.asString == "trust.set") {
                val job = payload.get("job")?.asString.orEmpty()
                (if (job.isEmpty()) work else work?.getAsJsonArray("jobs")?.entry(job))?.add("trust", payload.get("trust"))
            }
            "loop.command" -> {
                val args = payload.getAsJsonObject("args") ?: JsonObject()
                val floors = loop?.items("floors") ?: return
                when (payload.get("verb")?.asString) {
                    "floor.set" -> floors.add(JsonObject().apply {
                        addProperty("id", "floor-${++made}")
                        add("kind", args.get("kind"))
                        add("text", args.get("text"))
                    })
                    "floor.retire" -> floors.entry(args.get("id")?.asString)?.let { floors.remove(it) }
                }
            }
        }
        // The box tells the phones its notes or reminders as they stand after each, as it tells its apps after an install.
        when (type) {
            "note.put", "note.remove", "note.pin" -> held(notes)?.let { tell("notes.state", it) }
            "reminder.put", "reminder.remove" -> held(reminders)?.let { tell("reminders.state", it) }
        }
    }

    /**
     * A viewer's work.act carried out on the board /v1/work serves: the answer for the ack's result (null for
     * none, and for any other act), each note change told to the phones as work.note.
     */
    @Synchronized private fun acted(payload: JsonObject): JsonObject? {
        val action = payload.get("action")?.asString
        if (action !in VIEWER_ACTS) return null
        val now = System.currentTimeMillis()
        val id = payload.get("output")?.asString
        // A note's removal names no output.
        val output = work?.getAsJsonArray("outputs")?.entry(id)
            ?: if (action == "output.note.remove") JsonObject() else throw Refused("unknown_output")
        val notes = work?.items("notes") ?: return null
        val named = payload.getAsJsonArray("notes")?.mapNotNull { notes.entry(it.asString) }.orEmpty()
        val told = { note: JsonObject ->
            tell("work.note", JsonObject().apply {
                addProperty("op", "upsert")
                add("note", note.deepCopy())
            })
        }
        return JsonObject().apply {
            when (action) {
                "output.share" -> {
                    output.add("shared", JsonObject().apply {
                        addProperty("url", "http://$hostname:$listeningPort/shared/$id")
                        addProperty("lasting", false)
                        addProperty("at", now)
                    })
                    add("output", output.deepCopy())
                }
                "output.unshare" -> {
                    output.remove("shared")
                    add("output", output.deepCopy())
                }
                "output.preview" -> add("preview", JsonObject().apply {
                    val version = payload.get("version")?.asInt ?: output.get("version")?.asInt ?: 1
                    addProperty("url", "http://$hostname:$listeningPort/preview/$id/$version")
                    addProperty("scope", payload.get("scope")?.asString ?: "private")
                    addProperty("output", id)
                    addProperty("version", version)
                })
                // The note as sent, with the id the box mints, waits in the output's tray.
                "output.note.add" -> {
                    val note = payload.getAsJsonObject("note")?.deepCopy() ?: throw Refused("no_note")
                    note.addProperty("id", "work-note-${++made}")
                    note.addProperty("state", "tray")
                    notes.add(note)
                    told(note)
                    add("note", note.deepCopy())
                }
                "output.note.remove" -> named.forEach {
                    notes.remove(it)
                    tell("work.note", JsonObject().apply {
                        addProperty("op", "remove")
                        add("id", it.get("id"))
                    })
                }
                "output.notes.send" -> named.forEach {
                    it.addProperty("state", "sent")
                    it.addProperty("sent_at", now)
                    told(it)
                }
            }
        }.takeIf { it.size() > 0 }
    }

    /** Starts listening with no read timeout: the link keeps its own time. */
    fun begin(): StandInRelay = apply { start(0, true) }

    /** Closes every phone socket from this side. */
    fun drop(code: WebSocketFrame.CloseCode, reason: String) {
        for (p in phones.toList()) try {
            p.close(code, reason, false)
        } catch (_: IOException) {
        }
    }

    override fun serve(session: IHTTPSession): Response {
        if (isWebsocketRequested(session)) {
            val p = session.parameters["p"]?.firstOrNull()
            // The direct route has no relay in front: the token rides the handshake.
            if (p == null && !bearer(session.headers["authorization"])) return refusal(401, "unauthorized")
            if (p != null && p != PHONE && p != CONSOLE) return refusal(400, "unknown protocol")
        }
        return super.serve(session)
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket {
        val p = handshake.parameters["p"]?.firstOrNull()
        val box = handshake.parameters["id"]?.firstOrNull()
        return if (p == CONSOLE) Console(handshake, box) else Phone(handshake, relayed = p == PHONE, box = box)
    }

    /** The door over plain HTTP: the box's direct address. */
    override fun serveHttp(session: IHTTPSession): Response {
        val target = session.uri + (session.queryParameterString?.let { "?$it" } ?: "")
        val (status, body) = door(session.method.name, target, session.headers["authorization"])
        return newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, JSON, body)
    }

    private fun bearer(header: String?): Boolean = header == "Bearer ${data.boxToken}"

    /** The box's answer to one door request. */
    private fun door(method: String, target: String, authorization: String?): Pair<Int, String> {
        asked.add("$method $target")
        if (!bearer(authorization)) return 401 to """{"error":"unauthorized"}"""
        val answer = held(work.takeIf { target == WORK }) ?: data.door(target) ?: return 404 to """{"error":"not_found"}"""
        return 200 to answer.toString()
    }

    private fun refusal(status: Int, message: String): Response =
        newFixedLengthResponse(Response.Status.lookup(status), JSON, """{"error":"$message"}""")

    /** One phone socket. */
    inner class Phone(handshake: IHTTPSession, relayed: Boolean, private val box: String?) : WebSocket(handshake) {
        private var authed = !relayed
        private var account = false

        /** The last store.request this phone sent: the query its open store shows. */
        @Volatile private var storeQuery: JsonObject? = null

        override fun onOpen() {
            phones.add(this)
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            phones.remove(this)
        }

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onException(exception: IOException?) {}

        override fun onMessage(message: WebSocketFrame) {
            val o = try {
                JsonParser.parseString(message.textPayload).asJsonObject
            } catch (e: Exception) {
                send(envelope("error", JsonObject().apply {
                    addProperty("code", "bad_envelope")
                    addProperty("message", "not an envelope")
                }))
                return
            }
            val id = o.get("id")?.takeIf { it.isJsonPrimitive }?.asString
            val type = o.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            val payload = o.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            if (!authed) {
                val token = payload.get("token")?.takeIf { it.isJsonPrimitive }?.asString
                when {
                    type != "auth" -> refuse("unauthorized")
                    box != data.boxId -> refuse("box not connected to the relay")
                    token == data.boxToken -> authed = true
                    !data.deleted && token == data.accessToken -> { authed = true; account = true }
                    else -> refuse("unauthorized: token refused")
                }
                return
            }
            heard.add(o)
            when {
                type == "pairing.request" -> send(envelope("pairing.token", JsonObject().apply {
                    addProperty("re", id)
                    addProperty("box_id", data.boxId)
                    addProperty("token", data.boxToken)
                }))
                // A socket signed in with the account's token may only claim the box.
                account -> send(envelope("error", JsonObject().apply {
                    addProperty("re", id)
                    addProperty("code", "unsupported")
                    addProperty("message", "claim the box first")
                }))
                type == "meet.chapter" && payload.get("id")?.asString.orEmpty() !in data.meetChapters -> send(envelope("error", JsonObject().apply {
                    addProperty("re", id)
                    addProperty("code", "unknown_chapter")
                    addProperty("message", "no such chapter: " + (payload.get("id")?.asString ?: ""))
                }))
                else -> {
                    if (type == "phone.hello") hello = payload
                    val (status, result) = try {
                        upload(type, payload) to if (type == "work.act") acted(payload) else null
                    } catch (e: Refused) {
                        send(envelope("error", JsonObject().apply {
                            addProperty("re", id)
                            addProperty("code", e.code)
                            addProperty("message", e.code)
                        }))
                        return
                    }
                    send(envelope("ack", JsonObject().apply {
                        addProperty("re", id)
                        addProperty("ok", true)
                        status?.let { add("status", it) }
                        result?.let { add("result", it) }
                    }))
                    chat(type, id, payload)
                    keep(type, payload)
                    // A chapter the run names: the meeting is on it now.
                    if (type == "meet.chapter") meeting.add(payload.get("id").asString)
                    // The box's Loop: its state on request, and every command carried out.
                    if (type == "loop.request") held(loop)?.let { send(envelope("loop.state", it)) }
                    val growth = data.growth
                    if (type == "growth.request" && growth != null) send(envelope("growth.state", growth))
                    if (type == "loop.command") send(envelope("loop.result", JsonObject().apply {
                        addProperty("re", id)
                        addProperty("verb", payload.get("verb")?.takeIf { it.isJsonPrimitive }?.asString ?: "")
                        addProperty("ok", true)
                    }))
                    // The recorded day: the run's day, then the notes and reminders beside it.
                    if (type == "day.request") {
                        data.day?.let { send(envelope("day.state", it)) }
                        held(notes)?.let { send(envelope("notes.state", it)) }
                        held(reminders)?.let { send(envelope("reminders.state", it)) }
                    }
                    if (type == "calendar.request") data.calendar?.let { send(envelope("calendar.state", it)) }
                    // A moment asked to play: the box plays it as a sound linked from its own door.
                    if (type == "day.play") send(envelope("sound.play", JsonObject().apply {
                        val moment = payload.get("moment")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                        addProperty("request_id", "moment-$moment")
                        addProperty("title", moment)
                        addProperty("url", "http://127.0.0.1:$listeningPort/v1/day/moment/$moment")
                    }))
                    // The box's people book, a person's page, and its store, from the run's data.
                    if (type == "people.request") data.people?.let { send(envelope("people.state", it)) }
                    if (type == "person.request") data.person(payload.get("id")?.asString)?.let { send(envelope("person.state", it)) }
                    if (type == "store.request") {
                        storeQuery = payload
                        catalog(payload)?.let { send(it) }
                    }
                    if (type == "store.install") data.storeSheet?.let { sheet ->
                        val appId = payload.get("appId")?.asString.orEmpty()
                        val listed = data.store?.getAsJsonArray("apps")?.firstOrNull { it.asJsonObject.get("id")?.asString == appId }
                        sheets[sheet.get("action_id")?.asString.orEmpty()] = JsonObject().apply {
                            addProperty("id", appId)
                            addProperty("name", listed?.asJsonObject?.get("name")?.asString ?: appId)
                        }
                        send(envelope("store.sheet", sheet))
                    }
                    // An allowed install sheet installs its app; the box tells its apps again.
                    if (type == "consent.decision") sheets.remove(payload.get("action_id")?.asString.orEmpty())?.let { app ->
                        if (payload.get("approved")?.asBoolean == true) {
                            installed.add(app)
                            installsChanged()
                        }
                    }
                    // A removed app leaves the box; the box tells its apps again.
                    if (type == "store.forget" && installed.removeIf { it.get("id")?.asString == payload.get("appId")?.asString }) installsChanged()
                    if (type == "phone.hello") send(appsList())
                    if (type == "automations.request") data.automations?.let { send(envelope("automations.state", it)) }
                    fitness.answer(type, id, payload).forEach { (frame, answer) -> send(envelope(frame, answer)) }
                    finance.answer(type, id, payload).forEach { (frame, answer) -> send(envelope(frame, answer)) }
                    // The meeting's hello, offering the names the phone sent.
                    if (type == "meet.start") meeting.add("hello")
                    if (type == "meet.start") send(envelope("meet.card", JsonObject().apply {
                        addProperty("chapter", "hello")
                        add("names", payload.get("names") ?: JsonArray())
                    }))
                }
            }
        }

        private fun appsList(): String = envelope("apps.list", JsonObject().apply {
            add("apps", JsonArray().apply { installed.forEach(::add) })
        })

        /** The run's catalog answering [query] (echoed): the apps whose name or description holds its words (case
         *  aside), of its category, only the installed ones for installedOnly; its installed apps marked; null
         *  when the run has none. */
        private fun catalog(query: JsonObject): String? = data.store?.let { catalog ->
            val words = query.get("query")?.asString.orEmpty().split(' ').filter(String::isNotEmpty)
            envelope("store.catalog", catalog.deepCopy().apply {
                getAsJsonArray("apps")?.forEach { app ->
                    val appId = app.asJsonObject.get("id")?.asString
                    app.asJsonObject.addProperty("installed", installed.any { it.get("id")?.asString == appId })
                }
                getAsJsonArray("apps")?.asList()?.removeIf { entry ->
                    val app = entry.asJsonObject
                    val text = "${app.get("name")?.asString.orEmpty()} ${app.get("description")?.asString.orEmpty()}"
                    !words.all { text.contains(it, ignoreCase = true) } ||
                        query.get("category")?.asString.let { it != null && it != app.get("category")?.asString } ||
                        query.get("installedOnly")?.asBoolean == true && !app.get("installed").asBoolean
                }
                add("echo", query.deepCopy())
            })
        }

        /** After an install or removal: the box's apps, and its store again for the last query this phone asked. */
        private fun installsChanged() {
            send(appsList())
            storeQuery?.let(::catalog)?.let { send(it) }
        }

        /** The box's chat: stamps messages, keeps reactions, answers cards and replays what it keeps. */
        private fun chat(type: String?, id: String?, payload: JsonObject) {
            when (type) {
                "message" -> {
                    val n = nextSeq()
                    lines.add(JsonObject().apply {
                        addProperty("seq", n)
                        addProperty("role", "user")
                        addProperty("text", payload.get("text")?.asString ?: "")
                        addProperty("at", System.currentTimeMillis())
                    })
                    send(envelope("message.seq", JsonObject().apply {
                        addProperty("re", id)
                        addProperty("seq", n)
                    }))
                }
                "reaction.set" -> {
                    val on = payload.get("seq")?.asLong ?: return
                    val emoji = payload.get("emoji")?.asString.orEmpty()
                    if (emoji.isEmpty()) reactions.remove(on) else reactions[on] = emoji
                }
                "card.answer" -> answered(id, payload).let { result ->
                    send(envelope("card.result", result))
                    // The answered card, at its next rev, goes to the phones as the box tells other changes.
                    result.getAsJsonObject("card")?.let { tell("card", it.deepCopy()) }
                }
                "recent.request" -> {
                    val after = payload.get("after")?.asLong ?: 0L
                    send(envelope("recent", JsonObject().apply {
                        add("lines", JsonArray().apply { lines.filter { (it.get("seq")?.asLong ?: 0L) > after }.forEach(::add) })
                        add("cards", JsonArray().apply { cards.values.forEach(::add) })
                        add("reactions", JsonArray().apply {
                            reactions.forEach { (on, emoji) ->
                                add(JsonObject().apply {
                                    addProperty("seq", on)
                                    addProperty("by", "you")
                                    addProperty("emoji", emoji)
                                })
                            }
                        })
                    }))
                }
            }
        }

        /** The result of an answer to a kept card: the card answered at the next rev, or why not. */
        private fun answered(id: String?, answer: JsonObject): JsonObject = JsonObject().apply {
            addProperty("re", id)
            val card = cards[answer.get("card")?.asString ?: ""]
            val open = card != null && (card.get("state")?.asString ?: "open") == "open" &&
                card.get("rev")?.asLong == answer.get("rev")?.asLong
            if (card == null || !open) {
                addProperty("ok", false)
                addProperty("code", if (card == null) "unknown_card" else "stale")
                return@apply
            }
            val next = card.deepCopy().apply {
                addProperty("rev", (card.get("rev")?.asLong ?: 0L) + 1)
                addProperty("state", "answered")
                add("answer", JsonObject().apply {
                    answer.get("action")?.let { add("action", it) }
                    answer.get("item")?.let { add("item", it) }
                    answer.get("values")?.let { add("values", it) }
                    answer.getAsJsonObject("intent")?.get("decision")?.let { add("decision", it) }
                })
            }
            cards[next.get("id").asString] = next
            addProperty("ok", true)
            add("card", next)
        }

        /** An upload op: its status, or null for any other frame. */
        private fun upload(type: String?, payload: JsonObject): JsonObject? {
            val upload = when (type) {
                "attach.declare" -> {
                    val id = payload.get("id")?.asString ?: throw Refused("no_id")
                    val sha = payload.get("sha256")?.asString
                    // An upload declared before resumes; the same bytes already held whole need not go again.
                    uploads[id] ?: (uploads.values.firstOrNull { it.complete && it.sha256 == sha } ?: Upload(payload))
                        .also { uploads[id] = it }
                }
                "attach.chunk" -> {
                    val held = uploads[payload.get("id")?.asString ?: ""] ?: throw Refused("not_declared")
                    val body = Base64.getDecoder().decode(payload.get("body")?.asString ?: "")
                    if (hex(body) != payload.get("contentHash")?.asString) throw Refused("bad_chunk")
                    held.chunks[payload.get("sequence")?.asInt ?: throw Refused("no_sequence")] = body
                    held
                }
                "attach.complete" -> {
                    val held = uploads[payload.get("id")?.asString ?: ""] ?: throw Refused("not_declared")
                    if (!held.complete && hex(held.bytes()) != held.sha256) throw Refused("incomplete")
                    held.complete = true
                    held
                }
                else -> return null
            }
            return JsonObject().apply {
                addProperty("id", upload.declared.get("id")?.asString)
                addProperty("expectedChunks", upload.expected)
                addProperty("complete", upload.complete)
                add("receivedChunks", JsonArray().apply {
                    (if (upload.complete) (0 until upload.expected).toSet() else upload.chunks.keys).sorted().forEach(::add)
                })
            }
        }

        private fun hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        private fun refuse(reason: String) {
            try {
                close(WebSocketFrame.CloseCode.PolicyViolation, reason, false)
            } catch (_: IOException) {
            }
        }

        internal fun envelope(type: String, payload: JsonObject): String = JsonObject().apply {
            addProperty("v", 1)
            addProperty("id", UUID.randomUUID().toString())
            addProperty("type", type)
            addProperty("at", System.currentTimeMillis())
            add("payload", payload)
        }.toString()
    }

    /** One tunnel socket: door requests in, the box's answers out, keyed exactly as the phone keys them. */
    inner class Console(handshake: IHTTPSession, private val box: String?) : WebSocket(handshake) {
        override fun onOpen() {
            if (box != data.boxId) {
                try {
                    close(WebSocketFrame.CloseCode.PolicyViolation, "box not connected to the relay", false)
                } catch (_: IOException) {
                }
            }
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {}

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onException(exception: IOException?) {}

        override fun onMessage(message: WebSocketFrame) {
            val o = try {
                JsonParser.parseString(message.textPayload).asJsonObject
            } catch (e: Exception) {
                return
            }
            if (o.get("kind")?.asString != "req") return
            val id = o.get(ID)?.takeIf { it.isJsonPrimitive }?.asString ?: return
            val headers = o.getAsJsonObject("headers") ?: JsonObject()
            val authorization = headers.entrySet().firstOrNull { it.key.equals("authorization", true) }?.value?.asString
            val (status, body) = door(o.get("method")?.asString ?: "GET", o.get("path")?.asString ?: "/", authorization)
            send(JsonObject().apply {
                addProperty(ID, id)
                addProperty("kind", "head")
                addProperty("status", status)
                add("headers", JsonObject().apply { addProperty("Content-Type", JSON) })
            }.toString())
            // The body goes as it is: the phone reads data raw unless the (blank-keyed) flag is set.
            send(JsonObject().apply {
                addProperty(ID, id)
                addProperty("kind", "body")
                addProperty("data", body)
            }.toString())
            send(JsonObject().apply {
                addProperty(ID, id)
                addProperty("kind", "end")
            }.toString())
        }
    }

    companion object {
        const val PHONE = "phone.v1"
        const val CONSOLE = "console.v1"
        const val JSON = "application/json"
        private const val WORK = "/v1/work"

        /** The viewer's acts the box carries out on its board. */
        private val VIEWER_ACTS = setOf(
            "output.share", "output.unshare", "output.preview", "output.note.add", "output.note.remove", "output.notes.send",
        )

        /** The exchange id key, exactly as the phone's tunnel frames carry it. */
        private const val ID = ""
    }
}

// Stand-in: the run's data for the stand-in relay, box and services (not the real servers'
// state). A run hands it a JSON file; what is not in the file gets the values below.
package glass.relay.standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * What a run gives the stand-ins:
 * ```
 * { "account": {"email": "...", "code": "...", "user_id": "...", "phone": "+1...",
 *               "credits": {"spendable": 0, "granted": 0, "purchased": 0, "events": [{"kind": "...", "delta": 0, "reason": "...", "at": "..."}]}},
 *   "box": {"id": "...", "token": "...", "relay_host": "..."},
 *   "door": {"/v1/standing": {...}, "/v1/media?limit=500": {...}},
 *   "loop": {"available": true, "enabled": true, "today": "...", "day": {...}, "scores": {...}},
 *   "conversation": {"lines": [{"seq": 1, "role": "user", "text": "...", "at": 0}]},
 *   "day": {"date": "...", ...}, "notes": {"notes": [...]}, "reminders": {"reminders": [...]},
 *   "calendar": {"from": "...", "to": "...", "days": [...]},
 *   "people": {"people": [...]}, "persons": {"<id>": {"person": {...}, "timeline": [...]}},
 *   "store": {"apps": [...]}, "store_sheet": {"action_id": "...", "sheet": {...}},
 *   "apps": {"apps": [{"id": "...", "name": "..."}]}, "automations": {"automations": [...]},
 *   "line": {"row": {"number": "...", ...}, "numbers": ["+1..."], "screened": ["<call sid>"]},
 *   "fitness": {"state": {"available": true, ...}, "photo_meal": {...}, "reports": {"body": {...}, "face": {...}},
 *               "grocery_plan": {"title": "...", "items": [...]}, "look_meal": {...}, "text_meals": {"<words>": {...}},
 *               "plan": {"name": "...", "days": [{"name": "...", "exercises": [...]}]}, "history": [{"day": "...", "kcal": 0, "meals": 0}]},
 *   "finance": {"available": true, "goals": [{"id": "...", "name": "...", "target": 0, "saved": 0, "currency": "..."}],
 *               "actions": [{"id": "...", "title": "..."}],
 *               "revenue": {"sources": [{"id": "...", "kind": "stripe", "business": true}]}, "sign_in": "https://...",
 *               "transactions": [{"id": "...", "date": "...", "name": "...", "amount": 0}], "tax": {"year": 0, "income": {...}}},
 *   "meeting": {"chapters": ["calls", ...]},
 *   "account": {..., "has_box": false, "box_state": "waiting_for_room"}, "order": {"serial": "...", "home": "...", "phone": "...", "name": "..."},
 *   "redeem": {"serial": "...", "home": "..."},
 *   "update": {"version": "...", "versionCode": 23, "url": "https://.../relay.apk", "apk": "/path/of/the.apk"},
 *   "events": {"store": "on"} }
 * ```
 * `door` maps a box path (with or without its query) to the JSON the box answers it with.
 */
class StandInData(private val root: JsonObject = JsonObject()) {
    private fun section(name: String): JsonObject = root.getAsJsonObject(name) ?: JsonObject()
    private fun JsonObject.text(name: String, default: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: default

    val email: String get() = section("account").text("email", "owner@example.invalid")
    val code: String get() = section("account").text("code", "000000")
    val boxId: String get() = section("box").text("id", "box-1")

    /**
     * The account's id, the run's, then a new account's once the services sign one up after a delete; its tokens, as
     * the stand-in sign-in hands them out, follow it. The services and the relay both take the current access token.
     */
    @Volatile var userId: String = section("account").text("user_id", "user-1")
    val accessToken: String get() = "access-$userId"
    val refreshToken: String get() = "refresh-$userId"
    val boxToken: String get() = section("box").text("token", "box-token")

    /** Set once the account was deleted through the services, until a sign-in signs a new one up. */
    @Volatile var deleted = false

    /** Whether the account's box is listed before anything is redeemed; true unless the run says not yet. */
    val hasBox: Boolean get() = section("account").get("has_box")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true

    /** The box status's state for the account's box while it is not listed (`building`, `waiting_for_room`, `failed`). */
    val boxState: String get() = section("account").text("box_state", "building")

    /** The order the account's order lookup finds (its serial, home, phone and name); null when it finds none. */
    val order: JsonObject? get() = root.getAsJsonObject("order")

    /** The serial that redeems when typed (canonical, as the app sends it), and the home it redeems to. */
    val serial: String? get() = section("redeem").get("serial")?.asString
    val redeemHome: String? get() = section("redeem").get("home")?.asString

    /** The relay host the ledger names for the box: the code's own host, which the setting maps here. */
    val relayHost: String get() = section("box").text("relay_host", "box-relay.example")

    /** The box's Loop state, as the box answers a `loop.request`; null when the run gave none. */
    val loop: JsonObject? get() = root.getAsJsonObject("loop")

    /** The box's Growth state, as the box answers a `growth.request`; null when the run gave none. */
    val growth: JsonObject? get() = root.getAsJsonObject("growth")

    /** The box's recorded day, notes, reminders and calendar, as it sends them; null when the run gave none. */
    val day: JsonObject? get() = root.getAsJsonObject("day")
    val notes: JsonObject? get() = root.getAsJsonObject("notes")
    val reminders: JsonObject? get() = root.getAsJsonObject("reminders")
    val calendar: JsonObject? get() = root.getAsJsonObject("calendar")

    /** The box's people book (`people.state`), and each person's page (`person.state`) by id; null when the run gave none. */
    val people: JsonObject? get() = root.getAsJsonObject("people")
    fun person(id: String?): JsonObject? = id?.let { root.getAsJsonObject("persons")?.getAsJsonObject(it) }

    /** The store's catalog (`store.catalog`, less its echo) and the sheet an install raises; null when the run gave none. */
    val store: JsonObject? get() = root.getAsJsonObject("store")
    val storeSheet: JsonObject? get() = root.getAsJsonObject("store_sheet")

    /** The apps installed on the box (`apps.list`) and its automations (`automations.state`); null when the run gave none. */
    val apps: JsonObject? get() = root.getAsJsonObject("apps")
    val automations: JsonObject? get() = root.getAsJsonObject("automations")

    /** The account's credits as the ledger answers them (balance and movements); null when the run gave none. */
    val credits: JsonObject? get() = section("account").getAsJsonObject("credits")

    /** The chapters the box's meeting holds past the hello (by wire name); none unless the run names them. */
    val meetChapters: List<String> get() = section("meeting").getAsJsonArray("chapters")?.map { it.asString }.orEmpty()

    /** The account's own number as the ledger holds it at the start; null when the run gave none. */
    val ownerPhone: String? get() = section("account").get("phone")?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * The company line: the account's `box_lines` row (null: no row yet), the numbers the line service
     * has free to buy, and the calls it is screening now (by call sid).
     */
    val lineRow: JsonObject? get() = section("line").getAsJsonObject("row")
    val lineNumbers: List<String> get() = section("line").getAsJsonArray("numbers")?.map { it.asString }.orEmpty()
    val screenedCalls: List<String> get() = section("line").getAsJsonArray("screened")?.map { it.asString }.orEmpty()

    /** The box's fitness coach: its day (`fitness.state`), and what it makes of photos and plans; null when the run gave none. */
    val fitness: JsonObject? get() = root.getAsJsonObject("fitness")

    /** The box's finance state (`finance.state`), which the phone's commands change; null when the run gave none. */
    val finance: JsonObject? get() = root.getAsJsonObject("finance")

    /** The app's newest build as the update feeds publish it, with the APK file to serve; null when the run gave none. */
    val update: JsonObject? get() = root.getAsJsonObject("update")

    /** The app-events service's `store` answer: on (it keeps what it is sent), hold or off. */
    val eventsStore: String get() = section("events").text("store", "on")

    /** The conversation lines the box already holds (`{seq, role, text, at}`), oldest first. */
    val lines: List<JsonObject> get() =
        root.getAsJsonObject("conversation")?.getAsJsonArray("lines")?.mapNotNull { it.takeIf { l -> l.isJsonObject }?.asJsonObject }.orEmpty()

    /** The box's answer to [path], or null when the run gave none. */
    fun door(path: String): JsonElement? {
        val door = section("door")
        return door.get(path) ?: door.get(path.substringBefore('?'))
    }

    companion object {
        fun read(file: File?): StandInData =
            if (file == null) StandInData() else StandInData(JsonParser.parseString(file.readText()).asJsonObject)
    }
}

package glass.relay.bridge.conversation

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A question a card asks the person to answer, as read from the card document.
 *
 * The words shown come from the document itself ([title], [consequence], [target]). This type only decides
 * which buttons to offer ([choices]) and which word closes the record once it is answered ([outcome]).
 */
data class Intent(
    val id: String,
    /** What is being asked, normally one of [KINDS]. Kept as written, so an unknown kind is still carried. */
    val kind: String,
    /** What an approve would do, normally one of [EFFECTS]. Picks the verb in [act]. */
    val effect: String?,
    /** The question as written in the document; [question] turns it into one. */
    val title: String,
    /** What would happen if the question is answered, as written in the document. */
    val consequence: String,
    /** What an approved send goes through; an always-allow is only offered when there is one. */
    val connector: String?,
    /** Who or where this goes to; names the always-allow button when it is short enough. */
    val destination: String?,
    /** What is at the other end, in segments split by ` — `; see [targetRows]. */
    val target: String?,
    /** When the question stops being answerable; zero or less never expires. */
    val expiresAt: Long,
    /** The decisions the document offers. Only these ever become buttons. */
    val decisions: List<String>,
    /** The answer so far, normally one of [STATES]. */
    val state: String,
    /** `elsewhere` when the answer was given somewhere other than this phone. */
    val answeredOn: String?,
    /** The decision that was recorded, when one was. */
    val decision: String?,
    val hash: String,
    /** Which optional parts the document carried; [drawnHere] needs every one of them to be drawable here. */
    private val extras: Set<String> = emptySet(),
    val media: IntentMedia? = null,
    val words: List<IntentWords> = emptyList(),
    val amount: IntentAmount? = null,
    /** The app being installed or updated. */
    val app: InstallApp? = null,
    /** What the app asks to be allowed to do. */
    val scopes: List<InstallScope> = emptyList(),
    /** The boxes a sign-in asks to be filled. */
    val fields: List<SignInField> = emptyList(),
    /** An https address the answer is given at. */
    val link: String? = null,
    val mail: IntentMail? = null,
    val mark: String? = null
) {
    companion object {
        /** The intent kinds. */
        val KINDS = listOf("connect", "grant", "approve", "send", "pay", "secret", "install", "save")

        /** The answer states. */
        val STATES = listOf("pending", "allowed", "done", "failed", "denied", "expired", "withdrawn")

        /** The decisions an intent may offer. */
        val DECISIONS = listOf("deny", "allow_once", "allow_always", "install")

        /** The effects an approve may have. */
        val EFFECTS = listOf("send", "spend", "delete", "post", "act")

        /** The optional parts an intent may carry, recorded in [extras]. */
        private val EXTENDED = listOf("fields", "link", "app", "scopes", "media", "words", "amount")

        /** The kinds a card here can draw. */
        private val DRAWN = setOf("approve", "grant", "connect", "send", "pay", "secret", "install", "save")

        /** The optional parts a card here can draw. */
        private val DRAWN_EXTRAS = setOf("app", "scopes", "media", "words", "amount", "fields", "link")

        /**
         * Capitalises the first letter and ends the text with a full stop, unless it already ends in
         * `.`, `!`, `?`, `…` or `:`.
         */
        fun sentence(s: String, locale: Locale = Locale.getDefault()): String {
            val text = IntentShown.shown(s).trim()
            if (text.isEmpty()) {
                return text
            }
            // Takes the whole first code point, so a character outside the basic plane is not
            // split in half. The rest is cut at the original length, because uppercasing can
            // change the length, as `ß` becoming `SS` does.
            val first = text.substring(0, Character.charCount(text.codePointAt(0)))
            val capitalised = first.uppercase(locale) + text.substring(first.length)
            return if (capitalised.last() in ".!?…:") {
                capitalised
            } else {
                "${capitalised}."
            }
        }

        /** An intent id: `int_` followed by sixteen lowercase hex digits. */
        fun isIntentID(id: String): Boolean =
            id.startsWith("int_") && id.length == 20 && id.substring(4).all { it in '0'..'9' || it in 'a'..'f' }

        /** Where an intent's media is read, or null for an id that is not an intent id. */
        fun mediaPath(id: String): String? = if (isIntentID(id)) "/v1/intents/${id}/media" else null

        /** Where an intent's media still is read, or null for an id that is not an intent id. */
        fun stillPath(id: String): String? = if (isIntentID(id)) "/v1/intents/${id}/media/still" else null

        /**
         * `of` prefixes every refused key, so it is empty or ends in a dot. For example, `of =
         * "intent."` names `intent.title`.
         */
        internal fun read(json: JSONObject, of: String): Intent {
            // Absent and null read as null; any other value that is not text is refused.
            fun string(key: String): String? {
                val value = json.opt(key)
                if (value == null || value == JSONObject.NULL) {
                    return null
                }
                if (value !is String) {
                    throw CardRefusal("${of}${key}", "`${of}${key}` is not text")
                }
                return value
            }

            // A value that is not an array reads as no decisions, and entries that are not text
            // are dropped without refusing. With no decisions, `choices` is empty.
            val decisions = (json.opt("decisions") as? JSONArray)?.let { array ->
                List(array.length()) { index -> array.opt(index) as? String }.filterNotNull()
            } ?: emptyList()

            // A missing or null required field reads as empty text rather than refusing the card.
            // Only a value of the wrong type refuses. A missing `state` later closes as
            // `Withdrawn`.
            val id = string("id") ?: ""
            val kind = string("kind") ?: ""
            val effect = string("effect")
            val title = string("title") ?: ""
            val consequence = string("consequence") ?: ""
            val connector = string("connector")
            val destination = string("destination")
            val target = string("target")
            // A missing or non-numeric `expires_at` becomes 0, which never expires. A fractional
            // value is truncated.
            val expiresAt = (json.opt("expires_at") as? Number)?.toLong() ?: 0L
            val state = string("state") ?: ""
            val answeredOn = string("answered_on")
            val decision = string("decision")
            val hash = string("hash") ?: ""
            val mark = string("mark")

            // A part counts in `extras` whenever its key holds any non-null value, even one its
            // decoder then reads as absent. An `amount` that is text leaves `amount` null but
            // still counts, so it can still make `drawnHere` false.
            return Intent(
                id = id,
                kind = kind,
                effect = effect,
                title = title,
                consequence = consequence,
                connector = connector,
                destination = destination,
                target = target,
                expiresAt = expiresAt,
                decisions = decisions,
                state = state,
                answeredOn = answeredOn,
                decision = decision,
                hash = hash,
                extras = EXTENDED.filter { json.has(it) && json.opt(it) != JSONObject.NULL }.toSet(),
                media = IntentMedia.decode(json.opt("media")),
                words = objects(json, "words", of).map { word ->
                    IntentWords(text(word, "label", "${of}words."), text(word, "text", "${of}words."))
                },
                amount = (json.opt("amount") as? JSONObject)?.let { object_ ->
                    IntentAmount(
                        (object_.opt("minor") as? Number)?.toLong()
                            ?: throw CardRefusal("${of}amount.minor", "`${of}amount.minor` is not a number"),
                        text(object_, "currency", "${of}amount."),
                    )
                },
                app = (json.opt("app") as? JSONObject)?.let { object_ ->
                    InstallApp(
                        id = text(object_, "id", "${of}app."),
                        name = text(object_, "name", "${of}app."),
                        version = text(object_, "version", "${of}app."),
                        publisher = text(object_, "publisher", "${of}app."),
                        from = (object_.opt("from") as? String)?.takeIf { it.isNotEmpty() },
                        hosts = strings(object_, "hosts"),
                        notices = strings(object_, "notices"),
                    )
                },
                scopes = objects(json, "scopes", of).map { scope ->
                    InstallScope(
                        scope = text(scope, "scope", "${of}scopes."),
                        grants = text(scope, "grants", "${of}scopes."),
                        reason = text(scope, "reason", "${of}scopes."),
                        isNew = scope.optBoolean("new", false),
                        changed = scope.optBoolean("changed", false),
                    )
                },
                fields = objects(json, "fields", of).mapIndexed { index, field ->
                    val prefix = "${of}fields.$index."
                    val kind = text(field, "kind", prefix)
                    // A box kind this release cannot draw refuses the whole card.
                    if (kind !in SignInField.KINDS) {
                        // Carries the `not_here` code, so the refusal can be told apart from a
                        // malformed field.
                        throw CardRefusal("${prefix}kind", "a $kind box is not drawn on a card here", "not_here")
                    }
                    SignInField(
                        name = text(field, "name", prefix),
                        label = text(field, "label", prefix),
                        kind = kind,
                        masked = field.optBoolean("masked", false),
                        options = objects(field, "options", prefix).map { option ->
                            SignInOption(
                                value = text(option, "value", "${prefix}options."),
                                label = text(option, "label", "${prefix}options."),
                            )
                        },
                    )
                },
                link = BoxAsk.https(string("link")),
                mail = IntentMail.decode(json, "${of}shown.mail"),
                mark = mark,
            )
        }

    }

    val isPending: Boolean
        get() = state == "pending"

    /** An install that replaces an app already there. */
    val isUpdate: Boolean
        get() = !app?.from.isNullOrEmpty()

    /** The kinds the phone asks on its own behalf. */
    val ownQuestion: Boolean
        get() = kind == "secret" || kind == "install" || kind == "save"

    /**
     * `&&` binds tighter than `||`, so this reads as (secret with fields) or any save.
     */
    val answersInOwnFrame: Boolean
        get() = kind == "secret" && fields.isNotEmpty() || kind == "save"

    /** The words to show, labelled only when there is more than one and the label is not blank. */
    val shownWords: List<Pair<String?, String>>
        get() {
            // A lone word is never labelled, even if it carries a label. A blank label also reads
            // as none.
            val labelled = words.size > 1
            return words.map { word ->
                val label = if (labelled) word.label.trim().takeIf { it.isNotEmpty() } else null
                // Only newlines are trimmed, so leading spaces in the text survive.
                label to word.text.trim('\n')
            }
        }

    fun answerable(now: Long): Boolean = isPending && (expiresAt <= 0 || now < expiresAt)

    /** Whether a card here can draw this intent: a known kind carrying no part it cannot draw. */
    val drawnHere: Boolean
        get() = kind in DRAWN && (extras - DRAWN_EXTRAS).isEmpty()

    /** The verb of an approve, from its effect; null for any other kind. */
    val act: IntentAct?
        get() {
            // An approve with effect `act` or an unknown effect has no verb either, and falls back
            // to the plain allow words.
            if (kind != "approve") {
                return null
            }
            return when (effect) {
                "send" -> IntentAct.Send
                "spend" -> IntentAct.Pay
                "delete" -> IntentAct.Delete
                "post" -> IntentAct.Post
                else -> null
            }
        }

    /** The title as a question: a closing `.`, `!`, `…` or `:` becomes `?`, otherwise `?` is added. */
    val question: String
        get() {
            val shown = IntentShown.shown(title, false).trim()
            return when {
                shown.isEmpty() -> shown
                shown.endsWith("?") -> shown
                // `Send it!` becomes `Send it?`.
                shown.last() in ".!…:" -> shown.dropLast(1) + "?"
                else -> "$shown?"
            }
        }

    /** An always-allow is only offered for an approve that sends through a named connector. */
    val offersAlways: Boolean
        get() = kind == "approve" && effect == "send" && !connector.isNullOrEmpty()

    /** The buttons to show, in order, each for a decision the document offers. */
    val choices: List<IntentChoice>
        get() = buildList {
            // Buttons always come in this order, whatever order the document lists its decisions
            // in. A decision outside these four never becomes a button.
            if ("deny" in decisions) {
                add(IntentChoice("deny", if (ownQuestion) CardWord.NotNow else act?.let { CardWord.Dont(it) } ?: CardWord.DontAllow))
            }
            if ("allow_once" in decisions) {
                add(IntentChoice("allow_once", allowWord))
            }
            // The `install` decision is honoured only on an install. On any other kind it is
            // ignored.
            if ("install" in decisions && kind == "install") {
                add(IntentChoice("install", allowWord))
            }
            // The destination names the button only when it is short; otherwise the app is named.
            if ("allow_always" in decisions && offersAlways) {
                // The length is counted in UTF-16 units after trimming. `#general` (8) names the
                // button, while a 30-character address falls back to the app.
                val word = destination?.trim().orEmpty().takeIf { it.isNotEmpty() && it.length <= 24 }
                add(IntentChoice("allow_always", word?.let { CardWord.AlwaysFor(it) } ?: CardWord.AlwaysForThisApp))
            }
        }

    private val allowWord: CardWord
        get() = when (kind) {
            "connect" -> CardWord.Connect
            "save" -> CardWord.Save
            "pay" -> CardWord.ApproveInLink
            "secret" -> if (fields.isEmpty()) CardWord.OpenAndApprove else CardWord.SignIn
            "install" -> if (isUpdate) CardWord.Update else CardWord.Install
            else -> act?.let { CardWord.Verb(it) } ?: CardWord.Allow
        }

    /** The closing word for the kinds the phone asks on its own behalf, or null where the general mapping applies. */
    private val ownQuestionWord: CardWord?
        get() {
            val elsewhere = answeredOn == "elsewhere"
            // A save or secret that is allowed but not yet done shows `Sending`, whether or not it
            // was answered elsewhere.
            if (kind == "save" && state == "allowed") return CardWord.Sending
            if (kind == "secret" && state == "allowed") return CardWord.Sending
            if (kind == "secret" && state == "done") {
                if (elsewhere) return CardWord.AnsweredElsewhere
                return if (fields.isEmpty()) CardWord.Opened else CardWord.Kept
            }
            if (kind == "secret" && state == "failed") return CardWord.NotKept
            if (kind == "save" && state == "done") {
                if (elsewhere) return CardWord.AnsweredElsewhere
                return CardWord.Saved
            }
            if (kind == "save" && state == "failed") return CardWord.NotSaved
            // Allowed and done share one word for installs. The install has been agreed to either
            // way.
            if (kind == "install" && (state == "allowed" || state == "done")) {
                if (elsewhere) return CardWord.AnsweredElsewhere
                return if (isUpdate) CardWord.UpdateAllowed else CardWord.InstallAllowed
            }
            if ((kind == "save" || kind == "install" || kind == "secret") && state == "denied") {
                if (elsewhere) return CardWord.AnsweredElsewhere
                return CardWord.NotNow
            }
            return null
        }

    /**
     * The word that closes the record at [now]: null while the question is still open, and
     * [CardWord.Withdrawn] for any state not known here.
     */
    fun outcome(now: Long): CardWord? {
        // Expiry is judged only while the record is still pending, so an answered record keeps its
        // own word after `expiresAt` passes. At `now == expiresAt` it is already expired, which
        // matches the strict `<` in `answerable`.
        if (isPending && expiresAt > 0 && now >= expiresAt) {
            return CardWord.Expired
        }
        // The save, secret and install words win over the general mapping below. An install that
        // failed finds no word there and falls through to `DidNotFinish`.
        ownQuestionWord?.let { return it }
        val elsewhere = answeredOn == "elsewhere"
        // For `allowed`, pay comes first, then always-allow, then elsewhere, then the verb.
        return when (state) {
            "pending" -> null
            "allowed" -> if (kind == "pay") CardWord.WaitingOnLink else if (decision == "allow_always") CardWord.AlwaysAllowed else if (elsewhere) CardWord.AnsweredElsewhere else act?.let { CardWord.Running(it) } ?: CardWord.Allowed
            "done" -> when {
                kind == "connect" -> CardWord.Connected
                kind == "pay" -> CardWord.ApprovedInLink
                decision == "allow_always" -> CardWord.AlwaysAllowed
                // `act` is a computed getter, so Kotlin cannot smart-cast it after the null check
                // and `!!` is needed. Here an approve with a known verb shows `Done` even when
                // answered elsewhere, unlike `allowed`, where `elsewhere` is tested before the
                // verb.
                act != null -> CardWord.Done(act!!)
                elsewhere -> CardWord.AnsweredElsewhere
                else -> CardWord.Allowed
            }
            "failed" -> when {
                kind == "pay" -> CardWord.NotPaid
                act != null -> CardWord.Failed(act!!)
                kind == "connect" -> CardWord.DidNotConnect
                else -> CardWord.DidNotFinish
            }
            "denied" -> when {
                // A denial given elsewhere names where it was answered, not the verb.
                elsewhere -> CardWord.AnsweredElsewhere
                act != null -> CardWord.NotDone(act!!)
                else -> CardWord.NotAllowed
            }
            "expired" -> CardWord.Expired
            else -> CardWord.Withdrawn
        }
    }

    /**
     * [target] split at ` — ` into rows: a leading `To …` segment becomes a recipient row (`true`), and the
     * remaining segments are joined, one per line, into a single row (`false`).
     */
    val targetRows: List<Pair<Boolean, String>>
        get() {
            // Splits only on an em dash with a space on each side. A bare `—` stays inside its
            // segment, and empty segments are dropped.
            val segments = (target ?: "")
                .split(" — ")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            val first = segments.firstOrNull() ?: return emptyList()
            val rows = mutableListOf<Pair<Boolean, String>>()
            // Because segments are trimmed, `To` needs text after it to count as a recipient. For
            // example, `To ops — 3 files — 2 MB` gives (true, `ops`) and (false, `3 files\n2 MB`).
            val facts = if (first.startsWith("To ") && first.length > 3) {
                rows.add(true to first.drop(3))
                segments.drop(1)
            } else {
                segments
            }
            // A target holding only a recipient yields one row.
            if (facts.isNotEmpty()) rows.add(false to facts.joinToString("\n"))
            return rows
        }
}

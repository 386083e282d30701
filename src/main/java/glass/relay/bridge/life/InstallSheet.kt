package glass.relay.bridge.life

import org.json.JSONArray
import org.json.JSONObject

// The consent sheet, as data. The phone parses it.

/**
 * The consent sheet, as data. Caps are enforced at the door: a store that
 * goes over one is refused outright — never parsed around and never cut.
 */
data class InstallSheet(
    /** The correlation id the store-on-glass must answer. */
    val actionId: String,
    /** Wall-clock deadline for answering. 0 — none sent. */
    val deadlineMs: Long = 0,
    val appID: String,
    val name: String,
    val author: String = "",
    val permissions: List<InstallPermission> = emptyList(),
    val notices: List<String> = emptyList(),
    /** True when this is an update, not a first install. */
    val isUpgrade: Boolean = false,
    /** The version being replaced, when an update names one. */
    val fromVersion: String = "",
) {
    /** The caps. */
    object Caps {
        /**
         * Every cap is a String.length, counted in UTF-16 units, and applies after trimming
         * wherever the field is trimmed.
         */
        const val ID = 128
        const val NAME = 32
        const val AUTHOR = 64
        const val PERMISSIONS = 24
        const val GRANTS = 200
        const val REASON = 1000
        const val NOTICES = 8
        const val NOTICE = 300
    }

    /** A sheet that breaks a cap must not be drawn. */
    class Malformed(val reason: String) : Exception(reason)

    companion object {
        /** The permission vocabulary. */
        val scopes = listOf(
            "glasses.audio", "glasses.camera", "glasses.speaker", "glasses.touch",
            "memory.read", "memory.write", "agent.session", "net.fetch", "schedule",
            "web.publish", "phone.location", "propose",
        )

        /** Parses a `store.sheet` payload. Throws [Malformed]. */
        @Throws(Malformed::class)
        fun parse(payload: Any?): InstallSheet {
            val root = payload as? JSONObject
                ?: throw Malformed("a store.sheet with no payload")
            val actionId = root.opt("action_id") as? String
            if (actionId.isNullOrEmpty()) {
                throw Malformed("a store.sheet with no action id: a question this phone could draw and never answer")
            }
            val sheet = root.opt("sheet") as? JSONObject
                ?: throw Malformed("a store.sheet frame with no sheet")
            val appId = sheet.opt("app_id") as? String
            // The id is not trimmed, so its length counts any surrounding spaces.
            if (appId.isNullOrEmpty() || appId.length > Caps.ID) {
                throw Malformed("the sheet names no app, or an id longer than ${Caps.ID}")
            }
            // The name is trimmed before the cap, so padding neither fills it nor counts against
            // it.
            val name = (sheet.opt("name") as? String).orEmpty().trim()
            if (name.isEmpty() || name.length > Caps.NAME) {
                throw Malformed("$appId has no name to put on the sheet, or one longer than ${Caps.NAME}")
            }
            val author = ((sheet.opt("author") as? JSONObject)?.opt("name") as? String)
                .orEmpty().trim()
            if (author.length > Caps.AUTHOR) {
                throw Malformed("$appId's author line is longer than ${Caps.AUTHOR}")
            }
            // The key is required; a present-null list is the lawful empty one.
            if (!sheet.has("permissions")) {
                throw Malformed("$appId sent no permissions field at all — refusing the sheet rather than drawing an empty one")
            }
            val permArr = sheet.opt("permissions")
            // org.json stores a JSON null as JSONObject.NULL, not as a Kotlin null, so both must
            // be read as the lawful empty list.
            val perms = if (permArr == null || permArr == JSONObject.NULL) emptyList<Any?>() else {
                if (permArr !is JSONArray) {
                    throw Malformed("$appId's permissions is not a list")
                }
                (0 until permArr.length()).map { permArr.opt(it) }
            }
            if (perms.size > Caps.PERMISSIONS) {
                throw Malformed("$appId asks for ${perms.size} permissions; the limit is ${Caps.PERMISSIONS}")
            }
            val permissions = mutableListOf<InstallPermission>()
            val seen = mutableSetOf<String>()
            for ((i, raw) in perms.withIndex()) {
                // A non-object entry leaves entry null, so it is refused below as having no scope.
                val entry = raw as? JSONObject
                val scope = (entry?.opt("scope") as? String).orEmpty().trim()
                if (scope.isEmpty()) {
                    throw Malformed("$appId permissions[$i] has no scope")
                }
                // The check runs after trimming, so " net.fetch" and "net.fetch" count as the same
                // scope.
                if (!seen.add(scope)) {
                    throw Malformed("$appId asks for $scope twice")
                }
                val grants = (entry?.opt("grants") as? String).orEmpty().trim()
                if (grants.isEmpty() || grants.length > Caps.GRANTS) {
                    throw Malformed("$appId permissions[$i] ($scope) has no words for what it grants, or more than ${Caps.GRANTS} of them")
                }
                val reason = (entry?.opt("reason") as? String).orEmpty().trim()
                if (reason.isEmpty() || reason.length > Caps.REASON) {
                    throw Malformed("$appId permissions[$i] ($scope) has no reason, or one longer than ${Caps.REASON} — refused rather than shortened")
                }
                permissions += InstallPermission(scope, grants, reason)
            }
            val notices = mutableListOf<String>()
            // A notices value that is not an array reads as no notices.
            val noticeArr = sheet.opt("notices") as? JSONArray
            if (noticeArr != null) {
                // The count is checked before blank entries are skipped, so nine entries with one
                // blank are still refused.
                if (noticeArr.length() > Caps.NOTICES) {
                    throw Malformed("$appId carries ${noticeArr.length()} notices; the limit is ${Caps.NOTICES}")
                }
                for (i in 0 until noticeArr.length()) {
                    val s = (noticeArr.opt(i) as? String).orEmpty().trim()
                    // A blank or non-string notice is dropped without a word, unlike a long one.
                    if (s.isEmpty()) continue
                    if (s.length > Caps.NOTICE) {
                        throw Malformed("$appId notices[$i] is longer than ${Caps.NOTICE} — refused rather than cut")
                    }
                    notices += s
                }
            }
            var isUpgrade = false
            var fromVersion = ""
            val upgrade = sheet.opt("upgrade") as? JSONObject
            var finalPermissions: List<InstallPermission> = permissions
            if (upgrade != null) {
                // Any upgrade object marks an update, even with no from_version or scope lists.
                isUpgrade = true
                fromVersion = (upgrade.opt("from_version") as? String).orEmpty().trim()
                // An update's sheet keeps only the rows whose scope moved —
                // into new_scopes, or under changed_reasons — each flagged as
                // an upgrade delta. The store wrote which.
                val delta = (scopeList(upgrade.opt("new_scopes"))
                    + scopeList(upgrade.opt("changed_reasons"))).toSet()
                // An update keeps only the rows whose scope is in new_scopes or changed_reasons. A
                // delta scope with no matching row adds nothing, and an empty delta leaves no
                // rows. Every cap and the duplicate check have already run against the full list.
                finalPermissions = permissions
                    .filter { it.scope in delta }
                    .map { it.copy(isNew = true) }
            }
            // Absent or non-numeric reads as 0: no deadline.
            val deadline = (root.opt("deadline_ms") as? Number)?.toLong() ?: 0
            return InstallSheet(
                actionId = actionId,
                deadlineMs = deadline,
                appID = appId,
                name = name,
                author = author,
                permissions = finalPermissions,
                notices = notices,
                isUpgrade = isUpgrade,
                fromVersion = fromVersion,
            )
        }

        private fun scopeList(value: Any?): List<String> {
            // A non-array value gives no scopes, and non-string entries are skipped.
            val arr = value as? JSONArray ?: return emptyList()
            return (0 until arr.length())
                .mapNotNull { (arr.opt(it) as? String)?.trim() }
                .filter { it.isNotEmpty() }
        }

        /**
         * The `--permission` flag's phone-side parse: `[scope] — [words]`
         * lines, em-dash, one per row. A line that doesn't split into a
         * single-word scope and non-empty words keeps its raw text as the
         * words, with no scope.
         */
        fun writtenRows(lines: List<String>): List<WrittenPermission> {
            val out = mutableListOf<WrittenPermission>()
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                // The split is at the first spaced em-dash only. "net.fetch — reads — writes"
                // gives net.fetch and "reads — writes". A hyphen-minus never splits.
                val dash = line.indexOf(" — ")
                if (dash < 0) {
                    // The id is the row's position among non-blank lines. For example, ["", "a —
                    // b"] gives that row id 0.
                    out += WrittenPermission(out.size, "", line)
                    continue
                }
                val scope = line.substring(0, dash).trim()
                val words = line.substring(dash + " — ".length).trim()
                if (words.isEmpty() || scope.isEmpty() || scope.any { it.isWhitespace() }) {
                    out += WrittenPermission(out.size, "", line)
                    continue
                }
                out += WrittenPermission(out.size, scope, words)
            }
            return out
        }
    }

    /** One `--permission` row, phone-side. */
    data class WrittenPermission(val id: Int, val scope: String, val words: String)
}

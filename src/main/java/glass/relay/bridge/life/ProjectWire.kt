package glass.relay.bridge.life

import org.json.JSONArray
import org.json.JSONObject

/**
 * The glasses side of the projects contract: building what the browser
 * sends and decoding what the host sends back, failing closed.
 *
 * A list whose projects are not all well-formed rejects as a whole,
 * and one unrenderable member rejects the whole contents reply.
 */
object ProjectWire {

    const val STATE = "projects.state"
    const val REQUEST = "project.request"
    const val OPEN = "project.open"
    const val CONTENTS = "project.contents"

    /**
     * What the glasses ask for.
     *
     * Never `{archived:false}`; the flag is sent only when set.
     */
    fun request(archived: Boolean = false): JSONObject =
        if (archived) JSONObject().put("archived", true) else JSONObject()

    /**
     * What the glasses ask to open, or null for an id that is not
     * positive.
     */
    fun open(id: Long): JSONObject? =
        if (id > 0L) JSONObject().put("id", id) else null

    /**
     * Decode `projects.state`, or null when it is not a list the
     * glasses can honestly render.
     *
     * All-or-nothing across the projects.
     */
    fun list(payload: Any?): ProjectList? {
        // Anything but a JSON object, null included, refuses the whole payload.
        val obj = payload as? JSONObject ?: return null
        // A missing or non-array projects field decodes as an empty list, not a refusal.
        val array = obj.optJSONArray("projects") ?: JSONArray()
        val out = ArrayList<Project>(array.length())
        for (i in 0 until array.length()) {
            // One malformed project discards all the others, so a partial list is never returned.
            out += project(array.opt(i)) ?: return null
        }
        return ProjectList(projects = out, archived = obj.optBoolean("archived", false))
    }

    /**
     * Decode `project.contents`, or null when any part of it is not
     * honest.
     */
    fun contents(payload: Any?): ProjectContents? {
        val obj = payload as? JSONObject ?: return null
        // The project is required, while absent members below still yield contents with an empty
        // member list.
        val project = project(obj.opt("project")) ?: return null
        val array = obj.optJSONArray("members") ?: JSONArray()
        val out = ArrayList<ProjectMember>(array.length())
        for (i in 0 until array.length()) {
            out += member(array.opt(i)) ?: return null
        }
        return ProjectContents(
            project = project,
            members = out,
            truncated = obj.optBoolean("truncated", false),
        )
    }

    internal fun project(value: Any?): Project? {
        val obj = value as? JSONObject ?: return null
        // An absent id is a refusal, not a zero a grouping could
        // collide on.
        val id = (obj.opt("id") as? Number)?.toLong() ?: return null
        // The name must already be a string; a numeric name refuses rather than being coerced. A
        // fractional id is truncated, so 2.9 becomes 2.
        val name = obj.opt("name") as? String ?: return null
        // Missing dates become 0L, but archivedAt stays null whenever Wire.date yields null. Items
        // truncates the same way, so 4.6 becomes 4.
        return Project(
            id = id,
            name = name,
            note = obj.optString("note", ""),
            createdAt = Wire.date(obj.opt("createdAt")) ?: 0L,
            updatedAt = Wire.date(obj.opt("updatedAt")) ?: 0L,
            archivedAt = Wire.date(obj.opt("archivedAt")),
            items = (obj.opt("items") as? Number)?.toInt() ?: 0,
        )
    }

    private fun member(value: Any?): ProjectMember? {
        val obj = value as? JSONObject ?: return null
        // The ref is required: a member with no ref is a row that
        // opens nothing yet looks openable.
        val ref = obj.opt("ref") as? String ?: return null
        return ProjectMember(
            kind = ProjectMember.Kind.fromWire(obj.optString("kind", "")),
            ref = ref,
            title = obj.optString("title", ""),
            reason = obj.optString("reason", ""),
            addedAt = Wire.date(obj.opt("addedAt")) ?: 0L,
        )
    }
}

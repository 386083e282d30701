package glass.relay.bridge.jobs

import java.net.URI

/**
 * Turns one raw tool line ("→ name: detail") into a short plain sentence. A browser tool becomes a
 * web step, carrying the page (domain + path) when the detail reads cleanly as an http(s) URL —
 * never the raw URL or the tool name.
 *
 * Steps also carry a closed-set kind, and a run of them folds to one summary: the majority kind
 * when it covers at least half of the steps, otherwise Other with the total count.
 */
object ToolStep {

    private const val WEB = "On the web"

    /**
     * One tool step with its kind attached. [head] is the plain sentence (empty for a web step);
     * [page] is the web destination, non-null only for a web step; [target] is the tool detail as
     * plain words.
     */
    data class Step(val head: String, val page: String?, val target: String = "", val kind: Kind = Kind.Other) {
        val onTheWeb: Boolean get() = page != null
    }

    /** The dominant kind of a run of steps and how many steps it counts. */
    data class Summary(val kind: Kind, val count: Int)

    /** The closed set of step kinds. Unknown names are Other, never a guess. */
    enum class Kind(val wire: String) {
        Read("read"), Change("change"), Run("run"), Delegate("delegate"), Other("other");

        companion object {
            fun of(base: String): Kind = when (base.lowercase()) {
                "grep", "grep_search" -> Read
                "glob", "list_files", "find", "ls", "list_dir" -> Read
                "read", "read_file", "view", "notebookread" -> Read
                "codebase_search", "file_search", "search" -> Read
                "edit", "write", "write_file", "edit_file", "multiedit" -> Change
                "apply_patch", "notebookedit", "str_replace_editor", "create_file" -> Change
                "bash", "shell", "run_terminal_cmd", "exec_command" -> Run
                "terminal", "local_shell" -> Run
                "task", "agent", "subagent" -> Delegate
                else -> Other
            }
        }
    }

    /**
     * Folds a run of steps into one summary, or null for no steps. Ties between kinds are broken
     * by the kind's wire name, with Other placed last.
     */
    fun summary(steps: List<Step>): Summary? {
        if (steps.isEmpty()) return null
        val counts = LinkedHashMap<Kind, Int>()
        for (step in steps) counts[step.kind] = (counts[step.kind] ?: 0) + 1
        // Equal counts go to a kind other than Other first, then to the alphabetically first wire
        // name. With 1 Read, 1 Change and 1 Run,
        // Change is picked, but 1*2 < 3, so the result is Summary(Other, 3).
        val top = counts.entries
            .sortedWith(compareByDescending<Map.Entry<Kind, Int>> { it.value }.thenBy { it.key == Kind.Other }.thenBy { it.key.wire })
            .first()
        // Other never counts as a majority. With 2 Read, 1 Change and 1 Other, 2*2 >= 4 gives
        // Summary(Read, 2).
        if (top.key != Kind.Other && top.value * 2 >= steps.size) return Summary(top.key, top.value)
        return Summary(Kind.Other, steps.size)
    }

    /**
     * Parses one raw tool line into a step, or null when the line is not a tool line, the tool
     * name is empty or contains whitespace, or the name leaves no words to show.
     */
    fun step(toolLine: String): Step? {
        val s = toolLine.trim()
        if (!s.startsWith("→")) return null
        val raw = s.removePrefix("→").trim()
        // The split is on ": " with its space, so the colon in a name like "mcp:server/x" stays
        // part of the tool name.
        val colon = raw.indexOf(": ")
        val tool = if (colon >= 0) raw.substring(0, colon) else raw
        val detail = if (colon >= 0) raw.substring(colon + 2).trim() else ""
        if (tool.isEmpty() || tool.any { it.isWhitespace() }) return null
        val base = baseName(tool)
        // A browser step always has a non-null page, so it counts as on the web. The page is ""
        // when the detail is not a clean URL.
        if (isBrowserTool(base)) return Step("", page(detail) ?: "")
        val t = trace(base)
        // A name made only of underscores, such as "___", leaves no words to show.
        if (t.isEmpty()) return null
        return Step(sentence(t), null, targetWords(detail), Kind.of(base))
    }

    /**
     * The page named in a web status line: "" for a bare "On the web", the text after the dot
     * for "On the web · <page>", and null for any other line.
     */
    fun webPage(now: String): String? {
        if (now == WEB) return ""
        // For example, "On the web · example.com" gives "example.com".
        if (now.startsWith(WEB + " · ")) return now.removePrefix(WEB + " · ").trim()
        return null
    }

    // ---- internals ----

    /**
     * The tool base name: strips the namespace prefix (mcp__server__, mcp:server/, dynamic:) and
     * then a leading relay__ or relay_, so tools dispatch on their real name.
     */
    internal fun baseName(tool: String): String {
        var name = tool.trim()
        val lower = name.lowercase()
        // Only the last segment is kept: "mcp__server__tool" becomes "tool".
        if (lower.startsWith("mcp__")) name = name.split("__").last()
        else if (lower.startsWith("mcp:")) name = name.drop("mcp:".length).substringAfterLast('/')
        else if (lower.startsWith("dynamic:")) name = name.drop("dynamic:".length)
        // "relay__" is tried first and only one prefix comes off, so "relay__x" becomes "x", not
        // "_x".
        for (prefix in listOf("relay__", "relay_")) {
            if (name.lowercase().startsWith(prefix)) { name = name.drop(prefix.length); break }
        }
        return name
    }

    internal fun isBrowserTool(base: String): Boolean {
        val b = base.lowercase()
        // "browser_errand" is not treated as a web step.
        return b == "browser" || (b.startsWith("browser_") && b != "browser_errand")
    }

    /** The base name as plain words: underscores become spaces and runs of whitespace collapse. */
    internal fun trace(base: String): String = base.replace("_", " ")
        .split(Regex("\\s+")).filter(String::isNotEmpty).joinToString(" ")

    /** Sentence-case for display: `read` → `Read`. */
    internal fun sentence(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase() + s.substring(1)

    /**
     * The page shown as a destination — domain + path, scheme dropped, `www.` stripped — or
     * null when [raw] is not a clean http(s) URL with a host.
     */
    internal fun page(raw: String): String? {
        val url = raw.trim()
        if (url.isEmpty() || url.any { it.isWhitespace() }) return null
        val uri = try { URI(url) } catch (e: Exception) { return null }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        var host = uri.host?.lowercase() ?: return null
        if (host.isEmpty()) return null
        if (host.startsWith("www.")) host = host.drop(4)
        // Drop trailing slashes from the path.
        var path = uri.path ?: ""
        while (path.endsWith("/")) path = path.dropLast(1)
        return host + path
    }

    /** A tool detail as its page when it is a clean URL, otherwise as one clean line of words. */
    internal fun targetWords(target: String): String {
        if (page(target) != null) return page(target)!!
        return target.split(Regex("\\s+")).filter(String::isNotEmpty).joinToString(" ")
    }

}

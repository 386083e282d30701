package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkJson

/**
 * The files an output changed, each with its counts and, when present, its patch.
 */
data class OutputDiff(val files: List<File>) {

    data class File(
        val path: String,
        val added: Int? = null,
        val removed: Int? = null,
        /** Unified-format patch, or `null` when there is none. */
        val patch: String? = null,
    )

    /** One drawn line of a file's patch, with its old and new line numbers. */
    data class Line(val kind: Kind, val old: Int?, val new: Int?, val text: String, val id: Int) {
        enum class Kind { Hunk, Added, Removed, Same }
    }

    companion object {
        internal fun read(j: WorkJson) = OutputDiff(
            files = j.objects("files") { f ->
                File(f.required("path"), f.int("added"), f.int("removed"), f.string("patch"))
            } ?: emptyList(),
        )

        /** Splits a unified patch into numbered lines, skipping the file headers. */
        fun lines(patch: String): List<Line> {
            val out = mutableListOf<Line>()
            var oldLine = 0
            var newLine = 0
            var id = 0
            val rows = patch.split("\n")
            for ((i, raw) in rows.withIndex()) {
                when {
                    raw.startsWith("@@") -> {
                        // Hunk headers take an id too, so ids run 0, 1, 2… across every drawn
                        // line.
                        out += Line(Line.Kind.Hunk, null, null, raw, id++)
                        val parts = raw.split(" ").filter { it.isNotEmpty() }
                        if (parts.size >= 3) {
                            // For "@@ -12,5 +14,7 @@" the old count starts at 12 and the new at
                            // 14; a start that fails to parse resets to 0.
                            oldLine = parts[1].drop(1).split(",").firstOrNull()?.toIntOrNull() ?: 0
                            newLine = parts[2].drop(1).split(",").firstOrNull()?.toIntOrNull() ?: 0
                        }
                    }
                    // Checked before the single "+" and "-" cases, since "+++" and "---" file
                    // headers would otherwise be drawn as added and removed lines.
                    raw.startsWith("+++") || raw.startsWith("---") || raw.startsWith("diff ") ||
                        raw.startsWith("index ") || raw.startsWith("\\ ") ->
                        Unit
                    raw.startsWith("+") -> { out += Line(Line.Kind.Added, null, newLine++, raw.drop(1), id++) }
                    raw.startsWith("-") -> { out += Line(Line.Kind.Removed, oldLine++, null, raw.drop(1), id++) }
                    // The empty piece after a trailing newline is not a line of the patch.
                    raw.isEmpty() && id > 0 && i == rows.size - 1 -> Unit
                    else -> {
                        // A context line without its leading space, such as a bare empty line,
                        // still advances both counters.
                        out += Line(Line.Kind.Same, oldLine++, newLine++, if (raw.startsWith(" ")) raw.drop(1) else raw, id++)
                    }
                }
            }
            return out
        }
    }
}

package glass.relay.bridge.viewer

import glass.relay.bridge.diagnostics.AppAct

/**
 * The journal records for the output folder and the viewer: each act carries
 * its "action" name and "outcome" plus a few taxonomied fields.
 */
object ViewerJournal {

    /** How long the screen owes its first draw before the open reads failed. */
    const val FIRST_DRAW_TIMEOUT_MS = 20_000L

    /** Every screen the folder + viewer uses. */
    val screens: List<String> = listOf(
        "viewer", "viewer.mark",
        "viewer.versions", "viewer.compare", "viewer.folder",
    )

    /** A viewer-kind name mapped to the journal word set, never open. */
    fun kind(raw: String?): String = ViewerKind.of(raw).wire

    /** open delivery, taxonomied (an unknown transport string reads "none"). */
    fun via(raw: String?): String {
        val s = raw?.lowercase() ?: "none"
        return if (s in listOf("preview", "file", "", "card", "none")) s else "none"
    }

    /** viewer.open — its outcome, with the open time when known. */
    fun open(kind: String?, via: String?, ms: Long?, outcome: String, at: Long): AppAct {
        val map = mutableMapOf<String, AppAct.Value>(
            "action" to AppAct.Value.Id("viewer.open"),
            "outcome" to AppAct.Value.Id(outcome),
            "kind" to AppAct.Value.Id(kind(kind)),
            "via" to AppAct.Value.Id(via(via)),
        )
        ms?.let { map[""] = AppAct.Value.Number(it.coerceAtLeast(0L).toDouble()) }
        return AppAct(AppAct.Kind.ACTION, at, map)
    }

    /** viewer.folder.open — one file reached from the folder. */
    fun folderOpen(kind: ViewerKind, ms: Long?, outcome: String, at: Long) = act(
        "viewer.folder.open", outcome, at,
        buildMap {
            this["kind"] = AppAct.Value.Id(kind.wire)
            ms?.let { this[""] = AppAct.Value.Number(it.coerceAtLeast(0L).toDouble()) }
        },
    )

    /** viewer.mark.start --kind — the dictation sheet went live. */
    fun markStart(kind: String?, at: Long) =
        act("viewer.mark.start", "", at, mapOf("kind" to AppAct.Value.Id(kind(kind))))

    /** viewer.note.add — one note filed on the held file (no text on the record). */
    fun noteAdd(anchor: String, spoken: Boolean, outcome: String = "", at: Long) =
        act("viewer.note.add", outcome, at, mapOf(
            "anchor" to AppAct.Value.Id(anchor),
            "spoken" to AppAct.Value.Flag(spoken),
        ))

    /** viewer.notes.send — one ack of the batch (what was flagged, not what it said). */
    fun notesSend(asIs: Boolean, count: Int, outcome: String = "", at: Long) =
        act("viewer.notes.send", outcome, at, mapOf(
            "" to AppAct.Value.Flag(asIs),
            "" to AppAct.Value.Number(count.toDouble()),
        ))

    /** viewer.compare — one run; trouble carries its reason through outcome. */
    fun compare(kind: String?, outcome: String = "", at: Long) =
        act("viewer.compare", outcome, at, mapOf("kind" to AppAct.Value.Id(kind(kind))))

    /** viewer.share — the consent sheet's answer, never the staged path. */
    fun share(lasting: Boolean?, outcome: String = "", at: Long) =
        act("viewer.share", outcome, at,
            if (lasting == null) emptyMap() else mapOf("lasting" to AppAct.Value.Flag(lasting)))

    /** An outcome-only viewer act. */
    fun plain(name: String, outcome: String = "", at: Long) = act(name, outcome, at, emptyMap())

    internal fun act(
        name: String, outcome: String = "", at: Long, extra: Map<String, AppAct.Value>,
    ): AppAct = AppAct(AppAct.Kind.ACTION, at, extra.toMutableMap().apply {
        this["action"] = AppAct.Value.Id(name)
        this["outcome"] = AppAct.Value.Id(outcome)
    })
}

/*
 * Holds one work job as it arrives in a JSON-like payload. Every field except id is nullable and
 * defaults to null, so a missing key leaves its field null instead of failing the build. The
 * companion's read pulls each key from a WorkJson wrapper and hands nested plan steps and the
 * after block to their own read functions. decode passes a raw value to WorkJson.decode together
 * with read.
 */
package glass.relay.bridge.work

data class WorkJob(
    val id: String,
    val name: String? = null,
    val from: String? = null,
    val runtime: String? = null,
    val model: String? = null,
    val machine: String? = null,
    val mark: String? = null,

    val state: String? = null,
    val section: String? = null,

    val rank: Int? = null,

    val attentionAt: Long? = null,

    val line: String? = null,
    val lineAt: Long? = null,
    val lineFrom: String? = null,

    val plan: List<WorkPlanStep>? = null,

    val after: WorkAfter? = null,

    val waitingOn: String? = null,

    val question: String? = null,

    val card: String? = null,
    val outputs: List<String>? = null,
    val unseen: Int? = null,

    val proposal: String? = null,

    val trust: String? = null,
    val steerable: Boolean? = null,
    val unreachable: Boolean? = null,

    val startedAt: Long? = null,
    val updatedAt: Long? = null,
    val endedAt: Long? = null,
    val waitedMs: Long? = null,
    val personMs: Long? = null
) {
    companion object {
        // Wire keys are snake_case; each maps onto the matching camelCase field.
        internal fun read(j: WorkJson): WorkJob {
            // id is fetched first through required, the only lookup here that is not a nullable
            // getter. Every other field takes whatever its getter returns, null included.
            val id = j.required("id")
            // WorkAfter.read runs only when obj finds a nested object under "after", so a missing
            // block leaves after null. plan applies WorkPlanStep::read to each element that
            // objects returns.
            return WorkJob(
                id = id,
                name = j.string("name"),
                from = j.string("from"),
                runtime = j.string("runtime"),
                model = j.string("model"),
                machine = j.string("machine"),
                mark = j.string("mark"),
                state = j.string("state"),
                section = j.string("section"),
                rank = j.int("rank"),
                attentionAt = j.long("attention_at"),
                line = j.string("line"),
                lineAt = j.long("line_at"),
                lineFrom = j.string("line_from"),
                plan = j.objects("plan", WorkPlanStep::read),
                after = j.obj("after")?.let { WorkAfter.read(it) },
                waitingOn = j.string("waiting_on"),
                question = j.string("question"),
                card = j.string("card"),
                outputs = j.strings("outputs"),
                unseen = j.int("unseen"),
                proposal = j.string("proposal"),
                trust = j.string("trust"),
                steerable = j.bool("steerable"),
                unreachable = j.bool("unreachable"),
                startedAt = j.long("started_at"),
                updatedAt = j.long("updated_at"),
                endedAt = j.long("ended_at"),
                waitedMs = j.long("waited_ms"),
                personMs = j.long("person_ms")
            )
        }

        /**
         * read is passed as a function reference, so WorkJson.decode handles the raw input and
         * read only builds the job. The return type allows null.
         */
        fun decode(any: Any?): WorkJob? = WorkJson.decode(any, ::read)
    }
}

/*
 * Maps one output record from a WorkJson object onto an immutable data class. Only id is read
 * through required; every other property is nullable, defaults to null and stays null when its
 * reader returns nothing.
 */
package glass.relay.bridge.work

/**
 * One deliverable result, named by a stable `key`.
 */
data class WorkOutput(
    val id: String,
    val job: String? = null,
    val key: String? = null,
    val kind: String? = null,
    val title: String? = null,
    val version: Int? = null,
    val versions: Int? = null,
    val change: String? = null,
    val open: WorkOpen? = null,
    val picture: Boolean? = null,
    val size: Long? = null,
    val mime: String? = null,
    val pages: Int? = null,
    val seconds: Double? = null,
    val tested: WorkTested? = null,
    val machine: String? = null,
    val madeAt: Long? = null,
    val seen: Boolean? = null,
    val shared: WorkShare? = null,
    val pending: Boolean? = null,
    val settled: WorkSettled? = null,
) {
    companion object {
        /**
         * Each property is read under its own name as the key, except madeAt, which comes from
         * made_at. The nested open, tested, shared and settled records go to their own type's read
         * only when j.obj returns an object; otherwise they stay null.
         */
        internal fun read(j: WorkJson) = WorkOutput(
            id = j.required("id"),
            job = j.string("job"),
            key = j.string("key"),
            kind = j.string("kind"),
            title = j.string("title"),
            version = j.int("version"),
            versions = j.int("versions"),
            change = j.string("change"),
            open = j.obj("open")?.let(WorkOpen::read),
            picture = j.bool("picture"),
            size = j.long("size"),
            mime = j.string("mime"),
            pages = j.int("pages"),
            seconds = j.double("seconds"),
            tested = j.obj("tested")?.let(WorkTested::read),
            machine = j.string("machine"),
            madeAt = j.long("made_at"),
            seen = j.bool("seen"),
            shared = j.obj("shared")?.let(WorkShare::read),
            pending = j.bool("pending"),
            settled = j.obj("settled")?.let(WorkSettled::read),
        )

        /**
         * Hands the raw value to WorkJson.decode together with read, so all field mapping stays in
         * read.
         */
        fun decode(any: Any?): WorkOutput? = WorkJson.decode(any, ::read)
    }
}

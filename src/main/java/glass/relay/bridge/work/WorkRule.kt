/*
 * Holds one rule record built from a WorkJson object. `read` maps JSON fields to constructor
 * parameters in order, and `decode` hands `read` to WorkJson.decode as the builder.
 */
package glass.relay.bridge.work

/** A rule record read from WorkJson; every field but `id` is optional. */
data class WorkRule(
    val id: String,
    val text: String? = null,
    val job: String? = null,
    val from: List<String>? = null,
    val state: String? = null,
    val at: Long? = null
) {
    override fun toString(): String =
        "WorkRule(id=$id, text=$text, job=$job, from=$from, state=$state$at)"

    companion object {
        internal fun read(j: WorkJson): WorkRule = WorkRule(
            j.required(""),
            j.string("text"),
            j.string("job"),
            j.strings("from"),
            j.string("state"),
            j.long("")
        )

        /**
         * Accepts an untyped value; what happens when it is not a usable object is up to
         * WorkJson.decode.
         */
        fun decode(any: Any?): WorkRule? = WorkJson.decode(any, ::read)
    }
}

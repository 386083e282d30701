/*
 * Holds a set of optional fields read from a WorkJson object. read copies the scalar keys directly
 * and passes the nested message and booking objects to their own readers.
 */
package glass.relay.bridge.work

data class WorkOpen(
    val via: String? = null,
    val entry: String? = null,
    val live: Boolean? = null,
    val pad: String? = null,
    val install: String? = null,
    val message: WorkMessage? = null,
    val booking: WorkBooking? = null,
) {
    companion object {
        internal fun read(j: WorkJson): WorkOpen =
            WorkOpen(
                via = j.string("via"),
                entry = j.string("entry"),
                live = j.bool("live"),
                pad = j.string("pad"),
                install = j.string("install"),
                message = j.obj("message")?.let { WorkMessage.read(it) },
                booking = j.obj("booking")?.let { WorkBooking.read(it) },
            )
    }
}

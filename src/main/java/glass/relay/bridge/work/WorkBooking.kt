/*
 * Holds a booking's details as nullable fields and builds them from a WorkJson object, handing the
 * nested price and the list of lines to their own readers.
 */
package glass.relay.bridge.work

/** Booking details; each field is null when absent. */
data class WorkBooking(
    val what: String? = null,
    val `when`: String? = null,
    val where: String? = null,
    val price: WorkAmount? = null,
    val cancel: String? = null,
    val lines: List<WorkField>? = null,
) {
    companion object {
        /**
         * The price is read only when obj returns an object for "price"; otherwise it stays null.
         */
        internal fun read(j: WorkJson): WorkBooking = WorkBooking(
            what = j.string("what"),
            `when` = j.string("when"),
            where = j.string("where"),
            price = j.obj("price")?.let(WorkAmount::read),
            cancel = j.string("cancel"),
            lines = j.objects("lines", WorkField::read),
        )
    }
}

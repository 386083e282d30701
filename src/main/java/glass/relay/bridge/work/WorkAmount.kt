/*
 * Holds an optional value and currency, both read from JSON as strings by read.
 */
package glass.relay.bridge.work

data class WorkAmount(
    val value: String? = null,
    val currency: String? = null,
) {
    companion object {
        internal fun read(j: WorkJson) = WorkAmount(
            value = j.string("value"),
            currency = j.string("currency"),
        )
    }
}

/*
 * Holds a box lookup's result: a found record, or a refusal's fault.
 */
package glass.relay.bridge.box

sealed class BoxLookup {

    /** A box was found. */
    data class Found(override val record: BoxRecord) : BoxLookup()

    data class Refused(val fault: BoxDirectoryFault) : BoxLookup()

    /**
     * Refused keeps this null default.
     */
    open val record: BoxRecord? get() = null
}

package glass.relay.bridge.people

import glass.relay.bridge.box.BoxDirectoryFault

/**
 * The outcome of asking the server for the number saved on your own box. Three states that must stay
 * distinct: a saved number, no number saved yet, and a box the server could not be asked about.
 */
sealed class MobileNumberLookup {

    /** The number on record, in the E.164 shape the server stores. */
    data class Recorded(val value: String) : MobileNumberLookup()

    /** Asked, and there is no number on this box. */
    data object NotSet : MobileNumberLookup()

    /** The question was not answered this time. "Unknown", never "not set". */
    data class Refused(val fault: BoxDirectoryFault) : MobileNumberLookup()

    val number: String? get() = (this as? Recorded)?.value
}

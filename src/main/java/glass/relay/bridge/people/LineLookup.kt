package glass.relay.bridge.people

/**
 * What [RelayLines.get] found, held as three honest states rather than one list. Merging "not signed in"
 * with "no box" would look the same, and the two need opposite fixes - "have you a phone to answer with"
 * sends a person off to add a phone when the real answer is "sign in".
 */
sealed class LineLookup {
    /** You have one. */
    data class Line(val value: RelayLine) : LineLookup()

    /** We would be asking about somebody else. */
    data object SignedOut : LineLookup()

    /** The computer said no; [sentence] says what that means to a person. */
    data class Refused(val sentence: LineSentence) : LineLookup()

    /**
     * The line, however it came back. A refused lookup and a signed-out one both give null here.
     */
    val line: RelayLine? get() = (this as? Line)?.value
}

package glass.relay.bridge.people

/** The icon vocabulary the People shelf speaks. */
enum class PeopleGlyph {
    CALL_IN, CALL_OUT, MISSED_CALL, VOICEMAIL, TEXT, EMAIL, GLASSES, DM, CLOCK, PEOPLE,
}

package glass.relay.bridge.diagnostics

/** The reasons a record is refused, with their wire names. */
enum class AppEventRefusal(val wire: String) {
    // batch shape
    NotObject("not_object"),
    UnknownKey("unknown_key"),

    // the event's own envelope
    BadEid("bad_eid"),
    /**
     * Each wire string is the refusal text written out, so keep them unique and stable.
     */
    BadSeq("bad_seq"),
    BadAt("bad_at"),
    BadSid("bad_sid"),
    BadLaunch("bad_launch"),

    // the kind and its fields
    UnknownKind("unknown_kind"),
    BadScreen("bad_screen"),
    BadName("bad_name"),
    BadOutcome("bad_outcome"),
    BadMs("bad_ms"),
    BadFid("bad_fid"),
    BadFields("bad_fields"),
    /**
     * The ceiling depends on the kind: 12 fields in general, 24 for crash and hang.
     */
    TooManyFields("too_many_fields"),
    BadFieldKey("bad_field_key"),
    BadFieldValue("bad_field_value"),
    MissingScreen("missing_screen"),
    MissingName("missing_name"),

    // size
    EventTooBig("event_too_big"),
}

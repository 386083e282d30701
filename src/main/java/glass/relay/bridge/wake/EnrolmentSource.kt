package glass.relay.bridge.wake

/** Where an enrolment's audio came from. */
enum class EnrolmentSource(val raw: String) {
    Glasses("glasses"),
    Phone("phone");

    companion object {
        /** The source of an enrolment, given whether it was captured from the glasses' stream. */
        fun of(glassesStream: Boolean): EnrolmentSource =
            if (glassesStream) Glasses else Phone

        /**
         * Returns null when no entry's raw value matches; the comparison is exact and
         * case-sensitive.
         */
        fun fromRaw(raw: String): EnrolmentSource? = entries.firstOrNull { it.raw == raw }
    }
}

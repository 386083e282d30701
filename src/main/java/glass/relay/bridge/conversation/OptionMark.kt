package glass.relay.bridge.conversation

/** the mark drawn beside an option: radio or box, each plain or selected. */
enum class OptionMark {
    /**
     * Each plain mark is directly followed by its selected form.
     */
    Radio,
    RadioOn,
    Box,
    BoxOn
}

package glass.relay.bridge.goals

/// The three sections, each with its name and the sentence shown when it is empty.
enum class GrowthSection(val english: String, val emptyEnglish: String) {
    /**
     * Declaration order sets each section's ordinal and its place in entries.
     */
    Listen("Listen", "Nothing to hear yet"),
    Journal("Journal", "No entries yet"),
    Habits("Habits", "No habits yet"),
}

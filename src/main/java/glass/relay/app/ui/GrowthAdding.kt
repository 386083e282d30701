package glass.relay.app.ui

/** What is being added: an entry, pages, or a habit. */
enum class GrowthAdding {
  /**
   * Declaration order sets ordinals; reordering changes them.
   */
  Entry,
  Pages,
  Habit,
}

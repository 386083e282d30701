package glass.relay.bridge.computers

/** The word a computer's learning line is built from. */
enum class LearningWord { Learning, Starting, TryingAgain, Paused, PausedUntil, NeedsPermission, Off, NotOnThisComputer, On, Asking, ReadAt }

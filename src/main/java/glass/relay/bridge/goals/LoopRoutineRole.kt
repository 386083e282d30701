package glass.relay.bridge.goals

/** Which of the three a card detail may ask about. */
enum class LoopRoutineRole { Morning, Evening, Review }

package glass.relay.bridge.conversation

// What a card looks like right now, without saying which surface draws it.
data class CardLook(
  val showsBlocks: Boolean,
  val controls: Controls,
  val record: CardLabel?,
  val stateWord: CardWord?,
  val stateGlyph: StateGlyph?,
  val reason: String?,
  val links: List<Card.Button> = emptyList(),
  val working: Boolean = false,
) {
  /**
   * drawsControls is false only for None, so Sending still counts as offering controls, and
   * opening links stay hidden while an answer is on its way.
   */
  enum class Controls {
    // A live card waiting on an answer: answer controls draw.
    Live,

    // A live card with an answer on its way.
    Sending,

    // The card is not live: nothing is offered.
    None,
  }

  // Whether any control is offered at all, a question someone is waiting on or
  // an answer on its way.
  val drawsControls: Boolean
    get() = controls != Controls.None
}

package glass.relay.bridge.life

/**
 * The `data` of the agent's `result.automations` (its `re` per request), as pure
 * data.
 */
data class AutomationList(
  val re: String? = null,
  val automations: List<AutomationRow> = emptyList(),
) {
  /** Display order: rows offering Pause first, then rows offering Resume, then
   *  rows that need a card; the sort is stable, so the incoming order survives
   *  within a group. */
  val ordered: List<AutomationRow>
    get() = automations.withIndex()
      .sortedWith(compareBy({ rank(it.value) }, { it.index }))
      .map { it.value }

  /**
   * The when is exhaustive over Control, so adding a Control variant fails to compile until it is
   * given a rank here.
   */
  private fun rank(r: AutomationRow): Int = when (r.control) {
    AutomationRow.Control.Pause -> 0
    AutomationRow.Control.Resume -> 1
    is AutomationRow.Control.NeedsCard -> 2
  }
}

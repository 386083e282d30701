package glass.relay.app.ui

import glass.relay.bridge.goals.GrowthGoal

/** Opens the captured goal through the given callback. */
internal class GoalOpener(
    private val onOpenGoal: (String) -> Unit,
    private val goal: GrowthGoal,
) : () -> Unit {
    /**
     * The goal's id is read on each call, so the callback only receives the id.
     */
    override fun invoke() = onOpenGoal(goal.id)
}

/*
 * Names which figure is shown. Only IdiotIndex gets its own formatting in LoopFigure.of.
 */
package glass.relay.bridge.goals

enum class LoopFigureKind {
    Now,
    BestPractice,
    Floor,
    IdiotIndex,
    Saves,
    Baseline,
    ThisWeek,
    GoalPace,
    Result,
    Counter,
}

/*
 * Names each request Growth can send, paired with the dotted string that goes on the wire.
 */
package glass.relay.bridge.goals

/** Every action Growth can request, with its wire name. */
enum class GrowthVerb(val wire: String) {
    /**
     * Each wire string is an area and an action joined by a dot.
     */
    PracticeNext("practice.next"), PracticeGrade("practice.grade"),
    CardAccept("card.accept"),
    CardSuspend("card.suspend"),
    ListenPlay("listen.play"), ListenPosition("listen.position"),
    ListenSkip("listen.skip"), ListenRefresh("listen.refresh"),
    JournalAdd("journal.add"),
    JournalList("journal.list"),
    JournalRead("journal.read"),
    JournalEdit("journal.edit"),
    HabitAdd("habit.add"),
    HabitDid("habit.did"),
    HabitRemove("habit.remove"),
    TrackAdd("track.add"),
    TrackCards("track.cards"),
    JournalPlay("journal.play"),
    GoalsPast("goals.past"),
    ProposalKeep("proposal.keep"),
    ProposalDismiss("proposal.dismiss"),
    BootstrapRun("bootstrap.run"),
    /**
     * These share the action word status and differ only by area.
     */
    TrackStatus("track.status"), StepStatus("step.status"),
    PlanRun("plan.run");
}

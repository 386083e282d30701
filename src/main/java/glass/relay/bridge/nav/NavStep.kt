package glass.relay.bridge.nav

/**
 * The outcome of [NavRules.step]. Answer already holds the result; Open holds the links to try in
 * order, each with where it leads; Notify holds the link the notification carries.
 */
sealed class NavStep {
    data class Answer(val result: NavResult) : NavStep()
    data class Open(val links: List<Pair<String, NavPlace>>) : NavStep()
    data class Notify(val link: String, val place: NavPlace) : NavStep()
}

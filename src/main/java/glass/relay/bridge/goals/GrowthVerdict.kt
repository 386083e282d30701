/*
 * Two outcomes, missed and got, each with its wire string.
 */
package glass.relay.bridge.goals

enum class GrowthVerdict(val wire: String) {
    Missed("missed"),
    Got("got"),
}

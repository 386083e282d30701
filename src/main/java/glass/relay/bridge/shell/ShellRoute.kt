/*
 * Defines the closed set of screens the shell can navigate to. Argument-free screens are data
 * objects, and the others are data classes carrying the id, name, week or date they need. Because
 * the class is sealed, exhaustive `when` expressions over it stop compiling until a new route is
 * handled.
 */
package glass.relay.bridge.shell

// Back-stack route type for the shell's push/pop navigation.
sealed class ShellRoute {
    /**
     * Data class equality compares `name`, so two ScoreHistory routes with the same name are
     * equal.
     */
    data class ScoreHistory(val name: String) : ShellRoute()

    data object Store : ShellRoute()
    data object Earlier : ShellRoute()
    data object Floors : ShellRoute()
    data object LoopDays : ShellRoute()
    data class LoopReview(val week: String) : ShellRoute()
    data object CoachingNotes : ShellRoute()
    data object MadeForYou : ShellRoute()
    data object Deletions : ShellRoute()

    data object Photos : ShellRoute()

    data class Scratchpad(val id: String) : ShellRoute()

    data object CompanyNumber : ShellRoute()
    data object People : ShellRoute()
    data object PeopleSettings : ShellRoute()
    data object Fitness : ShellRoute()
    data object Automations : ShellRoute()
    data object Footage : ShellRoute()
    data object Finance : ShellRoute()

    data object Projects : ShellRoute()
    /**
     * This project id is a Long, while the other id-bearing routes use Strings.
     */
    data class Project(val id: Long) : ShellRoute()

    data class Thread(val id: String) : ShellRoute()
    data object Growth : ShellRoute()
    data class TeardownCard(val id: String) : ShellRoute()
    data class Done(val id: String) : ShellRoute()
    data class Calendar(val date: String) : ShellRoute()

    data class Record(val date: String) : ShellRoute()
    data class Person(val id: String) : ShellRoute()
    data class Call(val id: String) : ShellRoute()
    // `open` defaults to blank when there is nothing to open.
    data class Notes(val open: String = "") : ShellRoute()
    /**
     * Extends Record's date with a Long `at` and a nullable `moment`.
     */
    data class RecordAt(val date: String, val at: Long, val moment: String?) : ShellRoute()
    data class App(val id: String) : ShellRoute()
    data class Goal(val id: String) : ShellRoute()
    data class Job(val rowID: String) : ShellRoute()
}

package glass.relay.bridge.live

import glass.relay.bridge.push.AlertPush

/**
 * The live feed's view of a tap. [App][LiveOpen.App] is the floor, so an
 * unknown kind lands the user in the app rather than throwing. Keys on
 * **kind + id**.
 */
sealed class LiveOpen {
    /** A tool still running → open its transcript row, keyed by the job id. */
    data class Running(val job: String) : LiveOpen()
    /** A tool just finished → its done card. */
    data class Finished(val job: String) : LiveOpen()
    /** A teardown card / plain chat card → the conversation. */
    data class ConversationCard(val id: String) : LiveOpen()
    /** A tapped reminder → the notes tab. */
    data class Reminder(val id: String) : LiveOpen()
    /** A push tapped on the glass; routes through its [AlertPush.Route]. */
    data class Pushed(val route: AlertPush.Route) : LiveOpen()
    /** Nothing recorded: the foreground app. The floor. */
    data object App : LiveOpen()

    /** What the tap resolves to on **this** surface. */
    sealed class Target {
        data class Job(val rowID: String) : Target()
        data class Done(val id: String) : Target()
        data object Conversation : Target()
        data object Feed : Target()
        /**
         * Shares its name with LiveOpen.Running. Inside LiveOpen the bare name means the tap, so
         * keep the Target prefix.
         */
        data object Running : Target()
        data class Notes(val id: String) : Target()
        /**
         * Null when the push had no check-in id, because pushed turns a blank id into null.
         */
        data class Progress(val checkInFor: String?) : Target()
        data object Finance : Target()
        data class Review(val week: String?) : Target()
        data class People(val call: String?) : Target()
        data class TeardownCard(val id: String) : Target()
        data class Reveal(val day: String) : Target()
        data object Nowhere : Target()
    }

    /**
     * Resolve a tap on the feed's own surface. [Running] opens its row, else
     * the running view; [Finished] opens its done card, else the feed.
     */
    fun resolve(
        sessionRows: Collection<String>,
        doneBySession: Map<String, String>,
    ): Target = when (this) {
        is Running -> if (job in sessionRows) Target.Job(job) else Target.Running
        is Finished -> doneBySession[job]?.let { Target.Done(it) } ?: Target.Feed
        is ConversationCard -> Target.Conversation
        // Same landing as a push with Route.None, the other way to reach the floor.
        App -> Target.Nowhere
        is Reminder -> Target.Notes(id)
        is Pushed -> when (route) {
            AlertPush.Route.None -> Target.Nowhere
            // A Notes push carries no id, so the notes tab opens with an empty one.
            AlertPush.Route.Notes -> Target.Notes("")
            AlertPush.Route.Finance -> Target.Finance
            is AlertPush.Route.Card -> Target.Conversation
            is AlertPush.Route.Progress -> Target.Progress(route.checkInFor)
            is AlertPush.Route.TeardownCard -> Target.TeardownCard(route.id)
            is AlertPush.Route.WeeklyReview -> Target.Review(route.week)
            is AlertPush.Route.People -> Target.People(route.call)
            is AlertPush.Route.ScoresReveal -> Target.Reveal(route.day)
        }
    }

    /** The serialized kind of this tap; pushes carry [PUSH] plus the route name. */
    fun kind(): String = when (this) {
        is Running -> "running"
        is Finished -> "finished"
        is ConversationCard -> "card"
        is Reminder -> "reminder"
        is Pushed -> PUSH + when (route) {
            // pushed has no "none" branch, so this kind decodes to App.
            AlertPush.Route.None -> "none"
            AlertPush.Route.Notes -> "notes"
            AlertPush.Route.Finance -> "finance"
            is AlertPush.Route.Progress -> "progress"
            is AlertPush.Route.TeardownCard -> "teardown"
            is AlertPush.Route.WeeklyReview -> "review"
            is AlertPush.Route.People -> "people"
            is AlertPush.Route.ScoresReveal -> "reveal"
            is AlertPush.Route.Card -> "card"
        }
        // "app" hits the else branch in of, so App round-trips.
        App -> "app"
    }

    /** The id this tap hangs on — empty for a plain app. */
    fun id(): String = when (this) {
        is Running -> job
        is Finished -> job
        is ConversationCard -> id
        is Reminder -> id
        is Pushed -> when (route) {
            is AlertPush.Route.WeeklyReview -> route.week.orEmpty()
            is AlertPush.Route.People -> route.call.orEmpty()
            is AlertPush.Route.Progress -> route.checkInFor.orEmpty()
            is AlertPush.Route.TeardownCard -> route.id
            is AlertPush.Route.ScoresReveal -> route.day
            is AlertPush.Route.Card -> route.id
            else -> ""
        }
        App -> ""
    }

    companion object {
        /** Kind prefix for a lifted bridge push; the tail is the route name. */
        const val PUSH = "push."

        /** Lift the bridge's own [AlertPush.Route]; None is the plain [App]. */
        fun forPush(route: AlertPush.Route): LiveOpen = when (route) {
            // So Pushed(None) never comes from here. If built directly, it serializes as
            // "push.none", which of reads back as App.
            AlertPush.Route.None -> App
            is AlertPush.Route.Card -> ConversationCard(route.id)
            else -> Pushed(route)
        }

        /** Lift what this class's own [kind]/[id] serialized. */
        fun of(kind: String?, id: String?): LiveOpen {
            // Null or whitespace-only ids become "", so of("running", "  ") falls to App while
            // of("running", " j1 ") gives Running("j1").
            val key = id?.trim().orEmpty()
            // Checked before the plain kinds, so "push.card" goes through pushed and comes back as
            // ConversationCard, matching what forPush makes of a Card route.
            if (kind?.startsWith(PUSH) == true) return pushed(kind, key)
            return when (kind) {
                "running" -> Running(key).takeIf { key.isNotEmpty() } ?: App
                "finished" -> Finished(key).takeIf { key.isNotEmpty() } ?: App
                "card" -> ConversationCard(key)
                "reminder" -> Reminder(key)
                else -> App
            }
        }

        private fun pushed(kind: String, id: String): LiveOpen {
            // A bare "push." leaves an empty tab, which matches no branch and lands on App.
            val tab = kind.removePrefix(PUSH)
            // Teardown and reveal need an id; a blank one falls back to the app.
            // Progress, Review and People carry null for a blank id.
            val route: AlertPush.Route = when (tab) {
                "progress" -> AlertPush.Route.Progress(checkInFor = id.ifEmpty { null })
                "finance" -> AlertPush.Route.Finance
                "notes" -> AlertPush.Route.Notes
                "review" -> AlertPush.Route.WeeklyReview(week = id.ifEmpty { null })
                "people" -> AlertPush.Route.People(call = id.ifEmpty { null })
                "teardown" -> AlertPush.Route.TeardownCard(id).takeIf { id.isNotEmpty() } ?: return App
                "reveal" -> AlertPush.Route.ScoresReveal(id).takeIf { id.isNotEmpty() } ?: return App
                "card" -> return ConversationCard(id)
                else -> return App
            }
            // Only routes that forPush would also keep as Pushed reach here, since None and Card
            // were handled before.
            return Pushed(route)
        }
    }
}

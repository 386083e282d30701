package glass.relay.bridge.diagnostics

import glass.relay.bridge.calls.ScreenAlert
import glass.relay.bridge.push.AlertPush

/**
 * Records opens of notifications as [AppEventKind.NotifyOpen] events, with the notice's kind
 * reduced to a known category.
 */
object NotifyOpen {
    val CATEGORIES: Set<String> = setOf("running", "finished", "card", "reminder", "app", "link", "other")

    /**
     * The category for the open, read off the card kind the user is opening. A kind outside
     * [CATEGORIES] counts as "other".
     */
    fun category(kind: String?): String = if (kind != null && kind in CATEGORIES) kind else "other"

    /** Records that the user opened a notice. */
    fun opened(kind: String?, events: AppEvents = AppEvents.shared) {
        events.record(
            AppEventKind.NotifyOpen,
            name = category(kind),
            fields = mapOf("action" to AppEventValue.Id("open")),
        )
    }

    /**
     * Records an action on a pushed notice. A kind this build doesn't know counts as "other".
     */
    fun pushed(kind: String?, action: String, events: AppEvents = AppEvents.shared) {
        events.record(
            AppEventKind.NotifyOpen,
            name = pushCategory(kind),
            fields = mapOf("action" to AppEventValue.Id(action)),
        )
    }

    fun pushCategory(kind: String?): String = when {
        kind == null -> "other"
        kind in AlertPush.Kind.entries.map { it.wire } -> kind
        ScreenAlert.Kind.of(kind) != null -> kind
        else -> "other"
    }
}

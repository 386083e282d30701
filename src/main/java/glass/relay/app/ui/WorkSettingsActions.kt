/*
 * Runs a work act through the hub and, once the hub reports back, journals the action with fields
 * built from the outcome of its result or failure.
 */
package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkSession

/** Drives work sessions from settings: act, then journal the outcome. */
internal class WorkSettingsActions(private val hub: ConversationHub) {

    /**
     * The fields lambda receives only the outcome string, not the raw result or failure.
     */
    fun send(
        act: WorkAct,
        about: String,
        action: WorkJournal.Action,
        fields: (outcome: String) -> Map<String, AppAct.Value>,
    ) {
        hub.workAct(act, about) { result, failure ->
            journalWork(action, fields(WorkSession.outcome(result, failure)))
        }
    }
}

package glass.relay.app.conversation

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppJournal

/** Records an act on the given journal. */
internal class AppActLogger(private val journal: AppJournal) : (AppAct) -> Unit {
    /**
     * Makes the same call as AppActRecorder: the act goes to the journal.
     */
    override fun invoke(act: AppAct) = journal.record(act)
}

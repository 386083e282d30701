package glass.relay.app.conversation

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppJournal

/** Records an act on the given journal. */
internal class AppActRecorder(private val journal: AppJournal) : (AppAct) -> Unit {
    /**
     * Records every act passed in; nothing is filtered or deduplicated here.
     */
    override fun invoke(act: AppAct) = journal.record(act)
}

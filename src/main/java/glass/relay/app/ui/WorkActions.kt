package glass.relay.app.ui

import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.jobs.SessionRequest
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkLinkFailure
import glass.relay.bridge.work.WorkResult

/**
 * What needs done when the person acts on the work, bundled in one place.
 */
class WorkActions(
    val refresh: ((() -> Unit) -> Unit),
    val reloadFeed: () -> Unit,
    val act: (WorkAct, String?, (WorkResult, WorkLinkFailure) -> Unit) -> Unit,
    val setPassed: (List<String>) -> Unit,
    val looked: () -> Unit,
    val openJob: (String) -> Unit,
    val openDone: (String) -> Unit,
    val openEarlier: () -> Unit,
    val actOnIdea: (String, Boolean, String) -> Unit,
    val answerCard: (CardLine, CardPress, FeedItem?) -> Unit,
    val say: (String) -> Unit,
    val answerSession: (String, SessionRequest, String) -> Unit,
    val sendToJob: (String, String) -> Unit,
    val more: ((() -> Unit) -> Unit),
)

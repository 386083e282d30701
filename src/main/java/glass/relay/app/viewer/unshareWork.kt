/*
 * Calls unshare with the output's id, whether the current board lists that id, a callback that
 * stores the output it receives in fetched, and a notice setter.
 */
package glass.relay.app.viewer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.work.WorkOutput
import glass.relay.bridge.work.WorkSession
import kotlinx.coroutines.CoroutineScope

/** Stop offering [made] from here. */
internal suspend fun unshareWork(
    hub: ConversationHub,
    made: WorkOutput,
    context: Context,
    work: State<WorkSession.State>,
    fetched: MutableState<WorkOutput?>,
    scope: CoroutineScope,
    notice: MutableState<String?>,
    noticeSeq: MutableIntState,
) {
    // The board check reads work.value once at call time, so later board changes do not alter the
    // value passed.
    unshare(
        hub,
        made.id,
        work.value.board.outputs.containsKey(made.id),
        {
            fetched.value = it
        },
        noticeSetter(scope, notice, noticeSeq),
        context,
    )
}

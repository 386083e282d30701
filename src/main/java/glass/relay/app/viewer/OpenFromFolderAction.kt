/*
 * Wraps the screen state needed to open a folder entry in one (FolderRow) -> Unit callback, so a
 * list row passes only the tapped row and openFromFolder gets everything else.
 */
package glass.relay.app.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.viewer.FolderPlace
import glass.relay.bridge.viewer.FolderRow
import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.ViewingPace
import glass.relay.bridge.work.WorkOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class OpenFromFolderAction(
    private val stage: ViewerStage, private val folderPlace: MutableState<FolderPlace>,
    private val fileOpenedAt: MutableState<Long?>, private val playerKey: MutableIntState,
    private val scope: CoroutineScope, private val pace: MutableState<ViewingPace?>,
    private val heldViewing: MutableState<Job?>, private val output: WorkOutput,
    private val shownVersion: Int?, private val folderFile: OutputFile?, private val hub: ConversationHub,
) : (FolderRow) -> Unit {
    /**
     * The row goes last, after the held arguments in constructor order; shownVersion and
     * folderFile are fixed when the instance is built, so a new instance is needed to pass changed
     * values.
     */
    override fun invoke(p1: FolderRow) = openFromFolder(stage, folderPlace, fileOpenedAt, playerKey, scope, pace, heldViewing, output, shownVersion, folderFile, hub, p1)
}

/*
 * Bundles the viewer's state holders, output, scope and opener into a no-argument callback that
 * runs retry with all of them.
 */
package glass.relay.app.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import glass.relay.app.RelayApplication
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.WorkVersion
import glass.relay.bridge.work.WorkOutput
import kotlinx.coroutines.CoroutineScope

internal class RetryAction(
    private val stage: ViewerStage, private val output: WorkOutput, private val scope: CoroutineScope,
    private val prepared: MutableState<ViewerPrepared?>,
    private val reader: MutableState<OutputReader?>, private val app: RelayApplication,
    private val readerTried: MutableState<Boolean>, private val open: OutputViewer.Open,
    private val fetched: MutableState<WorkOutput?>, private val playerKey: MutableIntState,
    private val versions: MutableState<List<WorkVersion>>,
) : () -> Unit {
    /**
     * Each call passes the same holder objects, so retry may write prepared, reader, readerTried,
     * fetched, playerKey and versions, and the screen reading them sees the new values.
     */
    override fun invoke() = retry(stage, output, scope, prepared, reader, app, readerTried, open, fetched, playerKey, versions)
}

package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.computers.JoinedComputer

/**
 * On leaving the computer page, closes the session's computer connection
 * ([YourAISession.closeComputer]) and reports the visited computer to
 * [YourAISession.leftComputerRemoval].
 */
class ComputerPageDisposeResult(
    private val session: YourAISession,
    private val computer: JoinedComputer
) : DisposableEffectResult {
    override fun dispose() {
        // This runs each time the effect leaves composition. The connection is closed before the
        // computer's name is reported.
        session.closeComputer()
        session.leftComputerRemoval(computer.name)
    }
}

package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.wake.EnrolmentSession

/** [DisposableEffect] result that closes the enrolment session when the
 * sheet leaves composition. */
class SessionCloser(private val session: EnrolmentSession) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the session
     * ends with the sheet.
     */
    override fun dispose() {
        session.close()
    }
}

/*
 * Waits six seconds, then calls onNoticed unless cancelled meanwhile.
 */
package glass.relay.app.ui

import kotlinx.coroutines.delay

internal suspend fun dismissNoticeAfterDelay(onNoticed: () -> Unit) {
    delay(6000L)
    onNoticed()
}

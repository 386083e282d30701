/*
 * Suspend function that returns askEveryDay's answer for the typed text, holding the app and text
 * until it is invoked.
 */
package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.DayArchive
import kotlinx.coroutines.CoroutineScope

internal class DayAnswer(private val app: RelayApplication, private val typed: String) : suspend (CoroutineScope) -> DayArchive.Answer? {
    /**
     * Ignores the scope passed in.
     */
    override suspend operator fun invoke(p1: CoroutineScope): DayArchive.Answer? = askEveryDay(app, typed)
}

package glass.relay.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/**
 * The glasses pairing step ([ConnectGlassesBeat]).
 *
 * Picking glasses stores the pair in [RelayPrefs], marks the glasses for replay while the setup
 * is being replayed, and bumps the [revision] counter.
 */
internal class RelayAppContent(
    private val prefs: RelayPrefs,
    private val earbuds: () -> Unit,
    private val revision: MutableIntState,
) {
    @Composable
    fun Content() {
        ConnectGlassesBeat(
            onPair =
                remember(prefs) {
                    { name, mac ->
                        prefs.choosePair(name, mac)
                        // The replay mark is set only during a setup replay; an ordinary pairing
                        // leaves replayGlasses as it was.
                        if (prefs.replayingSetup) prefs.replayGlasses = true
                        // Every pick bumps the counter, even for the same pair (for example 3
                        // becomes 4), so readers of revision recompose.
                        revision.intValue = revision.intValue + 1
                    }
                },
            onNotNow = remember(earbuds) { { earbuds() } },
        )
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow

import kotlin.jvm.internal.Ref

/**
 * Keeps the list's scroll at its end as content grows: collects `scroll.maxValue` with an
 * [AutoScrollCollector], starting from an unknown (-1) edge so the first value snaps.
 */
private class AutoScrollTask(
    private val scroll: ScrollState,
    private val viewport: Int,
    private val still: Boolean,
) {
    suspend operator fun invoke() {
        val known = Ref.IntRef()
        // The -1 start marks the edge unknown, so the first value snaps; a non-negative start
        // would be treated as a real edge.
        known.element = -1
        snapshotFlow { scroll.maxValue }.collect(AutoScrollCollector(known, scroll, viewport, still))
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.work.WorkLayout

/** Heading of the ready section, marked first when no waiting or working rows come before it. */
internal class WorkColumnSectionHeading(
    private val layout: WorkLayout,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The heading is first only when both the waiting and working lists are empty, even if ready
     * has no rows.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeading(
            stringResource(R.string.work_ready),
            first = layout.waiting.isEmpty() && layout.working.isEmpty(),
        )
    }
}

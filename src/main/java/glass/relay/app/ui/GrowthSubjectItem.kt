/*
 * Renders one growth goal subject as a lazy list item, wrapping its group content in a GrowthGroup
 * and passing the GrowthPage callback through unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.GrowthGoalSubject

class GrowthSubjectItem(
    private val subject: GrowthGoalSubject,
    private val open: (GrowthPage) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        GrowthGroup {
            GrowthSubjectGroupContent(
                subject = subject,
                open = open,
            )
        }
    }
}

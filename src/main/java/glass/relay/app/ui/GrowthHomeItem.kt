/*
 * Puts the growth home entry in a GrowthGroup whose content reports every page through open.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.GrowthState

@Composable
fun GrowthHomeItem(state: GrowthState?, open: (GrowthPage) -> Unit) {
    GrowthGroup {
        GrowthHomeGroupContent(state, open)
    }
}

@Composable
private fun GrowthHomeGroupContent(state: GrowthState?, open: (GrowthPage) -> Unit) {
        // Calls open once per page, in growthPageOrder's order, on each composition of this
        // content.
        for (page in growthPageOrder) open(page)
}

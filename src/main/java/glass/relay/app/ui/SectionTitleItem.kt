/*
 * Emits a section heading as lazy list item content, using cardSectionTitle's text for the section
 * in mid ink at 14 sp semibold.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopCardSection

class SectionTitleItem(
    private val section: LoopCardSection,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            cardSectionTitle(section),
            color = Palette.inkMid,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/*
 * Shows a plain note as a full-width item in a rounded card that has the same background and
 * corner radius as the floors card.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.FloorsScreenNoteItem(note: String) {
    // Padding comes after background, so the 16 dp inset falls inside the coloured card and not
    // around it.
    Text(
        text = note,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Palette.surface, RoundedCornerShape(24.dp))
                .padding(16.dp),
        color = Palette.ink,
        fontSize = 16.sp,
    )
}

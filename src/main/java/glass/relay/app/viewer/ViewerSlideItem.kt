/*
 * Renders one row of a lazy slide list: the PDF page at index i, clipped to rounded corners, above
 * a numbered label that also serves as the row's merged accessibility description. Indexes are
 * zero-based, while the numbers shown and stored are one-based. In marking mode a tap pins a note
 * to that slide; otherwise it records the index in the shared open state and moves the stage's
 * place to that slide.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.viewer.ViewerPlace

/** One slide row: the page image, with its label underneath. */
internal class ViewerSlideItem(
    private val stage: ViewerStage,
    private val open: MutableState<Int?>,
    private val pdf: PdfDoc,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Index 0 becomes slide 1, so the label, the tap telemetry value and stage.place all use
        // one-based numbers.
        val number = i + 1
        val label = stringResource(R.string.viewer_slide, number)
        Column(
            Modifier
                .fillMaxWidth()
                .tapClickable(
                    "viewer.slides.slide", ControlKind.GO, number.toString(),
                    role = Role.Button,
                ) {
                    if (stage.marking) {
                        // While marking, a tap pins a note to this slide.
                        stage.place = stage.place.copy(slide = number)
                        // Place is set before mark is called, so any read of stage.place inside it
                        // sees this slide.
                        stage.mark(ViewerNotes.slide(number), null)
                    } else {
                        // open keeps the zero-based index, unlike place, which gets the one-based
                        // number.
                        open.value = i
                        stage.place = stage.place.copy(slide = number)
                    }
                }
                .semantics(mergeDescendants = true) { contentDescription = label },
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PdfPage(pdf, i, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)))
            Text(
                label,
                style = RelayType.figures(RelayType.time.copy(fontWeight = FontWeight.Medium)),
                color = Palette.inkMid,
            )
        }
    }
}

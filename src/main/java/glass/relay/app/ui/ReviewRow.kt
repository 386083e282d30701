/*
 * Renders a loop review as one full-width, tappable row, packaged as a composable function object
 * so it can go anywhere a `@Composable () -> Unit` is expected. A tap is recorded through
 * `tapClickable` under "goals.loop_review" as a GO control and then hands the review's week start
 * to `onOpenReview`. The row shows a square glyph, a weighted text column of up to three lines and
 * a trailing chevron.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.LoopReview
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * The latest loop review line as one row, tapping through to the full review.
 * Without a line the review title is shown instead.
 */
internal class ReviewRow(
    private val onOpenReview: (String) -> Unit,
    private val review: LoopReview,
    private val figure: String?,
    private val locale: Locale,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // `tapClickable` comes before `heightIn` and `padding`, so the tap area includes the
        // padding, and the row is at least 44dp tall. The merged semantics let accessibility
        // services treat the texts as a single button.
        Row(
            modifier =
                Modifier.fillMaxWidth().tapClickable("goals.loop_review", ControlKind.GO, role = Role.Button) {
                    // The week's `from` value is the key passed to the caller to open this review.
                    onOpenReview(review.week.from)
                }.heightIn(min = 44.dp).padding(horizontal = 16.dp, vertical = 8.dp)
                    .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolSquare(ReviewGlyph)
            // `weight(1f)` gives the column all leftover width, which keeps the chevron at the
            // row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = review.line ?: stringResource(R.string.review_title),
                    color = Palette.ink,
                    fontSize = 16.sp,
                )
                // A null `figure` leaves out this line entirely.
                figure?.let {
                    Text(text = it, color = Palette.ink, fontSize = 14.sp)
                }
                // When `text(locale)` returns null, no date line is drawn.
                review.week.text(locale)?.let {
                    Text(text = it, color = Palette.inkMid, fontSize = 14.sp)
                }
            }
            // With a null `contentDescription` the chevron is not announced separately.
            Icon(
                imageVector = Glyph.chevron,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Palette.inkDim,
            )
        }
    }
}

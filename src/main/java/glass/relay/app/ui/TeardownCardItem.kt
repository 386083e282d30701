package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCard

import java.util.Locale

/**
 * The header item of a teardown card: the period title beside the teardown
 * glyph, the headline if there is one, a note when the card is too thin, and
 * the body's evidence if there is any.
 */
internal class TeardownCardItem(
    private val card: LoopCard, private val body: LoopCard.Body, private val locale: Locale?,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Spacing applies only between children actually emitted, so a missing headline or note
        // leaves no gap.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the glyph as decorative; the title text beside
                // it carries the meaning.
                Icon(teardownGlyph, null, Modifier.size(20.dp), Palette.inkMid)
                Spacer(Modifier.width(8.dp))
                // When the period gives no text for this locale, the generic card title string
                // stands in.
                Text(
                    card.period.text(locale!!) ?: stringResource(R.string.card_title),
                    color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            card.headline?.let { Text(it, color = Palette.ink, fontSize = 16.sp) }
            // The too-thin note always comes before any evidence note.
            if (card.tooThin) CardNote(stringResource(R.string.card_too_thin))
            body.evidence?.let { CardNote(it) }
        }
    }
}

/*
 * Lays out every share in a card body's portfolio, one after another. Each share is a row with its
 * area and optional goal on the left and its hours figure, formatted for the given locale, on the
 * right. The hours reason and the share note follow underneath as separate notes. An 8 dp spacer
 * separates consecutive shares.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopFigure
import glass.relay.bridge.goals.LoopFigureKind
import java.util.Locale

class PortfolioContent(
    private val body: LoopCard.Body,
    private val locale: Locale,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        body.portfolio.forEachIndexed { index, share ->
            if (index > 0) Spacer(Modifier.size(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    CardFinding(share.area)
                    share.goal?.let { CardNote(it) }
                }
                // Shares without hours show a dash instead of a figure
                val text = share.hours?.let { figureText(LoopFigure.of(LoopFigureKind.Now, it, locale)) } ?: "—"
                Text(text, color = Palette.ink, fontSize = 16.sp)
            }
            // The reason is read through hours, so it appears only when a share has hours and
            // those hours carry a reason.
            share.hours?.reason?.let { CardNote(it) }
            share.note?.let { CardNote(it) }
        }
    }
}

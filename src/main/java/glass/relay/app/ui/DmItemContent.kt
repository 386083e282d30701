/*
 * Renders one direct-message bubble per lazy-list index. The item at that index sits on the left
 * when it is theirs and on the right otherwise, and shows its text, an attachment label and a
 * timestamp.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.people.DmItem

internal class DmItemContent(private val items: List<DmItem>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws for an index outside the list, so the list passed in must match the item
        // count the lazy list was given.
        val it = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (it.isTheirs) Arrangement.Start else Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The bubble takes 80% of the row's width, which leaves a 20% gap on the opposite
            // side. Theirs gets the surface colour and the others get the raised colour.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (it.isTheirs) Palette.surface else Palette.raised)
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Empty text is skipped, so an attachment-only message shows just the label and
                // the time.
                if (it.text.isNotEmpty()) {
                    Text(
                        text = it.text,
                        color = Palette.ink,
                        style = RelayType.body,
                    )
                }
                if (it.attachment != null) {
                    Text(
                        text = stringResource(R.string.crm_attachment),
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                }
                // The timestamp is unconditional and always comes last.
                Text(
                    text = peopleWhen(it.at),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                )
            }
        }
    }
}

/*
 * Renders one mail message as a column of up to three sections, each drawn only when its data is
 * non-empty: header rows, the shown body, and attachment rows. Header labels come from mailLabel,
 * and the widest one, measured in RelayType.meta, sets a single width shared by every label so the
 * values line up. Header values and the body sit in selection containers, so their text can be
 * selected. Each attachment row shows text built by IntentMail.attachment with a file-size
 * formatter from the current context, and that same text is the row's only accessibility
 * description.
 */
package glass.relay.app.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.conversation.IntentMail

/**
 * Labeled rows, the body, then attachments.
 *
 * Header values wrap; each attachment row stays on one line and ellipsizes.
 */
@Composable
fun CardMailView(message: IntentMail) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (message.rows.isNotEmpty()) {
            // Pin the label column to the widest of the labels.
            val labels = message.rows.associate { it.id to mailLabel(it.id) }
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            val labelWidth =
                remember(labels) {
                    // maxOf would throw on an empty map, but the rows check above guarantees at
                    // least one label. The measured pixel width is converted to dp, and the value
                    // is recomputed only when the label map changes.
                    with(density) { labels.values.maxOf { measurer.measure(it, RelayType.meta).size.width }.toDp() }
                }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (row in message.rows) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // getValue cannot miss, because every row id was put into labels above.
                        Text(
                            labels.getValue(row.id),
                            style = RelayType.meta,
                            color = Palette.inkMid,
                            modifier = Modifier.width(labelWidth).padding(top = 2.dp),
                        )
                        // The weight gives the value whatever width remains after the fixed label
                        // and the 12dp gap, so long values wrap instead of widening the row.
                        SelectionContainer(modifier = Modifier.weight(1f)) {
                            Text(
                                row.value,
                                style = if (row.id == "subject") RelayType.body.copy(fontWeight = FontWeight.SemiBold) else RelayType.body,
                                color = Palette.ink,
                                // Wraps.
                            )
                        }
                    }
                }
            }
        }

        val body = message.shownBody
        if (body.isNotEmpty()) {
            SelectionContainer {
                Text(body, style = RelayType.body, color = Palette.ink)
            }
        }

        if (message.attachments.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (attachment in message.attachments) {
                    // One `contentDescription` for the whole row.
                    val formatSize = remember(context) { { b: Long -> Formatter.formatShortFileSize(context, b) } }
                    val description = IntentMail.attachment(attachment, formatSize)
                    Row(
                        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.AttachFile,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = Palette.inkMid,
                        )
                        // Long names are cut to one line with an ellipsis. The full text stays
                        // available through the row's description.
                        Text(description, style = RelayType.body, color = Palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Any id other than "subject", "to" or "cc", including unknown ones, gets the "from" label. It
 * must be composable because stringResource reads resources during composition.
 */
@Composable
private fun mailLabel(id: String): String = when (id) {
    "subject" -> stringResource(R.string.card_mail_subject)
    "to" -> stringResource(R.string.card_to)
    "cc" -> stringResource(R.string.card_mail_cc)
    else -> stringResource(R.string.card_mail_from)
}

package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.meet.MeetSmarter

/**
 * Draws the row plan's glyph at a fixed 36 dp; a null account is never marked.
 */
@Composable
fun SmarterMark(
    kind: String?,
    row: MeetSmarter.Row,
    account: CodingAccountRow?,
) = ConnectorGlyph(
    kind = kind.orEmpty(),
    title = row.plan.name,
    size = 36.dp,
    // Marked only when the account exists but is not available.
    disabled = account?.let { !it.available } == true,
)

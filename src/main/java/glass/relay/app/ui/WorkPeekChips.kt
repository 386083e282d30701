/*
 * Draws one tappable chip per trust level for a job's peek, placing the chips in a row when the
 * measured words fit the available width and stacking them otherwise. The shared chip lambda is
 * built once and passed to whichever container is chosen, so both layouts show identical chips. A
 * tap sends a trust change through WorkActions and records it in the work journal.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.Trust
import glass.relay.bridge.work.TrustDial
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkPeek

/**
 * Trust chips: one tap to change the trust level for this job, right on the peek.
 *
 * The current level's chip shows inverted; `selected` semantics carry the selection for accessibility.
 */
@Composable
internal fun BoxWithConstraintsScope.WorkPeekChips(peek: WorkPeek, actions: WorkActions, jobID: String) {
    // Row vs column is decided by measuring the trust words and asking `TrustDial.side` whether they plus the
    // gaps fit the available width; it yields the chips' horizontal padding, or null when they must stack.
    val gap = 8.dp
    val trustWords = Trust.entries.map { trustWord(it) }
    // The same semibold style is used both to measure and to draw the words, so the measured
    // widths match what is rendered.
    val meta = RelayType.meta.copy(fontWeight = FontWeight.SemiBold)

    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Widths are turned into plain dp numbers so they share a unit with maxWidth and gap when
    // passed to TrustDial.side.
    val widths = trustWords.map { word ->
        with(density) { measurer.measure(word, meta).size.width.toDp().value }
    }
    val side = TrustDial.side(widths, maxWidth.value, gap.value, (4 * 3).toFloat(), 8f)
    val chipRow: @Composable () -> Unit = { for (trust in Trust.entries) {
            val selected = trust == peek.trust
            val a11y = trustLine(trust)
            val word = trustWord(trust)
            val textColor = if (selected) Palette.ground else Palette.ink
            // Keyed on selected, actions, trust and jobID, so the handler is rebuilt whenever any
            // of them changes and never closes over a stale job or level.
            val activate = remember(selected, actions, trust, jobID) {
                fun() {
                    // Tapping the chip that is already selected sends nothing; other taps send
                    // under the key "trust.<jobID>" with the new level's wire value in the journal
                    // fields.
                    if (!selected) actions.send(
                        WorkPeek.trust(trust, jobID),
                        "trust.$jobID",
                        WorkJournal.Action.Trust,
                        fields = { WorkJournal.fields(WorkJournal.Action.Trust, it, to = trust.wire) }
                    )
                }
            }
            val a11ySemantics: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
                fun SemanticsPropertyReceiver.() { this.selected = selected }
            }
            // The 44 dp minimum height keeps every chip a usable touch target; in the column
            // layout side is null, so the padding falls back to 12 dp.
            Text(
                word,
                Modifier.clip(CircleShape).background(if (selected) Palette.ink else Palette.surface).tapClickable(
                    "work.peek.trust", ControlKind.CONSENT, trust.wire, label = a11y, role = Role.Button, onClick = activate,
                ).heightIn(min = 44.dp).padding(horizontal = (side ?: 12f).dp, vertical = 12.dp)
                    .semantics(properties = a11ySemantics),
                color = textColor, style = meta,
            )
        } }
    if (side != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) { chipRow() }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) { chipRow() }
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.JobTranscript
import glass.relay.bridge.jobs.ToolStep
import glass.relay.bridge.steer.ControlKind

@Composable
private fun FoldRow(fold: JobTranscript.Fold, expanded: Boolean, onClick: () -> Unit) {
    val stateWords = stringResource(if (expanded) R.string.job_expanded else R.string.job_collapsed)
    // The click label names what a tap will do, hiding steps when expanded and showing them when
    // collapsed.
    val hint = stringResource(if (expanded) R.string.job_steps_hides else R.string.job_steps_shows)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    // Only folds that can open are tappable and announce their state.
                    if (fold.opens) {
                        // The 44dp minimum height gives the tap target room, and merging
                        // descendants makes the row one node that announces its expanded or
                        // collapsed state.
                        Modifier
                            .heightIn(min = 44.dp)
                            .tapClickable(
                                label = hint,
                                role = Role.Button,
                                ownerId = "session.fold_row",
                                kind = ControlKind.SET,
                                target = fold.id,
                                onClick = onClick,
                            ).semantics(mergeDescendants = true) { stateDescription = stateWords }
                    } else {
                        Modifier
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With fill = false the text can shrink to leave room for the icon but never stretches
            // past its own width.
            CutInMiddle(
                text = foldText(fold.words),
                style = RelayType.meta,
                color = Palette.inkMid,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (fold.opens) {
                // The state is already announced through stateDescription, so the icon is left
                // undescribed.
                Icon(
                    imageVector = if (expanded) Glyph.less else Glyph.more,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.inkDim,
                )
            }
        }
        // Steps show only when the fold both opens and is expanded, so an expanded flag on a fold
        // that cannot open renders nothing.
        if (expanded && fold.opens) {
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (step in fold.steps) {
                    CutInMiddle(
                        text = stepText(step),
                        style = RelayType.meta,
                        color = Palette.inkMid,
                    )
                }
            }
        }
    }
}

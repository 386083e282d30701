/*
 * Lays out the bottom of the meet step's poster inside the caller's column: fading fine print,
 * then the main pill button, then an optional credits button. The class holds the inputs and
 * invoke renders them with the column as receiver. Fine print appears and disappears with a 200ms
 * fade, and a remembered one-slot array keeps its text.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/**
 * The fine print and credits callback are nullable: null hides that element. The main button is
 * always drawn.
 */
private class MeetBeatPosterContent(
    private val finePrint: String?,
    private val onSeeCredits: (() -> Unit)?,
    private val button: String,
    private val enabled: Boolean,
    private val onTap: () -> Unit,
    private val id: String,
    private val kind: ControlKind,
) {

    @Composable
    internal operator fun invoke(column: ColumnScope) = with(column) {
        // Keeps the last non-null fine print so the text stays in place while it fades out.
        val ss = remember { arrayOf(finePrint) }
        // A null fine print leaves the slot as it was. For example, "A" followed by null still
        // renders "A" while the fade runs.
        ss[0] = finePrint ?: ss[0]
        AnimatedVisibility(
            visible = finePrint != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            Text(
                text = ss[0] ?: "",
                style = RelayType.meta.copy(fontSize = 13.sp),
                color = Palette.inkMid,
                textAlign = TextAlign.Center,
                maxLines = 2,
                modifier = Modifier
                    .fillMaxWidth(),
            )
        }

        // The pill sits in a box with a minimum height.
        Box(modifier = Modifier.heightIn(min = 52.dp)) {
            // The main button takes the caller's enabled flag, id and kind, so only it can be
            // disabled.
            PillButton(text = button, primary = true, enabled = enabled, onClick = onTap,
                id = id, kind = kind)
        }
        // The credits button appears only when a callback is given. It is always enabled and uses
        // a fixed id and the GO kind.
        onSeeCredits?.let {
            PillButton(
                text = stringResource(R.string.meet_see_credits),
                primary = false,
                enabled = true,
                onClick = it,
                id = "onboarding.meet.see_credits",
                kind = ControlKind.GO,
            )
        }
    }
}

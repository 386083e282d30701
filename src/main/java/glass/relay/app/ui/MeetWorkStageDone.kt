/*
 * When done is true, shows the work-permission done message as centered body text across the full
 * width; otherwise it shows an empty spacer.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import glass.relay.app.R

@Composable
fun AnimatedContentScope.MeetWorkStageDone(done: Boolean) {
    if (done) {
        Text(
            stringResource(R.string.setup_permission_work_done),
            modifier = Modifier.fillMaxWidth(),
            color = Palette.ink,
            textAlign = TextAlign.Center,
            style = RelayType.body,
        )
    } else {
        // The spacer has no height set, so the not-done case fills the width but takes no vertical
        // space.
        Spacer(Modifier.fillMaxWidth())
    }
}

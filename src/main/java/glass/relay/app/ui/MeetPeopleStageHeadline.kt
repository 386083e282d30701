/*
 * Renders a centered, full-width headline for a people stage and marks it as a heading for
 * accessibility services.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

@Composable
fun AnimatedContentScope.MeetPeopleStageHeadline(text: String) {
    // Text past two lines is cut off instead of making the headline taller.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().semantics { heading() },
        color = Palette.ink,
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = RelayType.headline,
    )
}

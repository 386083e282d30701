/*
 * Shows a body-style line built from the project_newest string resource, filled in with how many
 * members the given project contents hold.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.life.ProjectContents

@Composable
private fun ProjectNewestCountText(contents: ProjectContents) {
    Text(
        stringResource(R.string.project_newest, contents.members.size),
        color = Palette.inkMid, style = RelayType.body,
    )
}

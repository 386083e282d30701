/*
 * Draws a check mark in ink colour only while the passed state holds true; reading its value here
 * redraws on change.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SaveAllIcon(savesNew: MutableState<Boolean>) {
    if (savesNew.value) Icon(Icons.Outlined.Check, contentDescription = null, tint = Palette.ink)
}

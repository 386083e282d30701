/*
 * Builds the row of two links for a day's photos, one to all photos and one to the footage. Both
 * callbacks are stored as given and handed straight to LensFoot, so each activation runs the
 * caller's function with no arguments.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/** The foot: links to all photos and to the footage. */
internal class DayPhotosFootItem(
    private val onOpenPhotos: () -> Unit,
    private val onOpenFootage: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The Column stacks the links top to bottom, photos first, aligned to the start edge. It
        // has the same 24 dp top padding as the other day items.
        Column(
            modifier = Modifier.padding(top = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LensFoot(
                icon = Icons.Outlined.PhotoLibrary,
                label = stringResource(R.string.day_all_photos),
                phraseName = "day.all_photos",
                cmd = ControlKind.GO,
                onAct = onOpenPhotos,
            )
            // Footage uses the same GO control kind as photos. Only the icon, label, phrase name
            // and callback differ.
            LensFoot(
                icon = Icons.Outlined.Movie,
                label = stringResource(R.string.day_footage),
                phraseName = "day.footage",
                cmd = ControlKind.GO,
                onAct = onOpenFootage,
            )
        }
    }
}

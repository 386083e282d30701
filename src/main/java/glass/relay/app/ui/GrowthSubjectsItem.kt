/*
 * Lists a goal's subjects in one group, one row per subject, each tagged with the subject's id and
 * opening that subject's page when clicked.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.School
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.goals.GrowthGoalSubject
import glass.relay.bridge.steer.ControlKind

/** The subjects list — one row per topic that drills into a Subject page. */
@Composable
fun LazyItemScope.GrowthSubjectsItem(subjects: List<GrowthGoalSubject>, open: (GrowthPage) -> Unit) {
    GrowthGroup {
        // An empty list gives an empty group; a null topic falls back to the your-path string
        // resource, and the value text comes from the subject's progress.
        subjects.forEach { subject ->
            GrowthRow(
                glyph = Icons.Outlined.School,
                title = subject.topic ?: stringResource(R.string.growth_your_path),
                value = subject.progress().progressText(),
                controlName = "growth.subject",
                controlKind = ControlKind.GO,
                controlId = subject.id,
                onClick = { open(GrowthPage.Subject(subject.id)) },
            )
        }
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GrowthHabitKind
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthWire

/** Sheet for adding a habit: a name, a family, and an optional weekly target. */
@Composable
private fun GrowthHabitSheet(actions: GrowthActions, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(GrowthHabitKind.Custom) }
    var perWeek by remember { mutableStateOf(0) }
    var working by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // The family names, resolved once so the kind choice way below can tell
    // whether the name is still the family's own (swapping it is harmless) or
    // something the user actually typed (swapping it loses it).
    val familyNames = remember {
        // Keyed on nothing, so the titles resolve once and stay fixed while this sheet is in
        // composition.
        GrowthHabitKind.choices.associateWith { context.getString(habitKindTitle(it)) }
    }
    // Rebuilt on every recomposition from the current fields, so the save button's enabled state
    // always tracks them. A weekly target of 0 is sent as null, meaning no target.
    val command = GrowthWire.habitAdd(name, kind, if (perWeek > 0) perWeek else null)
    GrowthSheet(R.string.growth_add_habit, onClose) {
        when {
            // Once done is set, the sheet shows only the confirmation and never returns to the
            // form.
            done -> SheetDone(R.string.growth_added, onClose)
            working -> GrowthWorking(R.string.growth_adding)
            else -> {
                GrowthField(name, { name = it }, R.string.growth_habit_hint)
                // Quiet category chips: a glyph and a word each, two to a row.
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GrowthHabitKind.choices.chunked(2).forEach { pair ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (item in pair) {
                                val selected = item == kind
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 44.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (selected) Palette.ink else Palette.surface)
                                        .tapClickable(
                                            tag = "growth.growth_habit_sheet",
                                            kind = glass.relay.bridge.steer.ControlKind.FIELD,
                                            name = item.name.lowercase(java.util.Locale.ROOT),
                                            role = Role.Button,
                                        ) {
                                            // If the name is empty or still the
                                            // previous family's own, repoint it to the
                                            // new family's own name: choosing Journal
                                            // after Meditate turns "Meditate" into
                                            // "Journal". A name the user typed is
                                            // never overwritten.
                                            val previous = kind
                                            kind = item
                                            // Trimmed so a whitespace-only name counts as empty,
                                            // and a family name with stray spaces still counts as
                                            // untouched.
                                            val typed = name.trim()
                                            if (typed.isEmpty() ||
                                                (previous != GrowthHabitKind.Custom &&
                                                    typed == familyNames[previous])
                                            ) {
                                                // Picking Custom clears the name instead of filling
                                                // in its title, so the user starts from an empty
                                                // field.
                                                name = if (item == GrowthHabitKind.Custom) "" else familyNames[item].orEmpty()
                                            }
                                        }
                                        .padding(horizontal = 12.dp),
                                ) {
                                    val ink = if (selected) Palette.ground else Palette.ink
                                    androidx.compose.material3.Icon(
                                        habitGlyph(item), contentDescription = null,
                                        tint = ink, modifier = Modifier.size(18.dp),
                                    )
                                    androidx.compose.material3.Text(
                                        familyNames[item].orEmpty(), style = RelayType.body,
                                        color = ink, maxLines = 1,
                                    )
                                }
                            }
                            // A lone chip in the last row gets an empty weighted box beside it, so
                            // it keeps half the width like the others instead of stretching across
                            // the row.
                            if (pair.size == 1) Box(Modifier.weight(1f))
                        }
                    }
                }
                // The weekly target: a sentence with steppers from 0 (no target) to 7.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    androidx.compose.material3.Text(
                        if (perWeek == 0) stringResource(R.string.growth_no_target)
                        else stringResource(R.string.growth_days_a_week, perWeek),
                        style = RelayType.body,
                        color = Palette.ink,
                        modifier = Modifier.weight(1f),
                    )
                    PillButton(
                        glyph = "−", tag = "growth.habit.fewer",
                        kind = glass.relay.bridge.steer.ControlKind.SET,
                        enabled = perWeek > 0,
                        onClick = { perWeek = (perWeek - 1).coerceAtLeast(0) },
                    )
                    PillButton(
                        glyph = "+", tag = "growth.habit.more",
                        kind = glass.relay.bridge.steer.ControlKind.SET,
                        enabled = perWeek < 7,
                        onClick = { perWeek = (perWeek + 1).coerceAtMost(7) },
                    )
                }
                growthSentence(fault)?.let { GrowthFault(it) }
                Pill(stringResource(R.string.growth_add_button), big = true,
                    enabled = command != null, tag = "growth.habit.save",
                    kind = glass.relay.bridge.steer.ControlKind.SEND, finish = true) {
                    command?.let {
                        // The old error is cleared before sending so it can't show beside a new
                        // attempt. Setting working swaps the form for the progress view until the
                        // callback runs.
                        working = true; fault = null
                        actions.run(it) { r ->
                            working = false
                            // A failed result is kept whole so growthSentence can phrase it. If
                            // that gives no sentence, no error is shown and the form comes back
                            // for another try.
                            if (r.ok) done = true else fault = r
                        }
                    }
                }
            }
        }
    }
}

/** The string resource naming a habit's family. */
fun habitKindTitle(kind: GrowthHabitKind): Int = when (kind) {
    GrowthHabitKind.Journal -> R.string.growth_journal
    GrowthHabitKind.Gratitude -> R.string.growth_gratitude
    GrowthHabitKind.Meditate -> R.string.growth_meditate
    GrowthHabitKind.Practice -> R.string.growth_practice
    GrowthHabitKind.Listen -> R.string.growth_listen
    // No family picked, or one this build doesn't know.
    GrowthHabitKind.Custom, GrowthHabitKind.Unknown -> R.string.growth_your_own
}

/*
 * Asks for fresh state once on entry, then lists the loop's floors, minus any retired here, below
 * a fault line and the day's floors note. Retiring a floor hides its id locally before the retire
 * command goes through onRun, and a failure reported back unhides the row and records the fault.
 * The add sheet keeps its own kind, text and phase state and builds a set-floor command once a
 * kind is chosen. It steps from editing to adding to added, then closes itself after a short
 * pause. Two helpers map each floor kind to a glyph and a display string.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopFloor
import glass.relay.bridge.goals.LoopFloorKind
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

// The floors list (title and add button in the top bar, one row per floor with
// a retire pill) and the add-a-floor sheet (a kind chooser, a text field and a
// save pill).
//
// Retired floors are hidden locally by id, so a retire takes effect on screen
// at once.

// ── Display truths ──
//
// Each kind's glyph. Only Sleep differs; every other kind reads as a shield.
fun floorGlyph(kind: LoopFloorKind): ImageVector = when (kind) {
    // The else branch catches Unknown and every kind besides Sleep, so a kind with no case here
    // still gets the shield.
    LoopFloorKind.Sleep -> Icons.Outlined.Bedtime
    else -> Icons.Outlined.Shield
}

// Each kind's display name.
@Composable
fun floorKindTitle(kind: LoopFloorKind): String = stringResource(
    when (kind) {
        LoopFloorKind.Sleep -> R.string.floor_sleep
        LoopFloorKind.Runway -> R.string.floor_runway
        LoopFloorKind.Health -> R.string.floor_health
        LoopFloorKind.People -> R.string.floor_people
        LoopFloorKind.Reputation -> R.string.floor_reputation
        LoopFloorKind.Law -> R.string.floor_law
        // This when has no else, so it compiles only while every kind is listed, and a new kind
        // needs a string here. Other and Unknown share one title.
        LoopFloorKind.Other, LoopFloorKind.Unknown -> R.string.floor_other
    }
)

// ── The floors screen ──

@Composable
fun FloorsScreen(
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // System back goes to the same onBack as the bar's back control.
    BackHandler(onBack = onBack)

    // Keyed on Unit, this runs onAsk once when the screen enters composition, not again on each
    // recomposition as state changes.
    LaunchedEffect(Unit) { onAsk() }

    // Local hidden ids — a retire hides the row here right away.
    val retired = remember { mutableStateListOf<String>() }
    // Holds the fault from the last failed retire. Nothing on this screen clears it, so it stays
    // shown while the screen stays in composition.
    val failure = remember { mutableStateOf<LoopResult.Failure?>(null) }
    // Set by the add icon and cleared by dismissing the sheet or by the sheet's onDone. While
    // true, the sheet is composed.
    val adding = remember { mutableStateOf(false) }

    // Recomputed on every recomposition. A null loop gives an empty list, and any floor whose id
    // is in retired is dropped. For example, floors a, b and c with b retired show a and c.
    val floors = (state.loop?.floors ?: emptyList()).filter { it.id !in retired }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
    ) {
        PushedBar(
            title = stringResource(R.string.floors_title),
            onBack = onBack,
            trailing = {
                // Add — opens the add-a-floor sheet.
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = stringResource(R.string.floors_add),
                    tint = Palette.ink,
                    modifier = Modifier.size(48.dp).tapClickable("floors.add", ControlKind.GO) {
                        adding.value = true
                    }.padding(12.dp),
                )
            },
        )

        // Shows when the loop has no floors or every one is retired locally. A stored fault still
        // shows here, under the empty state.
        if (floors.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                EmptyState(glyph = Icons.Outlined.Shield, line = R.string.floors_none)
                failure.value?.let {
                    Text(
                        faultLine(it),
                        color = Palette.inkMid,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
            }
        } else {
            // The fixed item keys keep the fault, the note and the rows as separate items in a
            // stable order.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // The fault sits first, above the note, so a failed retire is reported at the top
                // of the list.
                failure.value?.let { fault ->
                    item(key = "fault") {
                        Text(faultLine(fault), color = Palette.inkMid, fontSize = 14.sp)
                    }
                }
                // Shown only when the loop, its day and the note are all present.
                state.loop?.day?.floorsNote?.let { note ->
                    item(key = "note") {
                        Text(note, color = Palette.inkMid, fontSize = 14.sp)
                    }
                }
                // All rows share this one item, laid out in a plain Column, so they appear in the
                // filtered list's order.
                item(key = "floors") {
                    Column {
                        floors.forEach { floor ->
                            FloorRow(floor, onRetire = {
                                retired.add(floor.id)
                                onRun(LoopWire.retireFloor(floor.id)) { fail ->
                                    if (fail != null) {
                                        // The id is added before the command is sent, so the row
                                        // vanishes at once. A null result leaves it hidden. A
                                        // failure removes the id, which brings the row back, and
                                        // stores the fault shown above the list.
                                        retired.remove(floor.id)
                                        failure.value = fail
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    // The add-a-floor sheet.
    if (adding.value) {
        // Records the sheet as a screen only while adding is true.
        TrackScreen("sheet.goals.floor_add")
        // Skipping the partial state opens the sheet fully expanded. Dismissing it only clears
        // adding.
        ModalBottomSheet(
            onDismissRequest = { adding.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.ground,
        ) {
            // The sheet leaves composition whenever adding turns false, so each opening starts
            // with fresh kind, text and phase.
            FloorSheet(onRun, onDone = { adding.value = false })
        }
    }
}

// A floor row — its glyph, its text, its kind, and a retire pill.
@Composable
internal fun FloorRow(floor: LoopFloor, onRetire: () -> Unit) {
    // The 56 dp minimum height keeps short rows level with the 48 dp controls used elsewhere on
    // this screen.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = floorGlyph(floor.kind),
            contentDescription = null,
            tint = Palette.ink,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column whatever width the glyph, the spacer and the pill leave
        // over.
        Column(modifier = Modifier.weight(1f)) {
            Text(floor.text, color = Palette.ink, fontSize = 16.sp)
            Text(floorKindTitle(floor.kind), color = Palette.inkMid, fontSize = 14.sp)
        }
        // The pill fills its width: held to its own words, it leaves the rest of the row to the floor.
        Box(Modifier.width(IntrinsicSize.Max)) {
            // The floor id is passed as detail on the tap, next to the shared control id.
            PillButton(
                text = stringResource(R.string.floors_retire),
                id = "floors.retire",
                kind = ControlKind.DELETE,
                detail = floor.id,
                onClick = onRetire,
            )
        }
    }
}

// ── The add-a-floor sheet ──

@Composable
private fun FloorSheet(
    onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    onDone: () -> Unit,
) {
    // Stays null until a chip is tapped. While it is null there is no command, and save stays
    // disabled.
    val kind = remember { mutableStateOf<LoopFloorKind?>(null) }
    val text = remember { mutableStateOf("") }
    // 0 = editing, 1 = adding, 2 = added
    val phase = remember { mutableStateOf(0) }
    // Separate from the screen's failure, so a failed add shows only inside the sheet.
    val failure = remember { mutableStateOf<LoopResult.Failure?>(null) }

    // Rebuilt on each recomposition from the current kind and text. Only the kind decides whether
    // a command exists.
    val command = kind.value?.let { LoopWire.setFloor(it, text.value) }

    // Starts once when phase reaches 2. After 900 ms onDone clears adding and the sheet closes. If
    // the sheet leaves composition first, the effect is cancelled.
    if (phase.value == 2) LaunchedEffect(Unit) { delay(900L); onDone() }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Phases 1 and 2 replace the whole form with one line, so save can't be tapped again while
        // a command is in flight.
        when (phase.value) {
            1 -> Text(stringResource(R.string.floors_adding), color = Palette.inkMid, fontSize = 16.sp)
            2 -> Text(
                stringResource(R.string.floors_added),
                color = Palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            else -> {
                Text(
                    stringResource(R.string.floors_add),
                    color = Palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // The kind chooser — the selectable kinds as chips.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip is a rounded text. The selected one swaps ink and ground colors,
                    // and the rest sit on the lift color.
                    LoopFloorKind.choices.forEach { k ->
                        val selected = k == kind.value
                        Text(
                            floorKindTitle(k),
                            color = if (selected) Palette.ground else Palette.ink,
                            fontSize = 16.sp,
                            modifier = Modifier.background(
                                if (selected) Palette.ink else Palette.lift,
                                RoundedCornerShape(50),
                            ).tapClickable("loop.floors.floor_sheet.card_in_your_words", ControlKind.SET, k.wire) {
                                // Tapping another chip replaces the choice. Tapping the selected
                                // chip keeps it, so there is no way back to no kind.
                                kind.value = k
                            }.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                }

                // The floor, in the user's own words.
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    textStyle = TextStyle(color = Palette.ink, fontSize = 16.sp),
                    cursorBrush = SolidColor(Palette.ink),
                    decorationBox = { inner ->
                        if (text.value.isEmpty()) {
                            // The hint is drawn only while the field is empty, and before inner so
                            // the cursor draws over it.
                            Text(stringResource(R.string.card_in_your_words), color = Palette.inkDim, fontSize = 16.sp)
                        }
                        inner()
                    },
                    modifier = Modifier.fillMaxWidth()
                        .background(Palette.surface, RoundedCornerShape(24.dp))
                        .padding(12.dp),
                )

                // The fault notice.
                failure.value?.let {
                    Text(faultLine(it), color = Palette.inkMid, fontSize = 14.sp)
                }

                // Enabled exactly when a command exists, meaning a kind has been chosen.
                PillButton(
                    text = stringResource(R.string.floors_add_button),
                    id = "floors.save",
                    kind = ControlKind.SEND,
                    enabled = command != null,
                    primary = true,
                    onClick = {
                        command?.let {
                            // The phase moves to adding and the old fault is cleared before the
                            // send. A failure returns to editing with the kind and text kept and
                            // the fault shown. Success moves to the added phase and starts the
                            // timed close.
                            phase.value = 1
                            failure.value = null
                            onRun(it) { fail ->
                                if (fail != null) { failure.value = fail; phase.value = 0 }
                                else phase.value = 2
                            }
                        }
                    },
                )
            }
        }
    }
}

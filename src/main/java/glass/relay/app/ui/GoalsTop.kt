/*
 * Draws the top-bottleneck section of the goals screen from one LoopScores snapshot, with the
 * other ranked bottlenecks in a sheet. BottleneckTop renders the title through TitleBlock and,
 * when the title opens a menu, holds two local flags: one shows the chain, evidence and pace
 * lines, and one opens MoreSheet. MoreSheet draws the rows through DraggableRows, which measures
 * each row and turns a long-press drag into a from/to move. MoreSheet then sends that move through
 * onRunLoop as a reorder command and shows the draft order until the callback reports a failure.
 * All state is local remembered state, and nothing is shared beyond the scores and the onRunLoop
 * callback.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapped
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.goals.LoopBottleneck
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopHardThing
import glass.relay.bridge.goals.LoopNumberLabel
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopScores
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.explainsOrder
import glass.relay.bridge.goals.explainsTop
import glass.relay.bridge.goals.hardThing
import glass.relay.bridge.goals.hardThingOtherDay
import glass.relay.bridge.goals.moreCount
import glass.relay.bridge.goals.moreDrawn
import glass.relay.bridge.goals.paceForTop
import glass.relay.bridge.goals.reordered
import glass.relay.bridge.goals.titleOpensMenu
import glass.relay.bridge.steer.ControlKind

/** Font size, in sp, of a ranked row's title. */
const val PROGRESS_HEADLINE = 20f

/**
 * The top bottleneck: its heading, its headline and, when the title opens a menu, the
 * explanation of the top bottleneck and the sheet with the other ranked bottlenecks.
 * The heading names the heading goal when there is one, else a bare "Your bottleneck".
 */
@Composable
fun BottleneckTop(scores: LoopScores, onRunLoop: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit) {
    // Whether the dropdown beside the title is expanded; only a tap on the title sets it, and
    // dismissal or either item clears it.
    var menu by remember { mutableStateOf(false) }
    // Whether the top bottleneck's chain, evidence and pace lines are shown.
    var showingChain by remember { mutableStateOf(false) }
    // Whether the sheet with the other ranked bottlenecks is open.
    var showingMore by remember { mutableStateOf(false) }
    val headingGoal = scores.headingGoal
    // Computed here for the spoken heading; TitleBlock works out the same fallback again for its
    // visible line.
    val headingText = headingGoal
        ?.let { stringResource(R.string.goals_heading_with_goal, it) }
        ?: stringResource(R.string.goals_your_bottleneck)
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // When scores.moved is present, it is shown as a note above everything else in the column.
        scores.moved?.let { GoalsNote(it) }
        val top = scores.bottleneck
        // The title block is announced as one heading: "<heading>, <headline>".
        val describedBy = headingText + ", " + scores.headline
        // Only this branch has controls that set showingChain or showingMore; the static branch
        // below has nothing that changes them.
        if (scores.titleOpensMenu) {
            // The title is the menu trigger; the menu sits beside it, outside its semantics.
            val singular = stringResource(R.string.goals_top_menu_hint)
            // The Box is the DropdownMenu's anchor, so the menu opens at the title's position.
            Box(contentAlignment = Alignment.TopStart) {
                TitleBlock(
                    scores,
                    showChevron = true,
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        contentDescription = describedBy
                        heading()
                    }.tapClickable("progress.menu", ControlKind.SET, style = AppEventTapStyle.Menu, label = singular) {
                        // The tap only expands the menu; the items decide what happens next.
                        menu = true
                    },
                )
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Palette.raised) {
                    // The why item is offered only when scores.explainsTop is true, and its label
                    // flips between showing and hiding the chain.
                    if (scores.explainsTop) {
                        TrackedDropdownMenuItem(
                            id = "progress.menu.why",
                            kind = ControlKind.SET,
                            text = {
                                Text(stringResource(
                                    if (showingChain) R.string.goals_top_hide_why else R.string.goals_top_why_order))
                            },
                            onClick = { menu = false; showingChain = !showingChain },
                            trailingIcon = { Icon(Icons.AutoMirrored.Outlined.ManageSearch, contentDescription = null) },
                        )
                    }
                    // With moreCount at 0 there is nothing to list, so no item opens the sheet;
                    // the plural resource takes the count both as quantity and as format argument.
                    if (scores.moreCount > 0) {
                        TrackedDropdownMenuItem(
                            id = "progress.menu.more",
                            kind = ControlKind.GO,
                            text = { Text(pluralStringResource(R.plurals.goals_more, scores.moreCount, scores.moreCount)) },
                            onClick = { menu = false; showingMore = true },
                            trailingIcon = { Icon(Icons.Outlined.MoreVert, contentDescription = null) },
                        )
                    }
                }
            }
        } else {
            // No menu: a static, merged heading block.
            TitleBlock(
                scores,
                showChevron = false,
                modifier = Modifier.semantics(mergeDescendants = true) {
                    contentDescription = describedBy
                    heading()
                },
            )
        }
        // The chain block needs both the toggle and a top bottleneck; with bottleneck null nothing
        // shows even if the toggle is on.
        if (showingChain && top != null) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The chain text is optional, and each evidence string becomes its own note.
                top.chain?.let { Text(it, color = Palette.ink, fontSize = 16.sp) }
                top.evidence.forEach { GoalsNote(it) }
                // Each pace line's number is worded by its own label.
                val labels = labelWords()
                // A label without an entry in labelWords is worded as an em dash rather than left
                // blank.
                scores.paceForTop.forEach { paceLine -> GoalsNote(paceLine.line { labels[it] ?: "\u2014" }) }
            }
        }
        // Without a written today, the next move and the day's hard thing show here.
        if (scores.today == null) {
            // The two lines are skipped independently: no top or no move hides the move line, and
            // no hardThing hides the badge.
            top?.move?.let {
                Text(stringResource(R.string.goals_today_move, it), color = Palette.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.Medium)
            }
            scores.hardThing?.let { ProgressHardThing(scores, it) }
        }
    }
    // The sheet is composed outside the Column, so it adds nothing to the column's layout; onClose
    // flips the flag back and removes it from composition.
    if (showingMore) {
        MoreSheet(scores, onRunLoop) { showingMore = false }
    }
}

/** The heading block (headline plus overline), with a `▾` only when it opens a menu. */
@Composable
private fun TitleBlock(scores: LoopScores, showChevron: Boolean, modifier: Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // With weight and fill = false the headline can shrink to leave room for the chevron
            // without stretching, so the chevron sits right after the text; long headlines wrap to
            // at most three lines.
            Text(scores.headline, modifier = Modifier.weight(1f, fill = false), color = Palette.ink, maxLines = 3,
                style = RelayType.title)
            if (showChevron) Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(22.dp), tint = Palette.inkMid)
        }
        // Same fallback as BottleneckTop's heading text, shown as the smaller line under the
        // headline.
        val heading = scores.headingGoal ?: stringResource(R.string.goals_your_bottleneck)
        Text(heading, color = Palette.inkMid, fontSize = 14.sp)
    }
}

/**
 * Maps the four labels named here to their words; a caller supplies its own fallback for a label
 * without an entry.
 */
@Composable
fun labelWords(): Map<LoopNumberLabel, String> =
    mapOf(
        LoopNumberLabel.Measured to stringResource(R.string.number_measured),
        LoopNumberLabel.Estimated to stringResource(R.string.number_estimated),
        LoopNumberLabel.Guessed to stringResource(R.string.number_guessed),
        LoopNumberLabel.Said to stringResource(R.string.number_said),
    )

/**
 * The day's one hard thing: what it is (naming the other day when it isn't today's), how long
 * it has waited, and its status line.
 */
@Composable
private fun ProgressHardThing(scores: LoopScores, thing: LoopHardThing) {
    // Merged so the badge reads as one unit.
    Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A non-null hardThingOtherDay means the thing belongs to another day, so the line names
        // that day through shortDay; otherwise it reads as today's.
        val onDate = scores.hardThingOtherDay?.let {
            stringResource(R.string.hard_thing_on, shortDay(it), thing.what)
        }
        Text(
            onDate ?: stringResource(R.string.hard_thing_today, thing.what),
            color = Palette.ink,
            fontSize = 16.sp,
        )
        // The waited line comes from the scores, not from thing, and is skipped when waitedLine
        // returns null.
        waitedLine(scores)?.let { GoalsNote(it) }
        val done = thing.status == LoopHardThing.Status.Done
        // Three statuses get a line; any other status yields null and the status row is skipped.
        // Dodged names the thing by title, then by move, then by an em dash when both are null.
        val status = when (thing.status) {
            LoopHardThing.Status.Done -> stringResource(R.string.ring_hard_thing_done)
            LoopHardThing.Status.Dodged ->
                stringResource(R.string.hard_thing_still_waiting, thing.title ?: thing.move ?: "\u2014")
            LoopHardThing.Status.NotAvoidance -> stringResource(R.string.hard_thing_not_avoidance)
            else -> null
        }
        status?.let { line ->
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only Done gets the check icon and full ink colour; the other statuses use inkMid
                // with no icon.
                if (done) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(17.dp), tint = Palette.ink)
                }
                Text(line, color = if (done) Palette.ink else Palette.inkMid, fontSize = 14.sp)
            }
        }
    }
}

/**
 * The sheet with the other ranked bottlenecks: a draggable order, the optional explanation
 * of that order, and any fault from a failed reorder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoreSheet(
    scores: LoopScores,
    onRunLoop: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // One shared explanation toggle for the top bottleneck and the ranked rows.
    var showingWhy by remember { mutableStateOf(false) }
    // The dragged order, shown until the bridge answers; cleared again on failure.
    val dragged = remember { mutableStateOf<List<String>?>(null) }
    // The last reorder failure, shown under the rows until the next reorder attempt clears it.
    val orderFault = remember { mutableStateOf<LoopResult.Failure?>(null) }
    // The drawn order comes from moreDrawn, given the draft titles or null when there is no draft.
    val order = scores.moreDrawn(dragged.value)
    val sheetState = rememberModalBottomSheetState()
    TrackScreen("sheet.progress.more")

    // Sends the moved order to the bridge; a failure drops the draft and shows the fault.
    fun reorder(from: Int, to: Int) {
        // Each of the three steps can stop silently: reordered returns null, the scores carry no
        // date, or no command is built. In any of those cases neither the draft nor the fault
        // changes. reordered gets the moved index as a one-element set, the target slot and the
        // current titles.
        val titles = scores.reordered(setOf(from), to, order.map { it.title }) ?: return
        val date = scores.date ?: return
        val command = LoopWire.reorderBottlenecks(date, titles) ?: return
        // The draft is set before sending so the sheet shows the new order at once; it is kept on
        // success and dropped on failure.
        dragged.value = titles
        // Clearing the fault here hides a previous failure while the new order is in flight.
        orderFault.value = null
        onRunLoop(command) { failure ->
            if (failure != null) {
                dragged.value = null
                orderFault.value = failure
            }
        }
    }

    // Dismissing the sheet and pressing the Done button both end in onClose.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = Palette.ground) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // A centered count heading with the Done text button at the trailing edge.
            Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) {
                // Uses the same plural count as the menu item that opened the sheet.
                Text(
                    pluralStringResource(R.plurals.goals_more, scores.moreCount, scores.moreCount),
                    color = Palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Aligned to CenterEnd inside the outer Box, so the button sits at the trailing
                // edge without shifting the centred count.
                Box(Modifier.align(Alignment.CenterEnd)) {
                    TrackedTextButton("progress.more_done", ControlKind.GO, onClick = onClose) {
                        Text(stringResource(R.string.summary_done).uppercase(), style = RelayType.button, color = Palette.ink)
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
                Column(
                    // The order rows sit on a raised plate.
                    Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(24.dp))
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
            // The top bottleneck's whyRank heads the plate, labelled with scores.headline, only
            // while the shared toggle is on and whyRank is present.
            val whyRank = scores.bottleneck?.whyRank
            if (showingWhy && whyRank != null) {
                Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                    ProgressWhy(scores.headline, whyRank)
                }
            }
            // Passing the local reorder as onMove sends each drop straight into the bridge call
            // above.
            DraggableRows(order, showingWhy, ::reorder)
            // The toggle row exists only when scores.explainsOrder is true; without it showingWhy
            // stays false, so neither the top explanation nor the rows' whyRank text shows.
            if (scores.explainsOrder) {
                val label = stringResource(
                    if (showingWhy) R.string.goals_top_hide_why else R.string.goals_top_why_order)
                SettingsRow(
                    icon = Icons.AutoMirrored.Outlined.ManageSearch,
                    title = label,
                    id = "progress.more.why_order",
                    kind = ControlKind.SET,
                    onClick = { showingWhy = !showingWhy },
                    chevron = false,
                )
            }
            // A failed reorder surfaces as a fault under the rows.
            orderFault.value?.let {
                // faultLine turns the failure into the text shown by GrowthFault.
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    GrowthFault(faultLine(it))
                }
            }
                }
        }
    }
}

/**
 * The ranked rows. A long press lifts a row, dragging moves it, and the drop reports the
 * move through [onMove], placed by the measured positions of the other rows.
 */
@Composable
private fun DraggableRows(
    drawn: List<LoopBottleneck>,
    showingWhy: Boolean,
    onMove: (Int, Int) -> Unit,
) {
        // Index in drawn of the row being dragged, or null when no row is lifted.
        val lifted = remember { mutableStateOf<Int?>(null) }
        // Pixels the lifted row has moved vertically since the drag began; onDrag adds each
        // event's y.
        val liftOffset = remember { mutableFloatStateOf(0f) }
        // Measured top and height of each row, keyed by its index in drawn and refreshed on every
        // layout pass.
        val tops = remember { mutableStateMapOf<Int, Float>() }
        val heights = remember { mutableStateMapOf<Int, Float>() }

        // The lifted row lands after every other row whose center lies above its own center.
        fun drop() {
            // A drop with no lifted row does nothing.
            val from = lifted.value ?: return
            // Missing measurements count as 0. Example: five rows 50 px tall at tops 0, 50, 100,
            // 150 and 200; lifting row 1 (centre 75) and dragging it 120 px down gives centerY
            // 195.
            val centerY = (tops[from] ?: 0f) + (heights[from] ?: 0f) / 2f + liftOffset.floatValue
            // Continuing the example, the other centres are 25, 125, 175 and 225, so rows 0, 2 and
            // 3 lie above 195 and passed is 3.
            val passed = drawn.indices.count { other ->
                other != from && (tops[other] ?: 0f) + (heights[other] ?: 0f) / 2f < centerY
            }
            // passed leaves out the lifted row, so a downward move needs one more to name a slot
            // in the list that still holds it. Here passed 3 > from 1 gives target 4, before row
            // 4; dragging row 3 above everything but row 0 gives passed 1 and target 1.
            val target = if (passed > from) passed + 1 else passed
            // Lift state resets before the move is reported, so the row returns to its resting
            // place even if onMove stops early.
            lifted.value = null
            liftOffset.floatValue = 0f
            // Slots from and from + 1 both leave the row where it was, so they send nothing; a
            // short drag that crosses no centre gives passed == from and ends here.
            if (target != from && target != from + 1) {
                // The callback returned by tapped wraps onMove under this control id and is
                // invoked right away.
                tapped("progress.more.reorder", ControlKind.FIELD, AppEventTapStyle.Swipe) { onMove(from, target) }.invoke()
            }
        }

        Column(verticalArrangement = Arrangement.Top) {
            drawn.forEachIndexed { index, item ->
                Box(
                    Modifier
                        .onGloballyPositioned {
                            // Read from coordinates ahead of the graphicsLayer in the chain, so
                            // this is the resting position and drop adds liftOffset itself.
                            tops[index] = it.positionInParent().y
                            heights[index] = it.size.height.toFloat()
                        }
                        // The lifted row draws above the others.
                        .zIndex(if (lifted.value == index) 1f else 0f)
                        .graphicsLayer {
                            // Translation and shadow change only the drawing, not the layout, so
                            // the other rows keep their places during a drag.
                            translationY = if (lifted.value == index) liftOffset.floatValue else 0f
                            shadowElevation = if (lifted.value == index) 8f else 0f
                        }
                        .background(
                            if (lifted.value == index) Palette.raised else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        )
                        .pointerInput(drawn.map { it.title }) {
                            // Keying pointerInput on the titles restarts the detector when the
                            // order changes, so the index captured here matches the row's current
                            // place. A long press lifts the row, drag end drops it, and cancel
                            // resets without a move; each drag event is consumed so an enclosing
                            // scroll does not also act on it.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { lifted.value = index; liftOffset.floatValue = 0f },
                                onDragEnd = { drop() },
                                onDragCancel = { lifted.value = null; liftOffset.floatValue = 0f },
                                onDrag = { change, drag ->
                                    change.consume()
                                    liftOffset.floatValue += drag.y
                                },
                            )
                        },
                ) {
                    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                        // Each row gets its whyRank only while the shared toggle is on.
                        ProgressMoreRow(
                            item = item,
                            why = if (showingWhy) item.whyRank else null,
                        )
                    }
                }
            }
        }
}

/** One ranked row: its rank, title, goal, move and, when shown, why it ranks there. */
@Composable
private fun ProgressMoreRow(item: LoopBottleneck, why: String?) {
    // Merged semantics make the rank, title and lines read as one item.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 4.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The number shown is item.rank from the data, not the row's position in drawn; the
        // minimum width keeps titles aligned across ranks of different widths.
        Text(item.rank.toString(), modifier = Modifier.widthIn(min = 20.dp), color = Palette.inkMid,
            fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // PROGRESS_HEADLINE is a plain Float, converted to sp here.
            Text(item.title, color = Palette.ink, fontSize = PROGRESS_HEADLINE.sp, fontWeight = FontWeight.SemiBold)
            item.goal?.let { GoalsNote(it) }
            item.move?.let { Text(stringResource(R.string.goals_today_move, it), color = Palette.ink, fontSize = 14.sp) }
            why?.let { Text(it, color = Palette.inkMid, fontSize = 14.sp) }
        }
    }
}

/**
 * The first line shows whatever is passed as goal; MoreSheet passes scores.headline there.
 */
@Composable
private fun ProgressWhy(goal: String, why: String) {
    // The top bottleneck's headline, then why it ranks first.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(goal, color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(why, color = Palette.inkMid, fontSize = 14.sp)
    }
}

/**
 * Full width, so a note wraps across the whole column instead of hugging its text.
 */
@Composable
fun GoalsNote(text: String) =
    // `inkMid`: the colour for a note below another line.
    Text(text, modifier = Modifier.fillMaxWidth(), color = Palette.inkMid, fontSize = 14.sp)

package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Web
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.life.BoxAppWire
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.ui.AppView

/**
 * The installed-app pushed page: the name, a back control, and the native view the box sent for
 * this app (or a quiet waiting state when none has come yet). The box sends a closed [AppView]
 * and this page draws it with the app's own native parts.
 */
@Composable
fun InstalledAppScreen(
    id: String,
    name: String,
    state: LifeSession.State,
    onShowing: (String) -> Unit,
    onLeft: (String) -> Unit,
    onAnswer: (AppView.Option, String) -> Unit,
    onBack: () -> Unit,
) {
    // System back is not intercepted here; the page's own back control in the bar handles it.
    BackHandler(enabled = false, onBack = onBack)
    // Tell the model which app is on screen, and that it left when the page goes away.
    DisposableEffect(id) {
        // This is keyed on the id, so if the id changes, the old app's leave fires before the new
        // app's showing.
        onShowing(id)
        onDispose { onLeft(id) }
    }

    // Only the view of THIS app, and only while this page is still the open app.
    val view = state.view?.takeIf { it.app == id && state.openApp == id }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The app's own name from its view when one has come; the routed name before that.
        PushedBar(view?.appName ?: name, onBack)
        // Only this inner column scrolls, so the bar above stays in place while long views move.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The view is null both before any view arrives and when the session's view or open
            // app belongs to another id.
            if (view != null) {
                AppViewRenderer(
                    view = view,
                    onAnswer = onAnswer,
                )
            } else if (state.viewFailed && state.openApp == id) {
                // The view for this app failed: say so instead of waiting forever.
                EmptyState(Icons.Outlined.ReportProblem, R.string.app_couldnt_show)
            } else {
                // No view has come yet (or it landed for an app this page is not showing): quiet
                // waiting, never an error.
                Text(
                    stringResource(R.string.app_waiting, name),
                    color = Palette.ink,
                    style = RelayType.rowTitle,
                )
                // The waiting state is shown even after a failure that belongs to another app.
                EmptyState(Icons.Outlined.Web, R.string.app_nothing_yet)
            }
        }
    }
}

/**
 * Draw one [AppView] with the app's own native parts and fire its answers back through
 * [onAnswer] with the chosen option and the current note.
 */
@Composable
fun AppViewRenderer(
    view: AppView.Rendered,
    onAnswer: (AppView.Option, String) -> Unit,
) {
    // One note shared across the view's question blocks; reset when the view changes.
    var note by remember(view) { mutableStateOf("") }
    // The view's blocks in order, each drawn with native parts.
    for (block in view.blocks) {
        when (block) {
            is AppView.Block.Card -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Palette.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The card title is marked as a heading so accessibility navigation can jump
                // between cards.
                Text(
                    block.title,
                    modifier = Modifier.semantics { heading() },
                    color = Palette.ink,
                    style = RelayType.headline,
                )
                block.body?.let { Text(it, color = Palette.ink, style = RelayType.body) }
                for (field in block.fields) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label takes the remaining width and wraps. The value keeps its
                        // natural width at the row's end.
                        Text(
                            field.label,
                            modifier = Modifier.weight(1f),
                            color = Palette.inkMid,
                            style = RelayType.body,
                        )
                        // This keeps a gap between a long label and its value.
                        Spacer(Modifier.width(12.dp))
                        Text(field.value, color = Palette.ink, style = RelayType.body)
                    }
                }
            }

            // A list block: an optional heading over a divider-separated stack of rows.
            is AppView.Block.Rows -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The list heading is optional. When present it is also a heading for
                // accessibility navigation.
                block.title?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .semantics { heading() },
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                }
                // The index is needed only to skip the divider after the final row.
                block.items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This column's weight pushes the optional detail text to the row's end
                        // edge.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(item.title, color = Palette.ink, style = RelayType.rowTitle)
                            item.subtitle?.let {
                                Text(it, color = Palette.inkMid, style = RelayType.body)
                            }
                        }
                        item.detail?.let {
                            Text(it, color = Palette.inkMid, style = RelayType.body)
                        }
                    }
                    // A hairline between rows, never after the last.
                    if (index < block.items.size - 1) {
                        HorizontalDivider(color = Palette.line)
                    }
                }
            }

            // A question block: the note to fill and the options to tap.
            is AppView.Block.Confirm, is AppView.Block.Choose -> Question(
                view = view,
                block = block,
                note = note,
                onNote = { note = it },
                onAnswer = onAnswer,
            )

            is AppView.Block.Speak -> Row(
                verticalAlignment = Alignment.Top,
            ) {
                // The icon is decorative. The spoken text beside it carries the meaning.
                Icon(
                    Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.inkMid,
                )
                Spacer(Modifier.width(8.dp))
                Text(block.text, color = Palette.ink, style = RelayType.body)
            }
        }
    }
}

/**
 * One question block: its question, detail, the note field when the view has a note placeholder,
 * and the view's options as answer buttons. A confirmation shows its options in reverse order.
 */
@Composable
private fun Question(
    view: AppView.Rendered,
    block: AppView.Block,
    note: String,
    onNote: (String) -> Unit,
    onAnswer: (AppView.Option, String) -> Unit,
) {
    // Only confirm and choose blocks are questions. Any other block returns here and draws
    // nothing.
    val (question, detail) = when (block) {
        is AppView.Block.Confirm -> block.question to block.detail
        is AppView.Block.Choose -> block.question to block.detail
        else -> return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(question, color = Palette.ink, style = RelayType.headline)
        detail?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        // The note field appears only when the view has a placeholder. Without it the answer still
        // carries the note, which stays empty unless another block's field filled it.
        BoxAppWire.notePlaceholder(view)?.let { placeholder ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Palette.surface)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn in the same box beneath the field and disappears as
                // soon as the note holds any character.
                if (note.isEmpty()) {
                    Text(placeholder, color = Palette.inkDim, style = RelayType.body)
                }
                // The note is one value shared by every question block in the view, so each field
                // shows and edits the same text. An edit that would pass 2000 characters is
                // dropped whole, not cut short, so a long paste leaves the old note unchanged.
                BasicTextField(
                    value = note,
                    // Edits past 2000 characters are ignored.
                    onValueChange = { if (it.length <= 2000) onNote(it) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = RelayType.body.copy(color = Palette.ink),
                    cursorBrush = SolidColor(Palette.ink),
                )
            }
        }
        // For a confirmation the view's options are reversed, so the view's first option lands in
        // the last slot, which is the filled button in both layouts below.
        val options = if (BoxAppWire.isConfirmation(view)) {
            view.options.reversed()
        } else {
            view.options
        }
        // Buttons appear only when there is at least one option and the view carries an action id.
        // Otherwise the page shows a plain line and nothing can be answered.
        if (options.isNotEmpty() && view.actionId != null) {
            // Exactly two options sit side by side. One option, or three or more, stack
            // vertically, and a single option is drawn filled because it is also the last.
            if (options.size == 2) {
                // Two options split the row; a longer option list stacks below.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights give each option exactly half of the row regardless of label
                    // length.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The two split buttons get distinct affordance ids, first and last, so
                        // they can be told apart by position as well as by option id.
                        PillButton(
                            text = options[0].label,
                            id = "app.view.option_first",
                            kind = ControlKind.ANSWER,
                            detail = options[0].id,
                            onClick = { onAnswer(options[0], note) },
                        )
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        PillButton(
                            text = options[1].label,
                            id = "app.view.option_last",
                            kind = ControlKind.ANSWER,
                            primary = true,
                            detail = options[1].id,
                            onClick = { onAnswer(options[1], note) },
                        )
                    }
                }
            } else {
                // Each option stacks as its own button; the last one is filled.
                for (option in options) {
                    // Every stacked button shares one affordance id. Only the instance id, taken
                    // from the option's own id, tells them apart.
                    PillButton(
                        text = option.label,
                        id = "app.view.option",
                        kind = ControlKind.ANSWER,
                        primary = option == options.last(),
                        detail = option.id,
                        onClick = { onAnswer(option, note) },
                    )
                }
            }
        } else {
            // No options, or no action to answer with: nothing to answer from here.
            Text(
                stringResource(R.string.app_no_answer),
                color = Palette.inkMid,
                style = RelayType.body,
            )
        }
    }
}

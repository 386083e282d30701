/*
 * Renders a conversation card and its blocks. CardView works out the card's look from the time,
 * the answering flag and taken, and only while its controls are Live does the shared answer lambda
 * forward a press, merged with a values map that the choose and input blocks fill. Tool, steps,
 * quiz and checklist blocks keep their state in LiveCards, keyed by card and block index, and
 * write changes back through LiveCards.set. IntentFace adds the intent's question, a secret form
 * for sign-ins and one button per decision, and cardWord and actWord turn CardWord values into
 * localized strings.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapSelectable
import glass.relay.app.telemetry.tapToggleable
import glass.relay.bridge.conversation.AnsweredValue
import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.CardChecklist
import glass.relay.bridge.conversation.CardForm
import glass.relay.bridge.conversation.CardLabel
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardLook
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.CardQuiz
import glass.relay.bridge.conversation.CardSteps
import glass.relay.bridge.conversation.CardTool
import glass.relay.bridge.conversation.CardWord
import glass.relay.bridge.conversation.IntentAct
import glass.relay.bridge.conversation.Intent
import glass.relay.bridge.conversation.IntentChoice
import glass.relay.bridge.conversation.OptionMark
import glass.relay.bridge.conversation.QuizMark
import glass.relay.bridge.conversation.QuizVerdict
import glass.relay.bridge.conversation.StateGlyph
import glass.relay.bridge.conversation.ToolInput
import glass.relay.bridge.conversation.answeredValues
import glass.relay.bridge.conversation.answeredWords
import glass.relay.bridge.conversation.answering
import glass.relay.bridge.conversation.canGoBack
import glass.relay.bridge.conversation.current
import glass.relay.bridge.conversation.doneCount
import glass.relay.bridge.conversation.drawOrder
import glass.relay.bridge.conversation.hasNext
import glass.relay.bridge.conversation.isDone
import glass.relay.bridge.conversation.isLast
import glass.relay.bridge.conversation.look
import glass.relay.bridge.conversation.mark
import glass.relay.bridge.conversation.moved
import glass.relay.bridge.conversation.next
import glass.relay.bridge.conversation.numberText
import glass.relay.bridge.conversation.pick
import glass.relay.bridge.conversation.position
import glass.relay.bridge.conversation.press
import glass.relay.bridge.conversation.result
import glass.relay.bridge.conversation.senderLine
import glass.relay.bridge.conversation.sentWords
import glass.relay.bridge.conversation.toggled
import glass.relay.bridge.conversation.verdict
import glass.relay.bridge.steer.ControlKind

/** One label and its value, as [FieldRows] draws them. */
data class FieldLine(val label: String, val value: String)

/**
 * A card in the conversation: who raised it, its title and text, its blocks (the one at [hidden]
 * left out, since the answer above already says it), the question its intent asks, and how it
 * stands. A press on a control goes to [onPress] while the card takes answers; a button that
 * sends words says them through [onSay]; the sender of a card raised by a job opens that job.
 */
@Composable
fun CardView(
    line: CardLine,
    now: Long,
    answering: Boolean,
    notice: CardWord?,
    onPress: (CardPress) -> Unit,
    taken: Boolean,
    hidden: Int?,
    onOpenJob: (String) -> Unit,
    onSay: (String) -> Unit,
) {
    val card = line.card
    /**
     * A line whose card is null still shows as a card box, just with the line's own title and
     * text.
     */
    if (card == null) {
        // A row whose card this phone could not read keeps its own title and text.
        CardBox {
            if (line.title.isNotBlank()) Text(line.title, color = Palette.ink, style = RelayType.rowTitle)
            if (line.text.isNotBlank()) Text(line.text, color = Palette.inkMid, style = RelayType.body)
        }
        return
    }
    val context = LocalContext.current
    // The blocks' held state (tool values, steps, quiz picks, ticks) is read back from the app.
    remember(context) { LiveCards.attach(context); true }
    /**
     * The look decides whether controls are live, whether blocks show, which links stay and which
     * state words appear.
     */
    val look = card.look(now, answering, taken)
    val live = look.controls == CardLook.Controls.Live
    // What the fields and choices hold, sent along with the press that answers the card.
    val values = remember(card.id, card.rev) { mutableStateMapOf<String, Any>() }
    /**
     * Presses arriving while the controls are not Live are dropped. The press's own values win
     * over held ones on the same key, so held a=1 plus press a=2 sends a=2.
     */
    val answer: (CardPress) -> Unit = { press -> if (live) onPress(press.copy(values = values.toMap() + press.values)) }
    CardBox {
        card.senderLine?.let { sender ->
            val session = card.from.session
            Text(
                sender,
                color = Palette.inkMid,
                style = RelayType.meta,
                modifier = if (session == null) Modifier else Modifier.tapClickable("card.from", ControlKind.GO, card.id) { onOpenJob(session) },
            )
        }
        if (card.title.isNotBlank()) Text(card.title, color = Palette.ink, style = RelayType.rowTitle)
        if (card.text.isNotBlank()) ChatMarkdownText(source = card.text)
        if (look.showsBlocks) {
            // Indexes are kept as the card numbers them, so skipping the hidden block does not
            // shift the LiveCards keys of the others.
            card.blocks.forEachIndexed { index, block ->
                if (index != hidden) CardBlock(card, index, block, live, values, answer, onSay)
            }
        }
        card.intent?.let { IntentFace(card, it, now, live, answer) }
        // The record label reads either as literal text or as a localized word, through
        // labelWords.
        look.record?.let { Text(labelWords(it), color = Palette.ink, style = RelayType.rowTitle) }
        card.answeredWords?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        val answered = card.answeredValues
        // Answered values show as label and value rows, with toggles read as the on and off words.
        if (answered.isNotEmpty()) {
            val on = stringResource(R.string.card_on)
            val off = stringResource(R.string.card_off)
            FieldRows(
                answered.map {
                    val shown = when (val v = it.value) {
                        is AnsweredValue.Value.Toggle -> if (v.on) on else off
                        is AnsweredValue.Value.Words -> v.text
                    }
                    FieldLine(it.label, shown)
                },
            )
        }
        // Buttons that open a page stay as links once the card takes no answer.
        for (link in look.links) {
            // A link without a page to open is skipped.
            val opens = link.opens ?: continue
            Action(link.label, "card.link", ControlKind.LEAVE) { openPage(context, opens) }
        }
        look.stateWord?.let { word ->
            val kind = when (look.stateGlyph) {
                // A missing glyph counts as still working, the same as the clock.
                StateGlyph.Done -> StateKind.On
                StateGlyph.Clock, null -> StateKind.Working
                StateGlyph.Withdrawn -> StateKind.Off
            }
            StatePill(kind, cardWord(word))
        }
        look.reason?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        // The sending pill is drawn on top of any state pill whenever controls are sending or the
        // look is working.
        if (look.controls == CardLook.Controls.Sending || look.working) {
            StatePill(StateKind.Working, cardWord(CardWord.Sending))
        }
        // A notice is drawn last, in the live colour.
        notice?.let { Text(cardWord(it), color = Palette.live, style = RelayType.meta) }
    }
}

/**
 * Picks the drawing for one block by its type: form blocks share the card's values map and answer,
 * and stateful blocks get the card and index they are stored under in LiveCards.
 */
@Composable
private fun CardBlock(
    card: Card,
    index: Int,
    block: Card.Block,
    live: Boolean,
    values: SnapshotStateMap<String, Any>,
    answer: (CardPress) -> Unit,
    onSay: (String) -> Unit,
) {
    when (block) {
        is Card.Block.Text ->
            if (block.style == Card.TextStyle.Mono) {
                Text(block.text, color = Palette.ink, style = RelayType.body.copy(fontFamily = FontFamily.Monospace))
            } else {
                ChatMarkdownText(source = block.text)
            }
        is Card.Block.Buttons -> ButtonsBlock(card, block.buttons, live, answer, onSay)
        is Card.Block.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            block.title?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
            for (row in block.items) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(row.title, color = Palette.ink, style = RelayType.body)
                        row.detail?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
                    }
                    val action = row.action
                    // A row's action is offered only while the card is live, and its press carries
                    // the row id as the item.
                    if (action != null && live) {
                        Action(action.label, "card.list.${action.id}", ControlKind.ANSWER) {
                            answer(CardPress(action.id, item = row.rowId))
                        }
                    }
                }
            }
        }
        is Card.Block.ChooseBlock -> ChooseBlock(block.choose, live, values, answer)
        is Card.Block.InputBlock -> InputBlock(block.input, live, values)
        is Card.Block.Tool -> ToolBlock(card, index, block.tool)
        is Card.Block.Steps -> StepsBlock(card, index, block.steps)
        is Card.Block.Quiz -> QuizBlock(card, index, block.quiz)
        is Card.Block.Checklist -> ChecklistBlock(card, index, block.checklist)
        is Card.Block.Table -> CardTableView(block.table, card.id)
        is Card.Block.Chart -> CardChartView(block.chart)
        is Card.Block.Stats -> CardStatsView(block.stats)
        is Card.Block.Preview -> PreviewBlock(block, card.title.takeIf { it.isNotBlank() })
        is Card.Block.Widget -> WidgetBlockView(card, index, block.widget, onSay)
    }
}

/**
 * Draws the card's buttons in Card.drawOrder; once the card is not live, buttons that answer are
 * dropped and only the others stay.
 */
@Composable
private fun ButtonsBlock(
    card: Card,
    buttons: List<Card.Button>,
    live: Boolean,
    answer: (CardPress) -> Unit,
    onSay: (String) -> Unit,
) {
    val context = LocalContext.current
    // When the card is not live, only buttons that do not answer remain; if none are left, nothing
    // is drawn.
    val shown = Card.drawOrder(buttons).filter { live || !it.answers }
    if (shown.isEmpty()) return
    AnswerButtons {
        for (button in shown) {
            PillButton(
                text = button.label,
                primary = button.isPrimary,
                onClick = {
                    val opens = button.opens
                    val words = card.sentWords(button, LiveCards.memory)
                    when {
                        // Opening a page comes first, then sending words; only a button with
                        // neither sends a press through answer.
                        opens != null -> openPage(context, opens)
                        // A button that sends words says them in the conversation.
                        words != null -> onSay(words)
                        else -> answer(CardPress(button.id))
                    }
                },
                id = "card.button",
                kind = if (button.answers) ControlKind.ANSWER else ControlKind.LEAVE,
                detail = button.id,
            )
        }
    }
}

@Composable
private fun ChooseBlock(choose: Card.Choose, live: Boolean, values: SnapshotStateMap<String, Any>, answer: (CardPress) -> Unit) {
    // The picks are held per Choose, so a new Choose value starts with none.
    val held = remember(choose) { mutableStateListOf<String>() }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(choose.question, color = Palette.ink, style = RelayType.body)
        for (option in choose.options) {
            val picked = option.id in held
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .tapSelectable("card.choose.${choose.id}", ControlKind.ANSWER, picked, option.id, enabled = live, role = Role.RadioButton) {
                        if (!choose.multiple) {
                            // A single choice answers with the tapped option.
                            answer(choose.press(option.id))
                        } else {
                            // pick works out the new set from the tapped option and the current
                            // picks, and a null result is taken as none.
                            val next = choose.pick(option.id, held.toList()).orEmpty()
                            held.clear()
                            held.addAll(next)
                            // An empty pick removes the key, so no empty list rides along with a
                            // later answer.
                            if (next.isEmpty()) values.remove(choose.id) else values[choose.id] = next
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val glyph = when (choose.mark(picked)) {
                    OptionMark.Radio -> Icons.Outlined.RadioButtonUnchecked
                    OptionMark.RadioOn -> Icons.Outlined.RadioButtonChecked
                    OptionMark.Box -> Icons.Outlined.CheckBoxOutlineBlank
                    OptionMark.BoxOn -> Icons.Outlined.CheckBox
                }
                Icon(glyph, null, Modifier.size(20.dp), tint = Palette.ink)
                Text(option.label, color = Palette.ink, style = RelayType.body)
            }
        }
        // Only a multiple choice needs a send button, and it is drawn only while live and enabled
        // once something is picked.
        if (choose.multiple && live) {
            PillButton(
                text = stringResource(R.string.card_choose),
                primary = true,
                enabled = held.isNotEmpty(),
                onClick = { answer(CardPress(choose.id, values = mapOf(choose.id to held.toList()))) },
                id = "card.choose.send",
                kind = ControlKind.ANSWER,
                detail = choose.id,
            )
        }
    }
}

@Composable
private fun InputBlock(input: Card.Input, live: Boolean, values: SnapshotStateMap<String, Any>) {
    // A toggle input holds a Boolean under its id and never a text.
    if (input.type == "toggle") {
        // The held value wins, then the input's own starting value, and then off.
        val on = values[input.id] as? Boolean ?: (input.value as? Boolean ?: false)
        Row(
            Modifier.fillMaxWidth().tapToggleable("card.input.${input.id}", ControlKind.FIELD, on, enabled = live, role = Role.Switch) { values[input.id] = it },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(input.label, Modifier.weight(1f), color = Palette.ink, style = RelayType.body)
            Switch(checked = on, onCheckedChange = null, enabled = live)
        }
        return
    }
    // Any type other than toggle or number is a plain text field.
    val number = input.type == "number"
    // What was typed stays the field's text, as long as the card's values last.
    val typedText = remember(values, input.id) { mutableStateOf<String?>(null) }
    // The text shown is what was typed first, then the held value, then the input's default;
    // numbers go through Card.numberText.
    val text = typedText.value ?: when (val held = values[input.id]) {
        null -> input.value?.let { if (it is Number) Card.numberText(it.toDouble()) else it.toString() } ?: ""
        is Number -> Card.numberText(held.toDouble())
        else -> held.toString()
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(input.label, color = Palette.inkMid, style = RelayType.meta)
        BasicTextField(
            value = text,
            onValueChange = { typed ->
                typedText.value = typed
                // A number field holds a number once what is typed reads as one.
                val next: Any? = if (number) CardForm.number(typed) else typed
                if (next == null || (typed.isEmpty() && !number)) values.remove(input.id) else values[input.id] = next
            },
            enabled = live,
            singleLine = true,
            textStyle = RelayType.body.copy(color = Palette.ink),
            cursorBrush = SolidColor(Palette.ink),
            keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
            decorationBox = { field ->
                Box(
                    Modifier.fillMaxWidth().background(Palette.lift, RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // The placeholder shows only while the field's text is empty.
                    if (text.isEmpty()) input.placeholder?.let { Text(it, color = Palette.inkDim, style = RelayType.body) }
                    field()
                }
            },
        )
    }
}

@Composable
private fun ToolBlock(card: Card, index: Int, tool: CardTool) {
    // The tool's values are kept in LiveCards, and evaluate turns them into every input and result
    // value.
    val state = LiveCards.state(card, index)
    val vars = tool.evaluate(state.values)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        tool.title?.let { Text(it, color = Palette.ink, style = RelayType.rowTitle) }
        for (input in tool.inputs) {
            // An input with no evaluated value shows its start value.
            val v = vars[input.id] ?: input.startValue
            // Each change snaps the value, copies the state with it under the input's id, and
            // writes it back.
            val set: (Double) -> Unit = { next -> LiveCards.set(state.copy(values = state.values + (input.id to input.snapped(next))), card, index) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(input.label, Modifier.weight(1f), color = Palette.ink, style = RelayType.body)
                when (input.kind) {
                    // A toggle stores 1.0 for on and 0.0 for off, and any non-zero value reads as
                    // on.
                    ToolInput.Kind.Toggle -> Switch(checked = v != 0.0, onCheckedChange = { set(if (it) 1.0 else 0.0) })
                    ToolInput.Kind.Pick -> {
                        val options = input.options
                        val at = options.indexOfFirst { it.value == v }
                        Action(input.display(v), "card.tool.${input.id}", ControlKind.SET) {
                            // Each tap moves to the next option and wraps: with three options,
                            // index 2 goes to 0, and a value matching none (index -1) goes to the
                            // first.
                            if (options.isNotEmpty()) set(options[(at + 1) % options.size].value)
                        }
                    }
                    else -> {
                        // The less and more steps appear only when canStep allows a move that way.
                        if (input.canStep(v, -1)) Action("−", "card.tool.${input.id}.less", ControlKind.SET) { set(input.stepped(v, -1)) }
                        Text(input.display(v), color = Palette.ink, style = RelayType.figures(RelayType.body))
                        if (input.canStep(v, 1)) Action("+", "card.tool.${input.id}.more", ControlKind.SET) { set(input.stepped(v, 1)) }
                    }
                }
            }
        }
        // A result with no evaluated value is formatted from NaN.
        FieldRows(tool.results.map { FieldLine(it.label, it.format.text(vars[it.id] ?: Double.NaN)) })
        // The chart and table are drawn only when the tool builds them from the current values.
        tool.chart(vars)?.let { CardChartView(it) }
        tool.table(vars)?.let { CardTableView(it, card.id) }
    }
}

@Composable
private fun StepsBlock(card: Card, index: Int, steps: CardSteps) {
    // An empty list of steps draws nothing, which keeps the indexing below in range.
    if (steps.steps.isEmpty()) return
    val state = LiveCards.state(card, index)
    val step = steps.steps[steps.current(state)]
    val place = steps.position(state)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        steps.title?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        // The counter reads as "number / of" from the state's position.
        Text("${place.number} / ${place.of}", color = Palette.inkMid, style = RelayType.meta)
        Text(step.title, color = Palette.ink, style = RelayType.rowTitle)
        step.text?.let { ChatMarkdownText(source = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back and next each write a moved state to LiveCards; back shows only when allowed
            // and next is hidden on the last step.
            if (steps.canGoBack(state)) Action("←", "card.steps.back", ControlKind.SET) { LiveCards.set(steps.moved(state, -1), card, index) }
            if (!steps.isLast(state)) Action("→", "card.steps.next", ControlKind.SET) { LiveCards.set(steps.moved(state, 1), card, index) }
        }
    }
}

@Composable
private fun QuizBlock(card: Card, index: Int, quiz: CardQuiz) {
    // An empty quiz draws nothing, which keeps the indexing below in range.
    if (quiz.questions.isEmpty()) return
    val state = LiveCards.state(card, index)
    val q = quiz.current(state)
    val question = quiz.questions[q]
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        quiz.title?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        // The counter appears only when the quiz gives a position.
        quiz.position(state)?.let { Text("${it.number} / ${it.of}", color = Palette.inkMid, style = RelayType.meta) }
        Text(question.question, color = Palette.ink, style = RelayType.rowTitle)
        question.choices.forEachIndexed { c, choice ->
            val mark = quiz.mark(q, c, state)
            Text(
                when (mark) {
                    QuizMark.Right -> "✓ $choice"
                    QuizMark.Wrong -> "✗ $choice"
                    // Open and unmarked choices show plain; right and wrong carry a tick or a
                    // cross.
                    QuizMark.Open, QuizMark.Other -> choice
                },
                color = if (mark == QuizMark.Other) Palette.inkDim else Palette.ink,
                style = RelayType.body,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .tapClickable("card.quiz.answer", ControlKind.SET, c.toString(), enabled = mark == QuizMark.Open) {
                        LiveCards.set(quiz.answering(c, state), card, index)
                    },
            )
        }
        // A null verdict means the current question is not answered yet.
        val verdict = quiz.verdict(q, state)
        when (verdict) {
            QuizVerdict.Right -> Text("✓", color = Palette.ink, style = RelayType.body)
            is QuizVerdict.NotQuite -> Text("→ ${verdict.answer}", color = Palette.inkMid, style = RelayType.body)
            null -> {}
        }
        // The explanation appears only once the question is answered.
        if (verdict != null) question.why?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        // The next arrow needs both an answer and a question after this one.
        if (verdict != null && quiz.hasNext(state)) {
            Action("→", "card.quiz.next", ControlKind.SET) { LiveCards.set(quiz.next(state), card, index) }
        }
        // The score shows as right over total whenever the quiz gives a result.
        quiz.result(state)?.let { Text("${it.right} / ${it.of}", color = Palette.ink, style = RelayType.rowTitle) }
    }
}

@Composable
private fun ChecklistBlock(card: Card, index: Int, checklist: CardChecklist) {
    // The ticks live in LiveCards, so these taps are not gated on the card being live.
    val state = LiveCards.state(card, index)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        checklist.title?.let { Text(it, color = Palette.ink, style = RelayType.rowTitle) }
        // The counter shows done over total, for example 2 of 5 ticked reads "2 / 5".
        Text("${checklist.doneCount(state)} / ${checklist.tasks.size}", color = Palette.inkMid, style = RelayType.meta)
        checklist.tasks.forEachIndexed { i, task ->
            val done = checklist.isDone(i, state)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .tapToggleable("card.checklist.task", ControlKind.SET, done, i.toString(), role = Role.Checkbox) {
                        // Each tap flips one task by index and writes the whole new state back.
                        LiveCards.set(checklist.toggled(i, state), card, index)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(if (done) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank, null, Modifier.size(20.dp), tint = Palette.ink)
                Column {
                    Text(task.title, color = if (done) Palette.inkMid else Palette.ink, style = RelayType.body)
                    task.detail?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
                }
            }
        }
    }
}

/**
 * The question a card's intent asks: the question, what answering does and to whom, its words,
 * mail and amount, and one button for each decision it offers while it is answerable. A sign-in
 * asks for its fields here, and they ride the allow as secrets.
 */
@Composable
private fun IntentFace(card: Card, intent: Intent, now: Long, live: Boolean, answer: (CardPress) -> Unit) {
    // The layout's context is used only to open the intent's link after an allow.
    val context = LocalContext.current
    // The secret form is renewed with each card revision, so typed secrets do not carry over to a
    // revised card.
    val form = remember(card.id, card.rev) { SecretForm() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (intent.question.isNotEmpty()) Text(intent.question, color = Palette.ink, style = RelayType.rowTitle)
        if (intent.consequence.isNotBlank()) Text(Intent.sentence(intent.consequence), color = Palette.inkMid, style = RelayType.body)
        // Target rows flagged as "to" get the localized label and the others have a blank label;
        // shown words follow them, a missing label taken as empty.
        FieldRows(
            intent.targetRows.map { (to, text) -> FieldLine(if (to) stringResource(R.string.card_to) else "", text) } +
                intent.shownWords.map { (label, text) -> FieldLine(label.orEmpty(), text) },
        )
        intent.mail?.let { CardMailView(it) }
        // Answering needs both live controls and an intent that is still answerable at now.
        val open = live && intent.answerable(now)
        // Sign-in fields appear only for a secret intent that can still be answered.
        if (open && intent.kind == "secret") {
            for (field in intent.fields) {
                if (field.isChoice) {
                    AccountPicker(form, field.name, field.options.map { it.value to it.label }, enabled = true)
                } else {
                    SecretBox(form, field.name, field.masked, field.label, enabled = true)
                }
            }
        }
        if (open) {
            val link = intent.link
            // stacked receives positions in choices; indexOf returns the first equal choice.
            AnswerButtons(stacked = IntentChoice.stacked(intent.choices).map { intent.choices.indexOf(it) }) {
                for (choice in intent.choices) {
                    PillButton(
                        text = cardWord(choice.word),
                        primary = choice.isAct,
                        onClick = {
                            val secrets = if (choice.isAct && intent.kind == "secret" && intent.fields.isNotEmpty()) form.read() else emptyMap()
                            answer(CardPress(CardPress.INTENT, values = secrets, decision = choice.decision))
                            // A question answered at an address opens it once allowed.
                            if (choice.isAct && link != null) openPage(context, link)
                        },
                        id = "card.intent",
                        kind = if (choice.isAct) ControlKind.CONSENT else ControlKind.ANSWER,
                        detail = choice.decision,
                    )
                }
            }
        }
        // The outcome pill shows working while the intent is pending, and done otherwise.
        intent.outcome(now)?.let { StatePill(if (intent.isPending) StateKind.Working else StateKind.On, cardWord(it)) }
    }
}

/**
 * The words for a card label: its literal text, or the localized word it names.
 */
@Composable
private fun labelWords(label: CardLabel): String = when (label) {
    is CardLabel.Words -> label.text
    is CardLabel.Word -> cardWord(label.word)
}

/** The words for [word], in the device's language. */
@Composable
fun cardWord(word: CardWord): String = when (word) {
    // Some words reuse other screens' strings: Sending here, NotNow from the sheet and SignIn from
    // settings.
    CardWord.Sending -> stringResource(R.string.conversation_sending)
    CardWord.CouldNotSend -> stringResource(R.string.card_word_could_not_send)
    CardWord.Save -> stringResource(R.string.card_save)
    CardWord.Saved -> stringResource(R.string.card_word_saved)
    CardWord.NotSaved -> stringResource(R.string.card_word_not_saved)
    CardWord.Update -> stringResource(R.string.card_word_update)
    CardWord.ExpiredNothingDone -> stringResource(R.string.card_word_expired_nothing_done)
    CardWord.Expired -> stringResource(R.string.card_word_expired)
    CardWord.ItChanged -> stringResource(R.string.card_word_it_changed)
    CardWord.AnsweredElsewhere -> stringResource(R.string.card_word_answered_elsewhere)
    CardWord.WaitingOnLink -> stringResource(R.string.card_word_waiting_on_link)
    CardWord.DidNotFinish -> stringResource(R.string.card_word_did_not_finish)
    CardWord.NotNow -> stringResource(R.string.sheet_not_now)
    CardWord.Opened -> stringResource(R.string.card_word_opened)
    CardWord.Kept -> stringResource(R.string.card_word_kept)
    CardWord.NotKept -> stringResource(R.string.card_word_not_kept)
    is CardWord.AlwaysFor -> stringResource(R.string.card_word_always_for, word.app)
    CardWord.DontAllow -> stringResource(R.string.card_dont_allow)
    CardWord.Allow -> stringResource(R.string.card_allow)
    CardWord.Allowed -> stringResource(R.string.card_word_allowed)
    CardWord.NotAllowed -> stringResource(R.string.card_word_not_allowed)
    is CardWord.Dont -> actWord(word.act, R.string.card_word_dont_post, R.string.card_word_dont_send, R.string.card_word_dont_delete, R.string.card_word_dont_pay)
    CardWord.AlwaysAllowed -> stringResource(R.string.card_word_always_allowed)
    CardWord.AlwaysForThisApp -> stringResource(R.string.card_word_always_for_this_app)
    CardWord.Install -> stringResource(R.string.card_word_install)
    CardWord.SignIn -> stringResource(R.string.settings_sign_in)
    CardWord.OpenAndApprove -> stringResource(R.string.card_open_and_approve)
    CardWord.ApproveInLink -> stringResource(R.string.card_word_approve_in_link)
    CardWord.Connect -> stringResource(R.string.card_word_connect)
    CardWord.InstallAllowed -> stringResource(R.string.card_word_install_allowed)
    CardWord.UpdateAllowed -> stringResource(R.string.card_word_update_allowed)
    CardWord.Connected -> stringResource(R.string.card_word_connected)
    CardWord.ApprovedInLink -> stringResource(R.string.card_word_approved_in_link)
    CardWord.NotPaid -> stringResource(R.string.card_word_not_paid)
    CardWord.Withdrawn -> stringResource(R.string.card_word_withdrawn)
    CardWord.DidNotConnect -> stringResource(R.string.card_word_did_not_connect)
    CardWord.AlreadyAnswered -> stringResource(R.string.card_word_already_answered)
    CardWord.Answered -> stringResource(R.string.card_word_answered)
    is CardWord.Verb -> actWord(word.act, R.string.card_word_post, R.string.card_word_send, R.string.card_word_delete, R.string.card_word_pay)
    is CardWord.Done -> actWord(word.act, R.string.card_word_posted, R.string.card_word_sent, R.string.card_word_deleted, R.string.card_word_paid)
    is CardWord.NotDone -> actWord(word.act, R.string.card_word_not_posted, R.string.card_word_not_sent, R.string.card_word_not_deleted, R.string.card_word_not_paid)
    is CardWord.Running -> actWord(word.act, R.string.card_word_posting, R.string.conversation_sending, R.string.card_word_deleting, R.string.card_word_paying)
    is CardWord.Failed -> actWord(word.act, R.string.card_word_post_failed, R.string.card_word_send_failed, R.string.card_word_delete_failed, R.string.card_word_pay_failed)
}

/** One of four words, by the act it names. */
@Composable
private fun actWord(act: IntentAct, post: Int, send: Int, delete: Int, pay: Int): String = stringResource(
    when (act) {
        // The four ids are given in the order post, send, delete, pay, and the when covers every
        // IntentAct.
        IntentAct.Post -> post
        IntentAct.Send -> send
        IntentAct.Delete -> delete
        IntentAct.Pay -> pay
    },
)

package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCardSection
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.goals.card
import glass.relay.bridge.goals.decideCardLine
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/**
 * One teardown card, read on open: its header, then each non-empty block in card order. Each
 * load-bearing line can be accepted or refused here, and an accepted reply put in the owner's own
 * words. Answers show at once; a failed one is dropped again and its fault shown under the line.
 */
@Composable
fun TeardownCardScreen(
    id: String,
    state: GoalsSession.State,
    onAsk: () -> Unit,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { onAsk() }
    // Answers, typed words and faults by line id, and the line whose words are being typed.
    val answered = remember { mutableStateMapOf<String, LoopCardDecision>() }
    val edits = remember { mutableStateMapOf<String, String>() }
    val faults = remember { mutableStateMapOf<String, LoopResult.Failure>() }
    val editing = remember { mutableStateOf<String?>(null) }
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    val card = state.loop?.card(id)
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.card_title), onBack)
        if (card == null) {
            // Blank under the bar until the card is read.
            Box(Modifier.fillMaxSize())
            return@Column
        }
        val body = card.body
        // A line that serves the constraint is named by the constraint's own words.
        val constraintTitle = body.constraint?.constraint?.takeIf { it.isNotEmpty() }
            ?: stringResource(R.string.card_section_constraint)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            item(key = "head") { TeardownCardItem(card, body, locale)(this) }
            card.sections.forEach { section ->
                item(key = "h:${section.name}") { SectionTitleItem(section)(this) }
                when (section) {
                    LoopCardSection.Time -> item(key = "time") {
                        CardBox {
                            body.portfolio.forEach { share ->
                                CardFact(share.area, listOfNotNull(share.hours?.figure(locale), share.goal).joinToString(" · ").ifEmpty { "—" })
                                share.note?.let { CardNote(it) }
                            }
                        }
                    }
                    LoopCardSection.Constraint -> body.constraint?.let { constraint ->
                        item(key = "constraint") { ConstraintItem(constraint, card, answered, edits, onRun, faults, editing)(this) }
                    }
                    LoopCardSection.Open -> itemsIndexed(body.open, key = { i, _ -> "open:$i" }) { i, _ ->
                        ItemsIndexedItemContent3(body.open, locale, card, answered, edits, onRun, faults, editing)(this, i)
                    }
                    LoopCardSection.Leaks -> itemsIndexed(body.leaks, key = { i, _ -> "leak:$i" }) { i, _ ->
                        ItemsIndexedItemContent6(body.leaks, locale, card, answered, edits, onRun, faults, editing)(this, i)
                    }
                    LoopCardSection.Floors -> itemsIndexed(body.floors, key = { i, _ -> "floor:$i" }) { i, _ ->
                        ItemsIndexedItemContent9(body.floors, card, answered, edits, onRun, faults, editing)(this, i)
                    }
                    LoopCardSection.Experiments -> itemsIndexed(body.experiments, key = { i, _ -> "experiment:$i" }) { i, _ ->
                        ItemContentLambda12(body.experiments, card, constraintTitle, locale, answered, edits, onRun, faults, editing)(this, i)
                    }
                    LoopCardSection.Product -> itemsIndexed(body.product, key = { i, _ -> "product:$i" }) { i, _ ->
                        ItemContentLambda15(body.product, card, answered, edits, onRun, faults, editing)(this, i)
                    }
                    LoopCardSection.NotSeen -> item(key = "not-seen") { with(TeardownCardScreenBodyItem(body)) { Content() } }
                }
            }
        }
    }
}

/** A block's heading on the card. */
@Composable
internal fun cardSectionTitle(section: LoopCardSection): String = stringResource(
    when (section) {
        LoopCardSection.Time -> R.string.card_section_time
        LoopCardSection.Constraint -> R.string.card_section_constraint
        LoopCardSection.Open -> R.string.card_section_open
        LoopCardSection.Leaks -> R.string.card_section_leaks
        LoopCardSection.Floors -> R.string.review_floors
        LoopCardSection.Experiments -> R.string.review_experiments
        LoopCardSection.Product -> R.string.card_section_product
        LoopCardSection.NotSeen -> R.string.card_section_not_seen
    },
)

/** A line's state on a card: a quiet glyph and its words. */
@Composable
internal fun CardState(glyph: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(glyph, contentDescription = null, modifier = Modifier.size(16.dp), tint = Palette.inkMid)
        Text(text, color = Palette.ink, style = RelayType.meta)
    }
}

/**
 * The answers to the card line [id]: the decision once there is one, else a refuse and an accept,
 * and for a line that takes a reply, a field to put it in the owner's own words first. Nothing is
 * drawn for an id the card has no line for.
 */
@Composable
internal fun Answers(
    card: LoopCard,
    answered: SnapshotStateMap<String, LoopCardDecision>,
    edits: SnapshotStateMap<String, String>,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    faults: SnapshotStateMap<String, LoopResult.Failure>,
    editing: MutableState<String?>,
    id: String,
) {
    val line = card.line(id) ?: return
    val decision = answered[line.id] ?: line.decision
    // The owner's words stand under the line once they are pinned.
    line.edit?.let { CardFact(stringResource(R.string.card_in_your_words), it) }
    if (decision != null) {
        decidedLabel(decision)?.let { (glyph, word) -> CardState(glyph, word) }
    } else {
        val typing = editing.value == line.id
        if (typing) Field(edits[line.id] ?: line.shown) { edits[line.id] = it }
        fun decide(choice: LoopCardDecision) {
            val accepted = choice == LoopCardDecision.Accepted
            // Only an accept carries the typed words, and only when they differ from the line's.
            val edit = if (accepted && typing) line.edited(edits[line.id].orEmpty()) else null
            val command = LoopWire.decideCardLine(card.id, line.id, accepted, edit) ?: return
            answered[line.id] = choice
            faults.remove(line.id)
            if (typing) editing.value = null
            onRun(command) { failure ->
                if (failure != null) {
                    answered.remove(line.id)
                    faults[line.id] = failure
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (choice in LoopCardDecision.choices) {
                Box(Modifier.weight(1f)) {
                    PillButton(
                        text = if (typing && choice == LoopCardDecision.Accepted) stringResource(R.string.card_save) else decisionAnswer(choice),
                        primary = choice == LoopCardDecision.Accepted,
                        onClick = { decide(choice) },
                        id = "loop.card.answer",
                        kind = ControlKind.ANSWER,
                        detail = "${line.id}.${choice.wire}",
                    )
                }
            }
        }
        if (line.offersEdit && !typing) {
            PillButton(
                text = stringResource(R.string.card_in_your_words),
                outlined = true,
                onClick = { editing.value = line.id },
                id = "loop.card.in_your_words",
                kind = ControlKind.FIELD,
                detail = line.id,
            )
        }
    }
    faults[line.id]?.let { CardNote(faultLine(it)) }
}

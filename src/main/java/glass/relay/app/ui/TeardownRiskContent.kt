/*
 * Renders one floor-risk entry of a loop card as a composable taking no arguments, usable wherever
 * a `@Composable () -> Unit` is expected. It shows a status row, the floor finding and any
 * evidence, then passes the card, shared snapshot maps, editing state and run callback to Answers
 * with the risk's id.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.goals.LoopCard
import glass.relay.bridge.goals.LoopCardDecision
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult

/**
 * Content of a floor-risk entry: its status (a known status shown in the
 * app's own words, any other one as given), the floor, any evidence, and the
 * answers for the risk.
 */
internal class TeardownRiskContent(
    private val risk: LoopCard.FloorRisk,
    private val card: LoopCard,
    private val answered: SnapshotStateMap<String, LoopCardDecision>,
    private val edits: SnapshotStateMap<String, String>,
    private val onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    private val faults: SnapshotStateMap<String, LoopResult.Failure>,
    private val editing: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // The match is on risk.known, but the fallback shows risk.status, so an unrecognized known
        // value displays the raw status instead.
        val statusText = when (risk.known) {
            "bent" -> stringResource(R.string.floor_bent)
            "crossed" -> stringResource(R.string.floor_crossed)
            "at risk" -> stringResource(R.string.card_at_risk)
            else -> risk.status
        }
        // If the fallback status is null, no state row is drawn.
        statusText?.let { CardState(Icons.Outlined.Shield, it) }
        CardFinding(risk.floor)
        risk.evidence?.let { CardNote(it) }
        // Every state object here comes from the constructor, so Answers works on state the caller
        // owns, not state created by this entry.
        Answers(
            card, answered, edits, onRun, faults, editing, risk.id,
        )
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.box.BoxDirectoryFault
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberOutcome
import glass.relay.bridge.people.NumberConfirmationStage
import glass.relay.bridge.people.NumberProposal
import glass.relay.bridge.steer.ControlKind

import kotlinx.coroutines.launch

/**
 * The number the box heard the operator give — shown spelled out
 * ([MobileNumber.spelled]) so it can be read back to check, with Save / Not now
 * controls.
 *
 * "Not now" and dismissing the sheet while it is still asking both decline.
 * Save stays disabled for the whole save; the sheet then names the real outcome and
 * waits for the operator's own confirming tap, unless the save returns no outcome,
 * in which case it closes.
 */
@Composable
fun NumberProposalSheet(
    proposal: NumberProposal,
    /** The account named on the sheet, if any. */
    email: String?,
    // Saves the number, given the sheet's wording for each outcome; a null outcome closes the sheet.
    onSave: suspend (words: (MobileNumberOutcome) -> String) -> MobileNumberOutcome?,
    onDecline: () -> Unit,
    onClose: () -> Unit,
) {
    // Skipping the partially expanded stop means the sheet opens at full height and never rests at
    // half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is cancelled when the sheet leaves composition, which also cancels a save still
    // in progress.
    val scope = rememberCoroutineScope()

    // Keyed on [NumberProposal.requestID], so a new proposal starts over at asking.
    var stage by remember(proposal.requestID) {
        mutableStateOf<NumberConfirmationStage>(NumberConfirmationStage.Asking)
    }
    // The copy is resolved during composition because stringResource can only be read there; the
    // returned lambda can then be called from the save coroutine.
    val words = sentences()
    TrackScreen("sheet.number")

    // Dismissing while asking declines; while saving it is ignored; once an outcome
    // is shown it closes the sheet.
    val dismiss = {
        when (stage) {
            NumberConfirmationStage.Asking -> onDecline()
            // While a save is in progress a dismiss request does nothing, so the save is neither
            // declined nor cut short by closing.
            NumberConfirmationStage.Saving -> Unit
            NumberConfirmationStage.Saved,
            is NumberConfirmationStage.Refused,
            -> onClose()
        }
    }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = Palette.ground,
    ) {
        val spelling = stringResource(R.string.number_proposal_label)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Outlined.Phone, contentDescription = null, tint = Palette.inkMid)
            // Captured into a val so the Refused branch can read current.outcome, since the
            // delegated stage property cannot be smart-cast.
            when (val current = stage) {
                NumberConfirmationStage.Asking,
                NumberConfirmationStage.Saving,
                -> {
                    Text(
                        stringResource(R.string.number_proposal_title),
                        style = RelayType.title,
                        color = Palette.ink,
                    )
                    // A null or blank email leaves out the account line entirely.
                    if (!email.isNullOrBlank()) {
                        Text(
                            stringResource(R.string.number_proposal_account, email),
                            style = RelayType.body,
                            color = Palette.inkMid,
                        )
                    }
                }
                NumberConfirmationStage.Saved -> {
                    Text(
                        words(MobileNumberOutcome.Saved),
                        style = RelayType.body,
                        color = Palette.ink,
                    )
                }
                is NumberConfirmationStage.Refused -> {
                    Text(
                        words(current.outcome),
                        style = RelayType.body,
                        color = Palette.ink,
                    )
                }
            }
            Text(
                MobileNumber.spelled(proposal.number),
                style = RelayType.title,
                color = Palette.ink,
                // The label belongs to the spelled number, so both are read out together.
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "$spelling, ${MobileNumber.spelled(proposal.number)}"
                },
            )
            if (stage == NumberConfirmationStage.Asking ||
                stage == NumberConfirmationStage.Saving
            ) {
                // One flag drives the label and disables both buttons, so a second tap cannot
                // start a second save.
                val saving = stage == NumberConfirmationStage.Saving
                PillButton(
                    text = stringResource(if (saving) R.string.number_saving else R.string.card_save),
                    primary = true,
                    enabled = !saving,
                    onClick = {
                        stage = NumberConfirmationStage.Saving
                        scope.launch {
                            // The save is handed the sheet's own wording so it can phrase each
                            // outcome outside composition.
                            val outcome = onSave(words)
                            // A null outcome closes the sheet without showing a result; any other
                            // outcome sets the stage the sheet shows next.
                            if (outcome == null) onClose() else stage = NumberConfirmationStage.after(outcome)
                        }
                    },
                    id = "number.save",
                    kind = ControlKind.ANSWER,
                )
                PillButton(
                    text = stringResource(R.string.feed_not_now),
                    primary = false,
                    enabled = !saving,
                    onClick = onDecline,
                    id = "number.not_now",
                    kind = ControlKind.ANSWER,
                )
            } else {
                // The operator's own confirming tap closes the sheet once an outcome is shown.
                PillButton(
                    text = stringResource(R.string.feed_done),
                    primary = true,
                    enabled = true,
                    onClick = onClose,
                    id = "number.done",
                    kind = ControlKind.GO,
                )
            }
        }
    }
}

/**
 * Screen copy for every outcome, resolved up front so it can be handed to the save
 * and looked up outside composition.
 */
@Composable
private fun sentences(): (MobileNumberOutcome) -> String {
    val saved = outcomeSentence(MobileNumberOutcome.Saved)
    val noBoxYet = outcomeSentence(MobileNumberOutcome.NoBoxYet)
    val taken = outcomeSentence(MobileNumberOutcome.TakenByAnotherAccount)
    // associateWith builds an entry for every value of the enum, so the getValue lookups below
    // always find a sentence.
    val invalid = MobileNumber.Why.entries.associateWith { outcomeSentence(MobileNumberOutcome.Invalid(it)) }
    val failed = BoxDirectoryFault.entries.associateWith { outcomeSentence(MobileNumberOutcome.Failed(it)) }
    // Keyed on the resolved sentences, so the lambda is rebuilt only when some sentence actually
    // changes. The maps are compared by content, not by identity.
    return remember(saved, noBoxYet, taken, invalid, failed) {
        { o: MobileNumberOutcome ->
            when (o) {
                MobileNumberOutcome.Saved -> saved
                MobileNumberOutcome.NoBoxYet -> noBoxYet
                MobileNumberOutcome.TakenByAnotherAccount -> taken
                is MobileNumberOutcome.Invalid -> invalid.getValue(o.why)
                is MobileNumberOutcome.Failed -> failed.getValue(o.fault)
            }
        }
    }
}

/** What one save outcome says on screen. */
@Composable
internal fun outcomeSentence(outcome: MobileNumberOutcome): String = when (outcome) {
    MobileNumberOutcome.Saved -> stringResource(R.string.number_outcome_saved)
    MobileNumberOutcome.NoBoxYet -> stringResource(R.string.box_not_configured)
    MobileNumberOutcome.TakenByAnotherAccount -> stringResource(R.string.number_outcome_taken)
    is MobileNumberOutcome.Invalid -> stringResource(
        when (outcome.why) {
            MobileNumber.Why.DIGITS_ONLY -> R.string.number_why_digits_only
            MobileNumber.Why.LENGTH -> R.string.number_why_length
            MobileNumber.Why.COUNTRY_CODE -> R.string.number_why_country_code
            MobileNumber.Why.NOT_USABLE -> R.string.number_why_not_usable
        },
    )
    is MobileNumberOutcome.Failed -> stringResource(claimString(outcome.fault.resourceName))
}

/*
 * Renders one person's detail block in a lazy list and turns the offered contact actions into
 * chips, sending each tap to a dial coroutine, a call-placement flag, an SMS intent or an agent
 * draft request. It shares state with its caller through MutableState holders. busyState disables
 * the chips, and placingState and mergingState raise flows that the caller reacts to. faultState
 * and sentenceState hold the latest outcome, which is shown at the bottom. Field edits leave
 * through onPut, and CRM work leaves through onCrm and onThread.
 */
package glass.relay.app.ui

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMerge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.people.CallPlace
import glass.relay.bridge.people.LeadActions
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.people.PersonActions
import glass.relay.bridge.people.PersonCard
import glass.relay.bridge.people.PersonCrm
import glass.relay.bridge.people.PersonPut
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One LazyColumn item — the action chips, grouped fields, lead actions, merge row and the status sentence. */
internal class PersonScreenItem(
    private val card: PersonCard,
    private val mailConnected: Boolean,
    private val crm: PersonCrm,
    private val onCrm: (PeopleSession.() -> Unit) -> Unit,
    private val onThread: (String) -> Unit,
    private val resources: Resources,
    private val scope: CoroutineScope,
    private val application: RelayApplication,
    private val context: Context,
    private val onDraft: (String) -> Boolean,
    private val busyState: MutableState<Boolean>,
    private val faultState: MutableState<Boolean>,
    private val sentenceState: MutableState<String?>,
    private val placingState: MutableState<CallPlace.Kind?>,
    private val onPut: (PersonPut) -> Unit,
    private val mergingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The offered actions and the CRM lead and dnc values are passed to
            // LeadActions.people, which settles the final chip list. The list is rebuilt on every
            // recomposition.
            val chips = LeadActions.people(
                PersonActions.offered(card, mailConnected), crm.lead, crm.dnc,
            )
            // With no chips, neither the row nor its scroll state is created.
            if (chips.isNotEmpty()) {
                // The scroll state is remembered inside the if, so its position is lost whenever
                // the chips disappear and then come back.
                val scroll = rememberScrollState()
                Row(
                    // Scrolls horizontally when the chips do not fit.
                    modifier = Modifier.horizontalScroll(scroll),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every chip shares one id and is told apart by the lowercased enum name as
                    // the item, so PUT_ME_THROUGH becomes "put_me_through". All chips are disabled
                    // while busyState is true.
                    chips.forEach { action ->
                        ActionChip(
                            icon = actionGlyph(action),
                            label = actionTitle(action),
                            id = "people.person.action",
                            kind = ControlKind.SEND,
                            enabled = !busyState.value,
                            item = action.name.lowercase(),
                            onClick = {
                                when (action) {
                                    PersonActions.Action.CALL -> {
                                        // When the card yields no dial number, the labelled return
                                        // leaves the click lambda, and the tap changes nothing.
                                        val number = PersonActions.dialNumber(card)
                                            ?: return@ActionChip
                                        // Dialling runs in a coroutine on scope. dialAndReport
                                        // gets busyState, faultState and sentenceState, so it can
                                        // block the chips and report its outcome through the same
                                        // status line.
                                        scope.launch {
                                            dialAndReport(
                                                busyState = busyState,
                                                application = application,
                                                number = number,
                                                card = card,
                                                faultState = faultState,
                                                resources = resources,
                                                sentenceState = sentenceState,
                                            )
                                        }
                                    }
                                    // Nothing is dialled here. The action only sets a non-null
                                    // placing kind for the caller to act on, HOLD for this action
                                    // and PUT_THROUGH for the next.
                                    PersonActions.Action.CALL_FOR_ME ->
                                        placingState.value = CallPlace.Kind.HOLD
                                    PersonActions.Action.PUT_ME_THROUGH ->
                                        placingState.value = CallPlace.Kind.PUT_THROUGH
                                    PersonActions.Action.TEXT -> {
                                        // Opens the messaging app pre-filled; nothing is sent automatically.
                                        PersonActions.textUri(card)?.let { uri ->
                                            try {
                                                // Any exception from startActivity is caught,
                                                // including the case where no app handles
                                                // ACTION_SENDTO. The user then sees the generic
                                                // fault sentence instead of a crash.
                                                context.startActivity(
                                                    Intent(Intent.ACTION_SENDTO, Uri.parse(uri)),
                                                )
                                            } catch (e: Exception) {
                                                faultState.value = true
                                                sentenceState.value = resources.getString(R.string.line_s_wrong)
                                            }
                                        }
                                    }
                                    // Unlike CALL, this action never touches busyState, so the
                                    // chips stay enabled while the agent decides.
                                    PersonActions.Action.DRAFT_REPLY -> {
                                        // With no draft email for the card, the tap is ignored and
                                        // the status line is left as it was.
                                        val address = PersonActions.draftEmail(card)
                                            ?: return@ActionChip
                                        // The request goes to the agent; the screen only reports
                                        // whether it was accepted.
                                        val accepted = onDraft(
                                            resources.getString(
                                                R.string.people_draft_text,
                                                card.displayName,
                                                address,
                                            ),
                                        )
                                        // The fault flag is the inverse of the onDraft result. A
                                        // false result sets fault to true and shows the
                                        // not-connected sentence.
                                        faultState.value = !accepted
                                        sentenceState.value =
                                            resources.getString(
                                                if (accepted) R.string.people_asked_draft
                                                else R.string.people_not_connected,
                                            )
                                    }
                                }
                            },
                        )
                    }
                }
            }

            // The record's fields, grouped.
            Group {
                // Field edits made inside the group leave through onPut, and this item does not
                // read them back.
                PersonGroupContent(card, onPut)
            }

            // When LeadActionChips calls the fallback, it clears any earlier fault and sets the
            // CRM draft sentence, which shows as a normal status.
            LeadActionChips(
                card = card,
                crm = crm,
                onCrm = onCrm,
                onThread = onThread,
                onDraftFallback = {
                    faultState.value = false
                    sentenceState.value = resources.getString(R.string.crm_asked_draft)
                },
            )

            // Opens the merge flow for this person.
            PeopleRow(
                icon = Icons.AutoMirrored.Outlined.CallMerge,
                title = stringResource(R.string.people_merge),
                id = "person.merge",
                kind = ControlKind.GO,
                onClick = { mergingState.value = true },
            )

            // A null sentence hides the status line. Otherwise the most recent sentence stays
            // until some action overwrites it, and faultState picks its fault styling.
            sentenceState.value?.let { said ->
                Said(said, fault = faultState.value)
            }
        }
    }
}

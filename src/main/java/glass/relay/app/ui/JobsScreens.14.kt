package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobPlace
import glass.relay.bridge.jobs.SessionRequest
import glass.relay.bridge.steer.ControlKind

private fun readDraft(drafts: MutableState<String>): String = drafts.value

private fun readFlag(flags: MutableState<Boolean?>): Boolean? = flags.value

private fun submitDraft(
    onSubmit: (String) -> Unit,
    draft: MutableState<String>,
    sent: MutableState<String>,
) {
    // Remembers what was sent, then hands the typed text on.
    Taps.submitted("session.composer")
    // This is set before onSubmit runs, so sent already holds the text while the callback handles
    // it.
    setDraft(sent, readDraft(draft))
    onSubmit(readDraft(draft))
}

@Composable
private fun QuestionCard(
    request: SessionRequest,
    session: AgentSession,
    locked: Boolean,
    maxHeight: Dp,
    onSubmit: (SessionRequest, String?, String?) -> Unit,
) {
    // Answers are kept per request id and start empty for a new request.
    val answers = remember(request.id) { mutableStateMapOf<String, String>() }
    Column(
        modifier =
            Modifier
                    .fillMaxWidth()
                    .then(if (maxHeight != Dp.Unspecified) Modifier.heightIn(max = maxHeight) else Modifier)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Palette.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = request.prompt, color = Palette.ink, style = RelayType.headline)
        if (!request.replyable) {
            // A request that can't be answered here only says where it can be answered,
            // and only when that place has a name.
            val there = JobPlace.words(session.computer)
            if (there != null) {
                Text(
                    text = stringResource(R.string.job_answer_there, JobPlaceName.raised(there)),
                    color = Palette.inkMid,
                    style = RelayType.body,
                )
            }
            // Non-replyable requests stop here and show no choices, fields or Send button.
            return@Column
        }
        Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            request.immediateChoices.forEachIndexed { index, choice ->
                val choiceLabel = choice.label
                Pill(
                    label = choiceLabel,
                    emphasized = index == 0,
                    enabled = !locked,
                    readFile = "session.request.choice",
                    role = ControlKind.ANSWER,
                    destructive = true,
                    ownerKey = "${request.id}.${choice.id}",
                    action = remember(onSubmit, request, choice) {
                        { onSubmit(request, choice.id, null) }
                    },
                )
            }
            // Permission requests offer only the immediate choices, with no typed answer and no
            // Send.
            if (!request.permission) {
                if (request.fields.isEmpty()) {
                    // The single free-text answer is stored under the bare request id. Per-field
                    // answers use "id/field" keys in the same map.
                    val value = answers[request.id].orEmpty()
                    AnswerField(
                        value = value,
                        onValue = remember(answers, request) { { answers[request.id] = it } },
                    )
                } else {
                    // Each field shows its prompt, its preset choices and a free-text answer.
                    for (field in request.fields) {
                        val key = "${request.id}/${field.id}"
                        Text(text = field.prompt, color = Palette.inkMid, style = RelayType.meta)
                        field.choices.forEachIndexed { index, answer ->
                            Pill(
                                label = answer,
                                emphasized = false,
                                enabled = !locked,
                                readFile = "session.request.field_choice",
                                role = ControlKind.ANSWER,
                                ownerKey = "$key.$index",
                                action = remember(answers, key, answer) {
                                    { answers[key] = answer }
                                },
                            )
                        }
                        AnswerField(
                            value = answers[key].orEmpty(),
                            onValue = remember(answers, key) { { answers[key] = it } },
                        )
                    }
                }
                val assembled = request.answerText(answers)
                Pill(
                    label = stringResource(R.string.job_send_answer),
                    emphasized = true,
                    enabled = assembled != null && !locked,
                    readFile = "session.request.send",
                    role = ControlKind.ANSWER,
                    destructive = true,
                    ownerKey = request.id,
                    action = remember(assembled, onSubmit, request) {
                        { assembled?.let { onSubmit(request, null, it) } }
                    },
                )
            }
        }
    }
}

private fun readAnswer(drafts: MutableState<String>): String = drafts.value

private fun toggleChoice(
    onToggle: (Boolean, (Boolean) -> Unit) -> Unit,
    flag: MutableState<Boolean?>,
    value: Boolean,
) {
    // The flag shows the choice before onToggle replies. A refusal resets it to null, not to its
    // earlier value.
    setFlag(flag, value)
    onToggle(value) { accepted ->
        // A refused toggle leaves the flag unset again.
        if (!accepted) {
            setFlag(flag, null)
        }
    }
}

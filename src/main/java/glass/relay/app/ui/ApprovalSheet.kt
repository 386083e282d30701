/*
 * Shows pending approval requests in one modal bottom sheet and passes each tap back to the caller
 * as a decision, together with the request it answers. ApprovalSheet lays out a header and one
 * ApprovalCard per request. Each card renders the request's fields and offers one Answer per
 * offered option, then a plain deny and a plain allow. Each Answer reports the tap through
 * tapClickable and invokes its callback. The sheet keeps no queue of its own: it draws exactly the
 * list it receives, so a card goes away only when the caller drops that request from the list.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.ApprovalDecision
import glass.relay.bridge.conversation.ApprovalRequest
import glass.relay.bridge.steer.ControlKind

/**
 * The approval queue as one bottom sheet — the whole queue at once. One card per parked
 * gate; consequential asks in the live color, everything else quiet.
 *
 * Deliberately not dismissable: the sheet never takes the hidden state, the back gesture
 * is off and the dismiss request does nothing, so a card only leaves with a decision.
 */
@Composable
fun ApprovalSheet(
    requests: List<ApprovalRequest>,
    onDecision: (ApprovalRequest, ApprovalDecision) -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height. Any drag that would settle it
    // lower is vetoed by confirmValueChange, so the sheet snaps back to expanded.
    val sheet = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        // "Hidden" is the one state the sheet is not allowed to take.
        confirmValueChange = { it != SheetValue.Hidden },
    )
    TrackScreen("sheet.approvals")

    // With dragHandle null, no handle is drawn at the top, since dragging cannot close the sheet
    // anyway.
    ModalBottomSheet(
        onDismissRequest = {},
        sheetState = sheet,
        containerColor = Palette.ground,
        dragHandle = null,
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = false,
        ),
    ) {
        // The outer column fills the sheet and scrolls, so a long queue stays reachable.
        // navigationBarsPadding is applied after the content padding, which keeps the last card
        // clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.approvals_title),
                    style = RelayType.title,
                    color = Palette.ink,
                )
                Text(
                    text = when (val n = requests.size) {
                        0 -> stringResource(R.string.approvals_answered)
                        1 -> stringResource(R.string.approvals_one)
                        else -> pluralStringResource(R.plurals.approvals_many, n, n)
                    },
                    style = RelayType.body,
                    color = Palette.inkMid,
                )
            }

            // Each card's callback closes over its own request, so every decision is reported with
            // the request it came from. Cards appear in list order.
            for (approval in requests) {
                ApprovalCard(approval) { decision -> onDecision(approval, decision) }
            }
        }
    }
}

/**
 * One parked gate: whether it reaches outside, its session, the summary, the detail in
 * the mono face, then the answers.
 */
@Composable
private fun ApprovalCard(
    approval: ApprovalRequest,
    onDecision: (ApprovalDecision) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // consequential drives both the label and its color: the outside text in the live
            // color, or the stays text in dim ink. weight(1f) gives this label the spare width,
            // which pushes the session id to the end, where a long id is cut to one line with an
            // ellipsis.
            Text(
                text = stringResource(
                    if (approval.consequential) R.string.approvals_outside else R.string.approvals_stays,
                ),
                style = RelayType.rowTitle,
                color = if (approval.consequential) Palette.live else Palette.inkDim,
                modifier = Modifier.weight(1f),
            )
            // The session the ask belongs to.
            Text(
                text = approval.sessionId,
                style = RelayType.time.copy(fontFamily = FontFamily.Monospace),
                color = Palette.inkDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Text(
            text = approval.summary,
            style = RelayType.rowTitle,
            color = Palette.ink,
        )

        // The detail is optional, and a null detail draws nothing. SelectionContainer lets the
        // user select and copy the mono text, which is drawn in the live color when the ask is
        // consequential.
        approval.detail?.let { detail ->
            SelectionContainer {
                Text(
                    text = detail,
                    style = RelayType.body.copy(fontFamily = FontFamily.Monospace),
                    color = if (approval.consequential) Palette.live else Palette.inkMid,
                )
            }
        }

        // One full-width answer is shown per offered option, in list order. A standing option
        // wraps its name in the "always" string. A tap approves with that option's id, and the
        // same id goes to tapClickable as the item detail.
        for (offered in approval.options) {
            Answer(
                label = if (offered.standing) {
                    stringResource(R.string.approvals_always, offered.name)
                } else {
                    offered.name
                },
                ownTag = "approval.option",
                ownTagDetail = offered.id,
                modifier = Modifier.fillMaxWidth(),
                onAnswer = { onDecision(ApprovalDecision.Approve(offered.id)) },
            )
        }

        // The two plain answers, deny first.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Deny and bare allow each carry weight(1f), so they split the row in equal halves.
            Answer(
                label = stringResource(R.string.card_dont_allow),
                ownTag = "approval.deny",
                modifier = Modifier.weight(1f),
                onAnswer = { onDecision(ApprovalDecision.Deny) },
            )
            // Bare approve, with no option id.
            Answer(
                label = stringResource(R.string.card_allow),
                ownTag = "approval.allow",
                modifier = Modifier.weight(1f),
                onAnswer = { onDecision(ApprovalDecision.Approve()) },
            )
        }
    }
}

/**
 * One answer in its pill: lift plate, ink label, stadium corners. Routed through
 * [tapClickable] as an answer control.
 */
@Composable
private fun Answer(
    label: String,
    modifier: Modifier,
    ownTag: String,
    ownTagDetail: String? = null,
    onAnswer: () -> Unit,
) {
    // The modifier order matters here. clip comes before background, so the lift plate is drawn in
    // the stadium shape. padding comes after tapClickable, so the padded area around the label
    // stays inside the tappable area. ownTagDetail is null for the plain deny and allow answers,
    // so only option answers send an item to tapClickable.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 44.dp) // the 44dp target floor
            .clip(CircleShape)
            .background(Palette.lift)
            .tapClickable(
                id = ownTag,
                item = ownTagDetail,
                kind = ControlKind.ANSWER,
                role = Role.Button,
                onClick = onAnswer,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label has no line limit, so a long option name wraps and the box grows past its 44dp
        // minimum instead of clipping the text.
        Text(
            text = label,
            style = RelayType.button,
            color = Palette.ink,
        )
    }
}

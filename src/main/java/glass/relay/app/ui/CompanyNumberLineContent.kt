/*
 * Renders a phone-line panel in Compose from state holders that the caller owns and passes in. If
 * the line has a spelled number, it shows that number and a release control. Otherwise, once
 * loading is done, it shows a "no number" row followed by either a get-number button or a sentence
 * giving the reason. The get button launches CompanyNumberLookup in the supplied scope, handing it
 * busy, refused, sentence and known to update. The only state written here directly is
 * confirmingRelease. Any stored sentence appears at the bottom of the panel.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineAnswer
import glass.relay.bridge.people.LineLookup
import glass.relay.bridge.people.LineRoute
import glass.relay.bridge.people.LineSentence
import glass.relay.bridge.people.RelayLine
import glass.relay.bridge.steer.ControlKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The holders belong to the caller, so values set here or by the launched lookup are seen wherever
 * those same holders are read.
 */
@Suppress("LongParameterList")
internal class CompanyNumberLineContent(
    private val line: RelayLine?,
    private val scope: CoroutineScope,
    private val app: RelayApplication,
    private val busy: MutableState<Boolean>,
    private val confirmingRelease: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val hasBox: MutableState<Boolean>,
    private val ownerPhone: MutableState<String?>,
    private val refused: MutableState<Boolean>,
    private val sentence: MutableState<LineSentence?>,
    private val known: MutableState<LineLookup?>,
) {
    @Composable
    fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null line and a line without a spelled value are treated alike: both fall through
            // to the loaded branch, and before loaded is true nothing but the stored sentence is
            // drawn.
            val spelled = line?.spelled
            if (spelled != null) {
                val a11y = stringResource(R.string.line_number_a11y, spelled)
                Text(
                    text = spelled,
                    color = Palette.ink,
                    style = RelayType.title,
                    modifier = Modifier.semantics { contentDescription = a11y },
                )
                // While busy, the handler passed is null; otherwise remember keeps one lambda
                // instance across recompositions.
                PeopleRow(
                    icon = Icons.Outlined.CallEnd,
                    title = stringResource(R.string.line_release),
                    onClick = if (busy.value) null else remember { { confirmingRelease.value = true } },
                    id = "line.release",
                    kind = ControlKind.DELETE,
                )
            } else if (loaded.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.Phone,
                        contentDescription = null,
                        tint = Palette.inkMid,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.line_none),
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                }
                // The line is still passed here even though it is null or has no spelled value in
                // this branch.
                if (RelayLine.offersGetNumber(hasBox.value, ownerPhone.value, line)) {
                    // While busy, the label switches to the "getting" text and the button is
                    // disabled, so a second lookup cannot be started from here until busy clears.
                    PillButton(
                        stringResource(
                            if (busy.value) R.string.line_getting else R.string.line_get,
                        ),
                        id = "line.get",
                        kind = ControlKind.PAY,
                        enabled = !busy.value,
                        primary = true,
                        onClick = remember(scope, app) {
                            { launchLookup(scope, busy, app, refused, sentence, known) }
                        },
                    )
                } else if (!refused.value) {
                    // The reason key depends on hasBox: with a box it is "no_owner_phone", without
                    // one "no_box", always with LineRoute.BUY. If LineAnswer returns null, no text
                    // is shown.
                    LineAnswer.sentence(
                        when {
                            hasBox.value -> "no_owner_phone"
                            else -> "no_box"
                        },
                        LineRoute.BUY,
                    )?.let { answer ->
                        Text(
                            text = stringResource(lineSentence(answer)),
                            color = Palette.inkMid,
                            style = RelayType.body,
                        )
                    }
                }
            }
            // This sits outside both branches, so a stored sentence shows whichever branch ran,
            // and it is dimmed whenever refused is true.
            sentence.value?.let { answer ->
                Said(line = stringResource(lineSentence(answer)), dim = refused.value)
            }
        }
    }

    private fun launchLookup(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        app: RelayApplication,
        refused: MutableState<Boolean>,
        sentence: MutableState<LineSentence?>,
        known: MutableState<LineLookup?>,
    ) {
        // The launched job is not kept, so it can only be stopped by cancelling scope.
        scope.launch { CompanyNumberLookup(busy, app, refused, sentence, known) }
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Confirmation content: a check-mark and a title; closes itself after a short pause.
@Composable
private fun SheetDone(stringId: Int, onClose: () -> Unit) {
    // Keyed on Unit, so the timer starts once when this enters composition and recomposition does
    // not restart it. If the sheet leaves composition within the 1040 ms, the coroutine is
    // cancelled and onClose is not called.
    LaunchedEffect(Unit) { delay(1040); onClose() }
    Column(
        Modifier.fillMaxWidth().heightIn(min = 160.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the title text below carries the meaning.
        Icon(Icons.Outlined.CheckCircle, null, Modifier.size(40.dp), tint = Palette.ink)
        Text(
            stringResource(stringId),
            style = RelayType.title,
            color = Palette.ink,
        )
    }
}

// Text field with an optional placeholder; single-line when minLines is 1.
@Composable
private fun GrowthField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: Int?,
    minLines: Int = 1,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = minLines == 1,
        minLines = minLines,
        cursorBrush = SolidColor(Palette.ink),
        textStyle = RelayType.body.copy(color = Palette.ink),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface)
            .padding(12.dp),
        decorationBox = @Composable { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // Box draws children in order, so the hint sits under the typed text and
                // disappears once value is non-empty.
                if (value.isEmpty() && hint != null) Text(stringResource(hint), style = RelayType.body, color = Palette.inkMid)
                // The field only appears and takes input where inner() is called.
                inner()
            }
        },
    )
}

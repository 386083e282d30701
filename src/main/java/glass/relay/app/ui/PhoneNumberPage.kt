package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackedButton
import glass.relay.bridge.box.BoxDirectoryFault
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberLookup
import glass.relay.bridge.people.MobileNumberOutcome
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.launch

/**
 * The account's own mobile number: read once when the page opens, edited in one field and
 * saved with one button; the refusal or confirmation shows under it.
 */
@Composable
fun PhoneNumberPage() {
    val app = RelayApplication.from(LocalContext.current)
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    val readFailed = remember { mutableStateOf<BoxDirectoryFault?>(null) }
    val shown = remember { mutableStateOf<MobileNumberOutcome?>(null) }
    val saved = remember { mutableStateOf<MobileNumberOutcome?>(null) }
    LaunchedEffect(Unit) {
        when (val found = phoneNumberRead(app)) {
            is MobileNumberLookup.Recorded -> typed.value = MobileNumber.spelled(found.value)
            is MobileNumberLookup.Refused -> readFailed.value = found.fault
            MobileNumberLookup.NotSet -> Unit
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.number_page_title), color = Palette.ink, style = RelayType.headline)
        OutlinedTextField(
            value = typed.value,
            onValueChange = { typed.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.number_page_field)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        TrackedButton(
            "settings.mobile_number.save", ControlKind.FIELD,
            onClick = { scope.launch { phoneNumberSubmit(busy, app, typed, readFailed, shown, saved) } },
            enabled = !busy.value,
        ) {
            Text(stringResource(R.string.number_page_save), style = RelayType.button)
        }
        (shown.value ?: saved.value ?: readFailed.value?.let { MobileNumberOutcome.Failed(it) })?.let {
            Text(outcomeSentence(it), color = Palette.inkMid, style = RelayType.body)
        }
    }
}

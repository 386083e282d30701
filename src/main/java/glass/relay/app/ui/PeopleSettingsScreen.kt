package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.openlink.LinkPlaces
import glass.relay.bridge.people.CrmSettings
import glass.relay.bridge.people.IGState
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.steer.ControlKind

/**
 * How the agent writes to people on the owner's behalf: who the mail is from and signed by, the
 * currency of deals, the pitch, and the Instagram account it answers messages on.
 */
@Composable
internal fun PeopleSettingsScreen(
    state: PeopleSession.State,
    onCrm: ((PeopleSession) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) {
        onCrm {
            it.settingsRequest()
            it.igRequest()
        }
    }
    // An Instagram connect link opens once, then is forgotten.
    val context = LocalContext.current
    val link = state.igLink
    LaunchedEffect(link) {
        if (link != null) {
            LinkPlaces.open(context, link.url)
            onCrm { it.igLinkOpened() }
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.settings_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            state.crmSettings?.let { settings -> CrmSettingsForm(settings, onCrm) }
            state.ig?.let { ig -> InstagramGroup(ig, onCrm) }
        }
    }
}

@Composable
private fun CrmSettingsForm(settings: CrmSettings, onCrm: ((PeopleSession) -> Unit) -> Unit) {
    var name by remember(settings) { mutableStateOf(settings.identity.name) }
    var business by remember(settings) { mutableStateOf(settings.identity.business) }
    var address by remember(settings) { mutableStateOf(settings.identity.postalAddress) }
    var contact by remember(settings) { mutableStateOf(settings.identity.contact) }
    var currency by remember(settings) { mutableStateOf(settings.currency) }
    var pitch by remember(settings) { mutableStateOf(settings.pitch) }
    var mailFrom by remember(settings) { mutableStateOf(settings.mailFrom) }

    if (settings.mailAccounts.isNotEmpty()) {
        Group {
            settings.mailAccounts.forEachIndexed { index, account ->
                Divided(index)
                SettingsRow(
                    Icons.Outlined.Email, account.address, "people.settings.mail_from", ControlKind.SET,
                    onClick = { mailFrom = account.key },
                    chevron = false,
                    item = account.key,
                    highlighted = mailFrom == account.key,
                )
            }
        }
    }
    SettingsField("Name", name) { name = it }
    SettingsField("Business", business) { business = it }
    SettingsField("Postal address", address) { address = it }
    SettingsField("Contact", contact) { contact = it }
    SettingsField("Currency", currency) { currency = it }
    SettingsField("Pitch", pitch, lines = 4) { pitch = it }
    PillButton(
        stringResource(R.string.line_save),
        primary = true,
        onClick = {
            val identity = CrmSettings.Identity(name.trim(), business.trim(), address.trim(), contact.trim())
            val payload = CrmSettings.put(identity, mailFrom, currency.trim(), pitch.trim())
            onCrm { it.settingsPut(payload) }
        },
        id = "people.settings.save",
        kind = ControlKind.FIELD,
    )
}

@Composable
private fun SettingsField(label: String, value: String, lines: Int = 1, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = lines == 1,
        minLines = lines,
        label = { Text(label) },
    )
}

/** The Instagram account: its state, and connecting or disconnecting it. */
@Composable
private fun InstagramGroup(ig: IGState, onCrm: ((PeopleSession) -> Unit) -> Unit) {
    Group {
        SettingsRow(Icons.Outlined.AlternateEmail, ig.handle ?: "Instagram", value = igWord(ig.word), mono = false)
        if (ig.offersConnect) {
            Divided(1)
            SettingsRow(
                Icons.Outlined.AlternateEmail, "Connect", "people.settings.ig_connect", ControlKind.ACCOUNT,
                onClick = { onCrm { it.igConnect() } },
            )
        }
        if (ig.offersDisconnect) {
            Divided(2)
            SettingsRow(
                Icons.Outlined.AlternateEmail, "Disconnect", "people.settings.ig_disconnect", ControlKind.ACCOUNT,
                onClick = { onCrm { it.igDisconnect() } },
            )
        }
    }
    ig.error?.let { Said(it, fault = true) }
}

private fun igWord(word: IGState.Word): String = when (word) {
    IGState.Word.NOT_CONNECTED -> "Not connected"
    IGState.Word.CONNECTING -> "Connecting\u2026"
    IGState.Word.CONNECTED -> "Connected"
    IGState.Word.SIGN_IN_AGAIN -> "Sign in again"
    IGState.Word.COULDNT_CONNECT -> "Couldn\u2019t connect"
    IGState.Word.NOT_AVAILABLE -> "Not available"
}

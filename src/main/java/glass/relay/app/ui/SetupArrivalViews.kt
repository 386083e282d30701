package glass.relay.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.account.SetupArrival
import glass.relay.bridge.account.SignInNotice

/** The email the views below are signed in as; null when none is provided. */
val LocalSignedInAs = staticCompositionLocalOf<String?> { null }

/**
 * The sign-in screen used during setup; [onSignedIn] is called after signing in. A stored
 * [glass.relay.bridge.account.SignInNotice] is shown on the screen and follows changes to the
 * stored value; it is cleared once the user signs in.
 */
@Composable
fun SetupSignIn(onSignedIn: () -> Unit) {
    val store = relayStore()
    val loginHint = remember {
        mutableStateOf(SignInNotice.of(store.getString("onboarding.signInNotice", null)))
    }
    // The listener is registered while this screen is composed and removed when it leaves. Being
    // keyed on the remembered store, it is not re-registered on recomposition.
    DisposableEffect(store) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, changed ->
            if (changed == "onboarding.signInNotice") {
                // A removal also reports this key, so clearing the stored notice refreshes the
                // shown state too.
                loginHint.value = SignInNotice.of(prefs.getString("onboarding.signInNotice", null))
            }
        }
        store.registerOnSharedPreferenceChangeListener(listener)
        onDispose { store.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Both strings are resolved here during composition, because stringResource cannot be called
    // from the preference listener.
    val notice = loginHint.value?.let { SignInNotice.detail(stringResource(it.resource), stringResource(R.string.signin_detail)) }
    SignInScreen(onSignedIn = {
        // Signing in clears the notice, so it never reappears on a later visit.
        store.edit().remove("onboarding.signInNotice").apply()
        onSignedIn()
    }, lead = notice)
}

/** The email to show as signed in, read once when the signed-in-by-link flag was set; null
otherwise. When there is one, the flag is cleared as the caller leaves the composition. */
@Composable
fun rememberArrival(): String? {
    val context = LocalContext.current
    val store = relayStore()
    // Read once when entering composition. Later changes to the flag or session are not picked up
    // until the caller is composed again.
    val signedInAs = remember {
        if (!store.getBoolean("onboarding.signedInByLink", false)) null
        else SetupArrival.signedInAs(RelayApplication.account(context).state.session?.email)
    }
    DisposableEffect(Unit) {
        onDispose {
            // The flag is cleared only when an email was read. This keeps the line visible across
            // recompositions until the caller leaves.
            if (signedInAs != null) store.edit().remove("onboarding.signedInByLink").apply()
        }
    }
    return signedInAs
}

/**
 * "Signed in as [email]" as one line after a check icon; an email too long for the width is
 * cut off with an ellipsis.
 */
@Composable
fun SignedInAsLine(email: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(14.dp), tint = Palette.inkMid)
        Text(
            text = stringResource(R.string.setup_signed_in_as, email),
            color = Palette.inkMid,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = RelayType.meta,
        )
    }
}

@Composable
private fun relayStore(): SharedPreferences {
    val context = LocalContext.current
    // Remembered so the store stays the same across recompositions, keeping the keyed effect above
    // stable.
    return remember { context.getSharedPreferences("relay", Context.MODE_PRIVATE) }
}

/**
 * The when has no else, so every new SignInNotice value needs a string added here.
 */
private val SignInNotice.resource: Int
    get() = when (this) {
        SignInNotice.LinkForAnotherAccount -> R.string.signin_notice_other_account
        SignInNotice.LinkUsed -> R.string.signin_notice_used
        SignInNotice.AccountDeleted -> R.string.signin_notice_account_deleted
    }

package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.openlink.LinkPlaces
import glass.relay.bridge.account.CreditLookup
import glass.relay.bridge.account.SubscriptionLookup
import glass.relay.bridge.account.SubscriptionPortal
import glass.relay.bridge.openlink.LinkDestination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun creditBalance(app: RelayApplication): CreditLookup =
    withContext(Dispatchers.IO) { app.credits.balance() }

private suspend fun subscriptionStatus(app: RelayApplication): SubscriptionLookup =
    withContext(Dispatchers.IO) { app.billing.status() }

private suspend fun openSubscriptionPortal(
    context: Context,
    app: RelayApplication,
    fault: MutableState<Int?>,
    opening: MutableState<Boolean>,
) {
    // The portal request runs on the IO dispatcher, and the state below is updated back on the
    // caller's context.
    val request = withContext(Dispatchers.IO) { app.billing.portal() }
    // A refusal without a usable sentence key falls back to billing_unreachable.
    when (request) {
        is SubscriptionPortal.Open -> {
            fault.value = null
            LinkPlaces.open(context, request.url, LinkDestination.Purpose.Billing)
        }
        is SubscriptionPortal.Refused ->
            fault.value = request.fault.sentenceKey?.let(::billingString) ?: R.string.billing_unreachable
        SubscriptionPortal.SignedOut -> fault.value = R.string.billing_subscription_sign_in_again
    }
    // Cleared after every portal outcome, so the caller can start another attempt.
    opening.value = false
}

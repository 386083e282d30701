package glass.relay.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import glass.relay.bridge.account.CreditLookup
import glass.relay.bridge.account.SubscriptionLookup

/**
 * The last known subscription and credit lookups, held as Compose state so
 * readers recompose when they change.
 */
class BillingKnown {
    /**
     * Both start null until a lookup is assigned, so readers must handle the unknown case.
     */
    var subscription by mutableStateOf<SubscriptionLookup?>(null)
    var credits by mutableStateOf<CreditLookup?>(null)
}

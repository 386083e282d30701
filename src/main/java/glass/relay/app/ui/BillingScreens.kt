/*
 * Shows the account's subscription and credit balance, as two settings rail rows and two full
 * screens. Each row and screen loads its lookup off the main thread into the shared BillingKnown
 * holder, and both screens redraw from it. A row fills its field only while it is still null, so
 * it reuses whatever a screen or an earlier row already loaded. A screen always loads again when
 * it enters composition and crossfades from the value it already has. Server sentence keys become
 * string resources through billingString, and the subscription screen can open a billing portal
 * and show a dismissible refusal notice.
 */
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
import android.os.Build
import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.account.CreditBalance
import glass.relay.bridge.account.CreditEvent
import glass.relay.bridge.account.SubscriptionLine
import glass.relay.bridge.account.SubscriptionPlan
import glass.relay.bridge.steer.ControlKind
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Runs the balance lookup on the IO dispatcher, so callers on the main thread suspend rather than
 * block.
 */
private suspend fun creditBalance(app: RelayApplication): CreditLookup =
    withContext(Dispatchers.IO) { app.credits.balance() }

/**
 * Runs the subscription status lookup on the IO dispatcher.
 */
private suspend fun subscriptionStatus(app: RelayApplication): SubscriptionLookup =
    withContext(Dispatchers.IO) { app.billing.status() }

/**
 * Asks for a billing portal and reports the outcome through the two states it is given. It writes
 * those states directly, so SubscriptionScreen sees the results without a return value.
 */
private suspend fun openSubscriptionPortal(
    context: Context,
    app: RelayApplication,
    fault: MutableState<Int?>,
    opening: MutableState<Boolean>,
) {
    // The portal request runs on the IO dispatcher; the rest runs on the caller's dispatcher,
    // which is where the state writes happen.
    val request = withContext(Dispatchers.IO) { app.billing.portal() }
    when (request) {
        is SubscriptionPortal.Open -> {
            // Clears any earlier refusal so a successful open does not leave an old notice on
            // screen.
            fault.value = null
            LinkPlaces.open(context, request.url, LinkDestination.Purpose.Billing)
        }
        is SubscriptionPortal.Refused ->
            fault.value = request.fault.sentenceKey?.let(::billingString) ?: R.string.billing_unreachable
        // A refusal with no sentence key falls back to billing_unreachable. A key that
        // billingString does not know throws from error() instead of falling back.
        SubscriptionPortal.SignedOut -> fault.value = R.string.billing_subscription_sign_in_again
    }
    // Runs after every branch, which enables the manage pill again whatever the portal answered.
    opening.value = false
}

/** A billing sentence by literal id. */
internal fun billingString(key: String): Int = when (key) {
    "billing_none" -> R.string.billing_none
    "billing_renews" -> R.string.billing_renews
    "billing_ends" -> R.string.billing_ends
    "billing_payment_failed" -> R.string.billing_payment_failed
    "billing_free_until" -> R.string.billing_free_until
    "billing_paid_through" -> R.string.billing_paid_through
    "billing_credits_sign_in_again" -> R.string.billing_credits_sign_in_again
    "billing_subscription_sign_in_again" -> R.string.billing_subscription_sign_in_again
    "billing_nothing_to_manage" -> R.string.billing_nothing_to_manage
    "billing_unreachable" -> R.string.billing_unreachable
    "billing_membership" -> R.string.billing_membership
    else -> error("no string for $key")
}

/** The resolved words of [line], with its day filled in when it has one; null when there is no line. */
@Composable
private fun lineWords(line: SubscriptionLine?): String? {
    // If the line has a day, it is formatted for the current locale in the system time zone and
    // passed as the string's single format argument. Otherwise the string is resolved with no
    // arguments.
    if (line == null) return null
    val words = line.day?.let { SubscriptionLine.day(it, locale(), ZoneId.systemDefault()) }
    return if (words != null) stringResource(billingString(line.key), words)
    else stringResource(billingString(line.key))
}

/**
 * The subscription rail row — label and the plan name from [SubscriptionLookup].
 * Anything but a plan shows `—`.
 */
@Composable
fun SubscriptionRow(known: BillingKnown, onOpen: () -> Unit) {
    // With a Unit key the effect runs once each time the row enters composition, not on every
    // recomposition.
    val app = RelayApplication.from(LocalContext.current)
    LaunchedEffect(Unit) {
        // This guard keeps the row from loading a second time once the screen or an earlier row
        // has filled the field.
        if (known.subscription == null) {
            known.subscription = withContext(Dispatchers.IO) { subscriptionStatus(app) }
        }
    }

    // Plan's name is a sentence key, so it is resolved through billingString like any other
    // billing string.
    val plan = known.subscription.let { it as? SubscriptionLookup.Plan }?.plan
    SettingsRow(
        icon = Icons.Outlined.CreditCard,
        title = stringResource(R.string.billing_subscription),
        id = "settings.subscription",
        kind = ControlKind.GO,
        onClick = onOpen,
        value = plan?.let { stringResource(billingString(it.nameKey)) } ?: "—",
    )
}

/**
 * The subscription screen: the plan name as a [Hero], its dated line, and a manage action.
 * Loading shows an empty box.
 */
@Composable
fun SubscriptionScreen(known: BillingKnown) {
    val context = LocalContext.current
    // Remembered so the application lookup is not repeated on each recomposition.
    val app = remember { RelayApplication.from(context) }
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The MutableState objects are kept alongside the delegated vars so openSubscriptionPortal can
    // write to the same states the composition reads.
    val refusedState = remember { mutableStateOf<Int?>(null) }
    var refused by refusedState
    val openingState = remember { mutableStateOf(false) }
    var opening by openingState
    // Unlike SubscriptionRow, this load always runs. Until it finishes, the crossfade keeps
    // showing the value already in known.subscription, and a null value shows an empty box.
    LaunchedEffect(Unit) {
        known.subscription = withContext(Dispatchers.IO) { subscriptionStatus(app) }
    }
    // Keyed on the refusal id, so the reject haptic fires each time a new id arrives. Setting the
    // same id again is not a state change and does not fire it. HapticFeedbackConstants.REJECT
    // exists only from API 30 (R), hence the SDK check.
    LaunchedEffect(refused) {
        if (refused != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
        }
    }
    // The flag is set before the launch, so a second tap before the coroutine starts is ignored.
    // The Pill is also disabled while opening, and the portal request clears the flag.
    val onManage = {
        if (!opening) {
            opening = true
            scope.launch { openSubscriptionPortal(context, app, refusedState, openingState) }
        }
    }

    Box(Modifier.fillMaxSize().background(Palette.ground), contentAlignment = Alignment.TopStart) {
        // Crossfade compares the lookup values, so the 200 ms fade runs only when the status
        // actually changes.
        Crossfade(known.subscription, animationSpec = tween(200, easing = EaseOut), label = "subscription") { shown ->
            when (shown) {
                null -> Box(Modifier.fillMaxSize())
                // SignedOut is compared by equality, not by an is check.
                SubscriptionLookup.SignedOut ->
                    EmptyState(Icons.Outlined.AccountCircle, R.string.empty_no_account_yet)
                is SubscriptionLookup.Refused ->
                    EmptyState(Icons.Outlined.ErrorOutline, stringResource(shown.fault.sentenceKey?.let { billingString(it) } ?: R.string.empty_nothing_yet))
                is SubscriptionLookup.Plan -> Plate(
                    plan = shown.plan,
                    opening = opening,
                    refused = refused,
                    onManage = onManage,
                    onDismissRefused = { refused = null },
                )
            }
        }
    }
}

/**
 * Lays out one plan: its name as a Hero, the dated line below it when there is one, the manage
 * pill only when the plan is manageable, and the refusal notice when there is one.
 */
@Composable
private fun Plate(
    plan: SubscriptionPlan,
    opening: Boolean,
    refused: Int?,
    onManage: () -> Unit,
    onDismissRefused: () -> Unit,
) {
    // The outer column scrolls, so a long dated line or notice never pushes the pill off screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A tighter 4 dp column keeps the name and its dated line together as one group inside the
        // 24 dp spacing.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Hero(stringResource(billingString(plan.nameKey)))
            // lineWords returns null when the plan has no line, and then no Text is added.
            lineWords(plan.line())?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        }
        // The pill is disabled while opening is true. Together with the flag check in onManage,
        // this stops a second portal request.
        if (plan.manageable) Pill(stringResource(R.string.billing_manage), !opening, onManage)
        // refused holds a string resource id, not text, so it is resolved here.
        if (refused != null) Notice(stringResource(refused), onDismissRefused)
    }
}

/** A one-line statement that shrinks its font, down to 70%, before it ellipsizes. */
@Composable
private fun Hero(text: String) {
    // Keyed on the text, so a new name starts again at full size. Each layout that overflows
    // lowers the scale by 0.05 and causes another layout. For example, a name that first fits at
    // 0.8 steps 1.0, 0.95, 0.9, 0.85, 0.8 and stops there. Text that still overflows at the 0.7
    // floor is ellipsized.
    var scale by remember(text) { mutableFloatStateOf(1f) }
    Text(
        text = text,
        style = RelayType.hero.copy(fontSize = RelayType.hero.fontSize * scale),
        color = Palette.ink,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { if (it.hasVisualOverflow && scale > 0.7f) scale = (scale - 0.05f).coerceAtLeast(0.7f) },
    )
}

/** The manage action — a full-width pill, dimmed and inert while disabled. */
@Composable
private fun Pill(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The pill is dimmed to 40% alpha when disabled. The enabled flag is also passed to
    // tapClickable, so taps are not taken while it is dimmed.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape).background(Palette.surface).tapClickable("settings.subscription.manage", ControlKind.PAY, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text beside it names the action.
        Icon(Icons.Outlined.Explore, null, Modifier.size(20.dp), tint = Palette.ink)
        Spacer(Modifier.width(8.dp))
        Text(label, style = RelayType.button, color = Palette.ink, maxLines = 2)
    }
}

/** A refusal — a notice with a dismissing X. Named by word, never by code or class. */
@Composable
private fun Notice(text: String, onDismiss: () -> Unit) {
    // key(text) gives TrackError a fresh identity when the refusal sentence changes, so a
    // different sentence composes it anew. The same sentence keeps the existing one.
    key(text) { TrackError("settings.subscription.error") }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(20.dp), tint = Palette.live)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the sentence the width that remains, which keeps the dismiss button at
        // the end of the row.
        Text(text, color = Palette.live, modifier = Modifier.weight(1f), style = RelayType.body)
        // The 44 dp box is the touch target; the X drawn inside it is only 16 dp.
        Box(
            modifier = Modifier.size(44.dp).tapClickable("settings.subscription.notice_dismiss", ControlKind.GO, role = Role.Button, contentDescription = stringResource(R.string.billing_dismiss), onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Close, stringResource(R.string.billing_dismiss), Modifier.size(16.dp), tint = Palette.inkMid)
        }
    }
}

/** The credits rail row — the balance line, or `—`. */
@Composable
fun CreditsRow(known: BillingKnown, onOpen: () -> Unit) {
    // Follows the same pattern as SubscriptionRow: the balance is loaded once on entry, and only
    // if the field is still null.
    val app = RelayApplication.from(LocalContext.current)
    LaunchedEffect(Unit) {
        if (known.credits == null) {
            known.credits = withContext(Dispatchers.IO) { creditBalance(app) }
        }
    }
    // Any lookup other than a balance (loading, signed out or refused) leaves balance null, so the
    // row shows the dash.
    val balance = known.credits.let { it as? CreditLookup.Balance }?.balance
    SettingsRow(
        icon = Icons.Outlined.MonetizationOn,
        title = stringResource(R.string.billing_credits),
        id = "settings.credits",
        kind = ControlKind.GO,
        onClick = onOpen,
        value = balance?.line(locale()) ?: "—",
    )
}

/**
 * The credits screen: the balance as a [Hero] statement and the monthly grant, then the
 * movements as a list — reason, date and amount.
 */
@Composable
fun CreditsScreen(known: BillingKnown) {
    val app = RelayApplication.from(LocalContext.current)
    // Like SubscriptionScreen, this always reloads on entry and keeps showing the previous value
    // until the new one arrives.
    LaunchedEffect(Unit) {
        known.credits = withContext(Dispatchers.IO) { creditBalance(app) }
    }
    Box(Modifier.fillMaxSize().background(Palette.ground), contentAlignment = Alignment.TopStart) {
        Crossfade(known.credits, animationSpec = tween(200, easing = EaseOut), label = "credits") { shown ->
            when (shown) {
                null -> Box(Modifier.fillMaxSize())
                CreditLookup.SignedOut ->
                    EmptyState(Icons.Outlined.AccountCircle, R.string.empty_no_account_yet)
                is CreditLookup.Refused ->
                    EmptyState(Icons.Outlined.ErrorOutline, shown.fault.sentenceKey?.let { billingString(it) } ?: R.string.empty_nothing_yet)
                is CreditLookup.Balance -> Statement(shown.balance)
            }
        }
    }
}

/**
 * Shows one balance: the balance line as a Hero, the monthly grant when there is one, then the
 * movements or a "nothing yet" line.
 */
@Composable
private fun Statement(balance: CreditBalance) {
    // The locale is read once and reused for the balance line, the money amount and every event
    // row.
    val locale = locale()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Hero(balance.line(locale))
            // The monthly grant line appears only when there is an entitlement and its monthly
            // amount is above zero. Zero or a negative amount adds nothing.
            balance.entitlement?.monthly?.takeIf { it > 0 }?.let {
                Text(
                    stringResource(R.string.billing_a_month, CreditBalance.money(it, locale)),
                    color = Palette.inkMid, style = RelayType.body,
                )
            }
        }
        // An empty event list shows the "nothing yet" text in the title style instead of an empty
        // column.
        if (balance.events.isEmpty()) {
            Text(stringResource(R.string.empty_nothing_yet), color = Palette.inkMid, style = RelayType.title)
        } else Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Events are shown in the order the balance holds them; nothing here sorts them.
            balance.events.forEach { EventRow(it, locale) }
        }
    }
}

/**
 * One movement row: the reason and date stacked on the left, the amount on the right.
 */
@Composable
private fun EventRow(event: CreditEvent, locale: Locale) {
    // Day and short month, in the locale's preferred order.
    val date = remember(event.at, locale) {
        // getBestDateTimePattern reorders the "d MMM" skeleton for the locale, for example "d MMM"
        // in en-GB and "MMM d" in en-US. The formatter is given the system zone so that the day
        // shown is the local one. The result is remembered per event time and locale.
        DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "d MMM"), locale)
            .withZone(ZoneId.systemDefault()).format(event.at)
    }
    // mergeDescendants makes accessibility services read the reason, date and amount as one item.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the reason wrap in the remaining width while the amount keeps its own
        // size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(event.reason, color = Palette.ink, style = RelayType.body)
            Text(date, color = Palette.inkMid, style = RelayType.meta)
        }
        Spacer(Modifier.width(8.dp))
        // The amount uses the figures variant of the body style.
        Text(event.amount(locale), color = Palette.ink, style = RelayType.figures(RelayType.body))
    }
}

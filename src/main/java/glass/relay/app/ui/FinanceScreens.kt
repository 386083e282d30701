/*
 * Renders the finance page from a session state, with a local stack of pushed part pages; while
 * the stack is non-empty its top page replaces the list entirely. The session phase decides what
 * shows under the bar: nothing while waiting, an empty line with an optional connect control, or
 * the list of pending parts. A part row is tappable only when FinancePage.of gives it a page, and
 * tapping pushes that page. Going back from a part page pops it. The ask action runs once, when
 * the screen first composes.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AutoGraph
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.finance.FinancePhase
import glass.relay.bridge.finance.FinanceRows
import glass.relay.bridge.finance.FinanceSection
import glass.relay.bridge.finance.FinanceSession
import glass.relay.bridge.finance.FinanceState

import glass.relay.bridge.steer.ControlKind

/**
 * The finance page, driven by the finance session state. Each
 * listed part lives here; drilling one opens its page.
 */
@Composable
fun FinanceScreen(state: FinanceSession.State, actions: FinanceActions, onBack: () -> Unit) {
    // The stack of pushed part pages, held with remember, so it lasts only while this composable
    // stays in composition and is not restored after activity recreation the way rememberSaveable
    // would be.
    var pages by remember { mutableStateOf(listOf<FinancePage>()) }
    // Ask once when the page opens.
    LaunchedEffect(Unit) { actions.ask() }

    // In-page navigation: the finance part list or a pushed part page.
    pages.lastOrNull()?.let { top ->
        FinancePageView(
            page = top, state = state, actions = actions,
            onOpen = { pages = pages + it }, onBack = { pages = pages.dropLast(1) },
        )
        // Returning early means this screen's BackHandler, bar and phase content are not composed
        // while a part page is on top, so the outer onBack is not bound here then.
        return
    }
    // Reached only with an empty stack, so system back leaves the finance screen rather than
    // popping a page.
    BackHandler(onBack = onBack)

    val phase = state.phase
    // Built on every composition whatever the phase, though only the empty phases below pass it
    // on.
    val linker = rememberFinanceLinker(actions.run)
    Column(
        Modifier.fillMaxSize().background(Palette.ground),
    ) {
        PushedBar(stringResource(R.string.life_tile_finance), onBack)
        // Waiting shows the bar alone, with no placeholder under it.
        when (phase) {
            FinancePhase.Waiting -> {}
            FinancePhase.Offline, FinancePhase.Unavailable, FinancePhase.NoBank -> Empty(phase, linker)
            // Both phases show the part list, but only when state.finance is non-null; otherwise
            // the page stays blank under the bar.
            FinancePhase.BanksPending,
            FinancePhase.Ready,
            -> state.finance?.let { Pending(it, open = { pages = pages + it }) }
        }
    }
}

/** The line for an empty or off phase. The connect control shows only where
 *  the phase offers it and the linker can open; otherwise the line stands alone.
 */
@Composable
private fun Empty(phase: FinancePhase, linker: FinanceLinker? = null) {
    // A phase with no empty line renders nothing at all.
    val line = phase.emptyLine ?: return
    val glyph =
        if (phase.bankGlyph) Icons.Outlined.AccountBalance else Icons.Outlined.AccountBalanceWallet
    // All three checks must pass to show the control. For example, offersConnect true with a null
    // linker, as in Pending's call, gives the plain EmptyPage.
    if (!phase.offersConnect || linker == null || !linker.canOpen) {
        EmptyPage(glyph, line.emptyLine())
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // EmptyState sits inside this centred column, 24dp above the connect control, whereas
        // EmptyPage above fills the page by itself.
        EmptyState(glyph, line.emptyLine())
        FinanceConnectControl(linker)
    }
}

/** The string for an empty/off phase's line. */
private fun FinancePhase.EmptyLine.emptyLine(): Int =
    when (this) {
        // The when is exhaustive, so a new EmptyLine case will not compile until it gets a string
        // here.
        FinancePhase.EmptyLine.NotConnected -> R.string.finance_empty_not_connected
        FinancePhase.EmptyLine.NotAvailable -> R.string.finance_empty_not_available
        FinancePhase.EmptyLine.NoBank -> R.string.finance_empty_no_bank
        FinancePhase.EmptyLine.BanksLater -> R.string.finance_empty_banks_later
    }

/** Linked: the pending parts as rows; a part with a page of its own opens it
 *  when tapped. With no pending parts, the banks-pending empty line shows.
 */
@Composable
private fun Pending(state: FinanceState, open: (FinancePage) -> Unit) {
    val sections = state.pendingSections
    // No linker is passed, so the banks-pending line shows without a connect control even if that
    // phase offers one.
    if (sections.isEmpty()) {
        Empty(FinancePhase.BanksPending)
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Fixed item keys let the lazy list keep each item's identity across recompositions.
        item(key = "banks") { BanksNote() }
        item(key = "parts") {
            Group {
                // A divider goes before every row except the first, so n rows get n − 1 dividers.
                sections.forEachIndexed { index, section ->
                    if (index > 0) HorizontalDivider(color = Palette.line)
                    // Trading reports connection, not a yet-to-come count.
                    val trailing =
                        if (section == FinanceSection.Trading) {
                            // The Trading label comes only from brokerageConnected, whatever
                            // state.trailing would give for that section.
                            stringResource(
                                if (state.brokerageConnected) R.string.finance_connected
                                else R.string.finance_not_connected,
                            )
                        } else {
                            // May be null, in which case SectionRow shows no trailing text.
                            state.trailing(section)
                        }
                    // Only parts with a page of their own are tappable.
                    val clickable = FinancePage.of(section)?.let { page ->
                        Modifier.tapClickable(
                            id = FinanceRows.tapName(section), kind = ControlKind.GO,
                            role = Role.Button,
                        ) { open(page) }
                    }
                    // A null clickable gives a plain row with no tap handling and no chevron.
                    SectionRow(
                        icon = section.glyph(),
                        label = stringResource(section.title()),
                        trailing = trailing,
                        modifier = clickable,
                    )
                }
            }
        }
        // Shown while revenue is missing; the row opens the revenue page.
        if (state.revenueMissing) {
            // Unlike the part rows, this row is always tappable, with a fixed tap id, and it
            // pushes FinancePage.Revenue directly.
            item(key = "revenue") {
                Group {
                    SectionRow(
                        icon = Icons.Outlined.Storefront,
                        label = stringResource(R.string.finance_add_stripe_paypal),
                        trailing = null,
                        modifier = Modifier.tapClickable(
                            id = "finance.add_stripe_paypal", kind = ControlKind.GO,
                            role = Role.Button,
                        ) { open(FinancePage.Revenue) },
                    )
                }
            }
        }
    }
}

/**
 * Wraps content in a full-width surface card with 24dp rounded corners and 16dp side padding; the
 * clip comes before the background so the fill keeps the rounded shape.
 */
@Composable
private fun FinanceGroup(content: @Composable () -> Unit) {
    Column(
        modifier =
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(horizontal = 16.dp),
    ) {
        content()
    }
}

/**
 * A part row: glyph, label and optional [trailing] text. A non-null
 * [modifier] makes the row tappable and adds a chevron.
 */
@Composable
private fun SectionRow(icon: ImageVector, label: String, trailing: String?, modifier: Modifier? = null) {
    // The caller's modifier goes after the size modifiers, so a tap target spans the full row
    // width at a height of at least 44dp.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).then(modifier ?: Modifier),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative; the label text carries the
        // meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = Palette.ink)
        // Weight 1f gives the label all the leftover width, which pushes the trailing text and
        // chevron to the end.
        Text(
            label,
            Modifier.weight(1f),
            color = Palette.ink,
            style = RelayType.rowTitle,
        )
        if (trailing != null) {
            Text(trailing, color = Palette.inkMid, style = RelayType.body)
        }
        // The chevron depends on the modifier being non-null, so every tappable row shows one and
        // no plain row does.
        if (modifier != null) {
            Icon(
                Glyph.chevron,
                null,
                Modifier.size(20.dp),
                tint = Palette.inkDim,
            )
        }
    }
}

/**
 * The when is exhaustive, so a new FinanceSection fails to compile until it gets a title string.
 */
private fun FinanceSection.title(): Int =
    when (this) {
        FinanceSection.Accounts -> R.string.finance_section_accounts
        FinanceSection.Spending -> R.string.finance_section_spending
        FinanceSection.Budgets -> R.string.finance_section_budgets
        FinanceSection.Recurring -> R.string.finance_section_recurring
        FinanceSection.Recent -> R.string.finance_section_recent
        FinanceSection.NetWorth -> R.string.finance_section_net_worth
        FinanceSection.Goals -> R.string.finance_section_goals
        FinanceSection.Revenue -> R.string.finance_section_revenue
        FinanceSection.Actions -> R.string.finance_section_actions
        FinanceSection.Rules -> R.string.finance_section_rules
        FinanceSection.Taxes -> R.string.finance_section_taxes
        FinanceSection.Investments -> R.string.finance_section_investments
        FinanceSection.Trading -> R.string.finance_section_trading
        FinanceSection.Moves -> R.string.finance_section_moves
    }

/**
 * Only six sections get their own glyph. Any other section, including one added later, falls
 * through to the bank glyph without a compile error.
 */
private fun FinanceSection.glyph(): ImageVector =
    when (this) {
        FinanceSection.Goals -> Icons.Outlined.Flag
        FinanceSection.Revenue -> Icons.Outlined.Storefront
        FinanceSection.Actions -> Icons.Outlined.TaskAlt
        FinanceSection.Taxes -> Icons.Outlined.ReceiptLong
        FinanceSection.Trading -> Icons.Outlined.CandlestickChart
        FinanceSection.Moves -> Icons.Outlined.AutoGraph
        // The remaining parts share the bank glyph.
        else -> Icons.Outlined.AccountBalance
    }

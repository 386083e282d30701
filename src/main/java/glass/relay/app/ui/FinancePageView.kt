/*
 * Draws one pushed finance page, chosen by its FinancePage, from the finance data held in the
 * session state. FinancePageView keeps page-keyed holders for in-flight answers, faults,
 * confirmations, open sheets and the deposits list, and passes them to the row content of each
 * page. Commands go through FinanceActions.runOnMain, which posts each result to the main looper;
 * the callbacks clear their busy holder and keep a failed result as the page's fault, which
 * sentence turns into words. Sheets for a deposit, a tax upload, a revenue key and the tax profile
 * are drawn after the page and close by clearing their holder. The remaining helpers map finance
 * states and kinds to words, glyphs and rows, and loadMore pages the deposits list.
 */
package glass.relay.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Leaderboard
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.Presenters
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.finance.FinanceAIPortfolio
import glass.relay.bridge.finance.FinanceAction
import glass.relay.bridge.finance.FinanceActionState
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceFollow
import glass.relay.bridge.finance.FinanceGoal
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceMove
import glass.relay.bridge.finance.FinanceMoveState
import glass.relay.bridge.finance.FinanceMoves
import glass.relay.bridge.finance.FinanceNumber
import glass.relay.bridge.finance.FinancePercent
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceRevenueMonth
import glass.relay.bridge.finance.FinanceRevenueSource
import glass.relay.bridge.finance.FinanceRevenueKeyDraft
import glass.relay.bridge.finance.FinanceSession
import glass.relay.bridge.finance.FinanceState
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceTax
import glass.relay.bridge.finance.FinanceTaxExport
import glass.relay.bridge.finance.FinanceTaxProfile
import glass.relay.bridge.finance.FinanceTaxProfileDraft
import glass.relay.bridge.finance.FinanceTaxUpload
import glass.relay.bridge.finance.FinanceTransaction
import glass.relay.bridge.finance.FinanceTransactionList
import glass.relay.bridge.finance.FinanceTransactionPage
import glass.relay.bridge.finance.FinanceTransactionQuery
import glass.relay.bridge.finance.FinanceVerb
import glass.relay.bridge.finance.FinanceWire
import glass.relay.bridge.steer.ControlKind
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One pushed page of the finance view: its bar, then the page's own rows. Back pops the page.
 */
@Composable
fun FinancePageView(
    page: FinancePage,
    state: FinanceSession.State,
    actions: FinanceActions,
    onOpen: (FinancePage) -> Unit,
    onBack: () -> Unit,
) {
    // System back pops this page through the same callback as the bar.
    BackHandler(onBack = onBack)
    val finance = state.finance
    val locale = Locale.getDefault()
    val context = LocalContext.current
    // Every holder here is keyed by the page, so opening another page starts with no fault,
    // nothing pending, no open sheet and an empty deposits list.
    val fault = remember(page) { mutableStateOf<FinanceResult?>(null) }
    // The id of the move or action whose answer is in flight; the approve controls are disabled
    // while it is set.
    val answering = remember(page) { mutableStateOf<String?>(null) }
    // The pending key of a revenue command in flight, set by the run helper on the revenue page
    // and cleared when the command answers.
    val busy = remember(page) { mutableStateOf<String?>(null) }
    val following = remember(page) { mutableStateOf(false) }
    val removingGoal = remember(page) { mutableStateOf<FinanceGoal?>(null) }
    val removingSource = remember(page) { mutableStateOf<FinanceRevenueSource?>(null) }
    val connecting = remember(page) { mutableStateOf<FinanceRevenueKeyDraft.Kind?>(null) }
    val funding = remember(page) { mutableStateOf<FinanceGoal?>(null) }
    val exporting = remember(page) { mutableStateOf(false) }
    val editingProfile = remember(page) { mutableStateOf(false) }
    val adding = remember(page) { mutableStateOf<FinanceTaxUpload?>(null) }
    // The deposits list starts from a default query; loadMore fills it page by page.
    val deposits = remember(page) { mutableStateOf(FinanceTransactionList(FinanceTransactionQuery())) }
    val editing = remember(page) { mutableStateOf<FinanceTransaction?>(null) }
    val loading = remember(page) { mutableStateOf(false) }
    // loadMore records this number when it asks and drops an answer that comes back after the
    // number has moved, so a replaced list does not get an old page.
    val generation = remember(page) { mutableIntStateOf(0) }
    // On the deposits page the first page is asked for once, when the effect first runs.
    if (page == FinancePage.Deposits) {
        LaunchedEffect(Unit) { loadMore(actions, loading, deposits, generation, fault) }
    }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(pageTitle(page)), onBack)
        // With no finance data yet, only the bar shows.
        if (finance == null) return@Column
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (page) {
                // The moves page needs moves data; now is read once per composition and shared by
                // every row.
                FinancePage.Moves -> finance.moves?.let { moves ->
                    val now = System.currentTimeMillis()
                    // When FinanceWire.movesAnswer gives no command, nothing is sent and nothing
                    // is marked as answering.
                    val answer: (FinanceMove, Boolean) -> Unit = { move, approve ->
                        FinanceWire.movesAnswer(move.id, approve)?.let { command ->
                            answering.value = move.id
                            // The answer clears the in-flight id; a failed result becomes the
                            // fault, and a success clears any earlier fault.
                            actions.runOnMain(command) { r ->
                                answering.value = null
                                fault.value = r.takeUnless { it.ok }
                            }
                        }
                    }
                    item(key = "note") { MovesPageNoteLambda(fault)(this) }
                    item(key = "lines") { MovesPageItemLambda(moves, locale, onOpen, following)(this) }
                    val today = moves.today
                    if (today.isEmpty()) {
                        item(key = "none") { Note(stringResource(R.string.finance_moves_none_today)) }
                    }
                    // Rows are keyed by move id, so each row keeps its own state when the list
                    // changes order.
                    items(today.size, key = { "move:" + today[it].id }) { i ->
                        MovesPageRowsLambda(today[i], locale, now, context, answering, moves, answer, following)(this)
                    }
                    moves.disclosureLine(locale)?.let { line -> item(key = "disclosure") { Note(line) } }
                }
                FinancePage.Actions -> finance.actions?.let { queue ->
                    item(key = "fault") { FaultNoteItem(fault) }
                    // An empty open queue shows a note in place of the open rows; the ledger below
                    // is still shown when it has entries.
                    if (queue.open.isEmpty()) {
                        item(key = "empty") { Note(stringResource(R.string.finance_actions_empty)) }
                    } else {
                        item(key = "open") { ActionsItemContent(queue, actions, onOpen, answering, fault) }
                    }
                    if (queue.ledger.isNotEmpty()) item(key = "ledger") { Rows { LedgerRowsContent(queue, onOpen) } }
                }
                is FinancePage.Action -> finance.actions?.all?.firstOrNull { it.id == page.id }?.let { action ->
                    item(key = "action") { ActionDetail(action, actions, answering, fault) }
                }
                // A missing goals list is treated as empty.
                FinancePage.Goals -> {
                    val goals = finance.goals?.items.orEmpty()
                    item(key = "fault") { FaultNoteItem(fault) }
                    if (goals.isEmpty()) {
                        item(key = "empty") { Note(stringResource(R.string.finance_goals_empty)) }
                    } else {
                        item(key = "goals") {
                            GoalsPageItem(goals, funding, removingGoal)(this)
                            // The removal confirmation is drawn inside the goals item and sends
                            // goalRemove when confirmed; dismissing only clears the goal being
                            // removed.
                            removingGoal.value?.let { goal ->
                                ConfirmSheet(
                                    sheetTag = "sheet.finance.goal_remove",
                                    confirmTag = "finance.goal.remove_confirm",
                                    confirmKind = ControlKind.DELETE,
                                    cancelTag = "finance.goal.remove_cancel",
                                    glyph = Icons.Outlined.Flag,
                                    title = stringResource(R.string.finance_remove_named, goal.name),
                                    body = stringResource(R.string.finance_goal_remove_message),
                                    actionLabel = stringResource(R.string.finance_remove),
                                    cancelLabel = stringResource(R.string.finance_cancel),
                                    onConfirm = {
                                        FinanceWire.goalRemove(goal.id)?.let { command ->
                                            actions.runOnMain(command) { r -> fault.value = r.takeUnless { it.ok } }
                                        }
                                    },
                                    onDismiss = { removingGoal.value = null },
                                )
                            }
                        }
                        // The fund field is its own item after the goals and appears only while a
                        // goal is chosen to fund.
                        funding.value?.let { goal ->
                            item(key = "fund") {
                                // Submitting closes the field before the command is sent, so the
                                // field is gone even if the command fails.
                                GoalFundField(goal, onCancel = { funding.value = null }) { typed ->
                                    funding.value = null
                                    // An amount goalFund can't read is refused before it leaves, and shows as the page's fault.
                                    FinanceWire.goalFund(goal.id, typed)?.let { command ->
                                        actions.runOnMain(command) { r -> fault.value = r.takeUnless { it.ok } }
                                    } ?: run { fault.value = FinanceResult("", FinanceVerb.GoalFund.wire, ok = false, error = FinanceResult.FAILED) }
                                }
                            }
                        }
                    }
                }
                FinancePage.Revenue -> {
                    val revenue = finance.revenue
                    // Shared by the source rows and the removal confirmation: it marks the pending
                    // key, runs the command, then clears the mark and keeps a failure as the
                    // fault.
                    val run: (FinanceCommand, String?) -> Unit = { command, pending ->
                        busy.value = pending
                        actions.runOnMain(command) { r ->
                            busy.value = null
                            fault.value = r.takeUnless { it.ok }
                        }
                    }
                    item(key = "fault") { RevenueFaultItem(fault)(this) }
                    // The sources item, with its removal confirmation, appears only when at least
                    // one source is connected.
                    if (revenue != null && revenue.sources.isNotEmpty()) {
                        item(key = "sources") {
                            RevenueSourcesItem(revenue.sources, busy, run, removingSource)(this)
                            removingSource.value?.let { source ->
                                ConfirmSheet(
                                    sheetTag = "sheet.finance.revenue_remove",
                                    confirmTag = "finance.revenue.remove_confirm",
                                    confirmKind = ControlKind.DELETE,
                                    cancelTag = "finance.revenue.remove_cancel",
                                    glyph = Icons.Outlined.Storefront,
                                    title = stringResource(R.string.finance_remove_named, source.title),
                                    body = stringResource(R.string.finance_revenue_remove_message),
                                    actionLabel = stringResource(R.string.finance_remove),
                                    cancelLabel = stringResource(R.string.finance_cancel),
                                    onConfirm = { FinanceWire.revenueRemove(source.id)?.let { run(it, source.id) } },
                                    onDismiss = { removingSource.value = null },
                                )
                            }
                        }
                    }
                    revenue?.month?.let { month -> item(key = "month") { RevenueMonthItem(month, locale) } }
                    // The unmatched payouts line appears only for a positive count.
                    if (revenue != null && revenue.unmatchedPayouts > 0) {
                        item(key = "unmatched") { UnmatchedItem(revenue.unmatchedPayouts, locale) }
                    }
                    if (revenue != null && revenue.recent.isNotEmpty()) {
                        item(key = "recent") { RevenueTransactionsItem(revenue.recent, locale)(this) }
                    }
                    // The sign-in item is always shown on the revenue page, including when no
                    // revenue data has come in.
                    item(key = "sign-in") {
                        RevenueSignInItem(actions, context, busy, fault, connecting)(this)
                    }
                }
                // The taxes page needs tax data; each item after the header appears only when its
                // part is present.
                FinancePage.Taxes -> finance.tax?.let { tax ->
                    item(key = "fault") { with(TaxesFaultItem(fault)) { invoke() } }
                    item(key = "header") { TaxHeaderItem(tax) }
                    if (tax.showsFigures) item(key = "figures") { TaxFiguresItem(tax) }
                    if (tax.income.isNotEmpty()) item(key = "income") { TaxIncomeItem(tax, locale) }
                    tax.deductions?.let { deductions -> item(key = "deductions") { TaxDeductionsItem(deductions, tax) } }
                    item(key = "actions") {
                        with(
                            TaxesActionsItem(tax, onOpen, {
                                // An export shows as working until it answers. A failure becomes
                                // the fault; a result that FinanceTaxExport.decode can read is
                                // written to a file and offered to share, and one it can't read
                                // shares nothing.
                                exporting.value = true
                                actions.runOnMain(FinanceWire.taxExport(tax.year)) { r ->
                                    exporting.value = false
                                    fault.value = r.takeUnless { it.ok }
                                    FinanceTaxExport.decode(r)?.let { shareExport(context, it) }
                                }
                            }, editingProfile, exporting),
                        ) { invoke() }
                    }
                    item(key = "documents") {
                        with(TaxesDocumentsItem(tax, locale, adding)) { invoke() }
                    }
                }
                // The portfolio page reads the portfolio from the moves data; the as-of line
                // appears only when a date is given.
                FinancePage.Portfolio -> finance.moves?.portfolio?.let { portfolio ->
                    portfolio.asOf?.let { asOf -> item(key = "as-of") { PortfolioPageAsOfLambda(asOf)(this) } }
                    item(key = "positions") { PortfolioPageItem(portfolio, locale) }
                }
                // The scorecard shows the portfolio's return first, then one row per benchmark,
                // each after a divider.
                FinancePage.Scorecard -> finance.moves?.scorecard?.let { card ->
                    item(key = "scorecard") {
                        Rows {
                            LineRow(
                                Icons.Outlined.Leaderboard, stringResource(R.string.finance_portfolio),
                                card.since?.let { stringResource(R.string.finance_since, it) },
                                card.portfolioReturn?.let { FinancePercent.text(it, locale) },
                            )
                            card.benchmarks.forEach { benchmark ->
                                HorizontalDivider(color = Palette.line)
                                LineRow(Icons.Outlined.Leaderboard, benchmark.title, null, benchmark.change?.let { FinancePercent.text(it, locale) })
                            }
                        }
                    }
                }
                FinancePage.Trading -> {
                    val trading = finance.trading
                    // With no trading data, or when it is not connected, the page shows only a
                    // note and, when given, the disclosure.
                    if (trading == null || !trading.connected) {
                        item(key = "none") { Note(stringResource(R.string.finance_no_brokerage)) }
                    } else {
                        item(key = "accounts") {
                            Rows {
                                // An account with no title shows its id.
                                trading.accounts.forEachIndexed { i, account ->
                                    Divided(i)
                                    LineRow(
                                        Icons.Outlined.CandlestickChart, account.title ?: account.id, account.maskText,
                                        account.value?.let { FinanceMoney.amount(it, account.currency, locale) },
                                    )
                                }
                                // A holding's name appears as the subtitle only when it has a
                                // symbol.
                                trading.positions.forEach { holding ->
                                    HorizontalDivider(color = Palette.line)
                                    LineRow(
                                        Icons.Outlined.PieChart, holding.title, holding.name.takeIf { holding.symbol != null },
                                        holding.value?.let { FinanceMoney.amount(it, holding.currency, locale) },
                                    )
                                }
                            }
                        }
                    }
                    // The disclosure is shown whenever trading data carries one, connected or not.
                    trading?.disclosure?.let { line -> item(key = "disclosure") { Note(line) } }
                }
                FinancePage.Deposits -> {
                    item(key = "fault") { FaultNoteItem(fault) }
                    // The empty note also shows while the first page is still on its way, since
                    // the list only fills when the answer comes.
                    if (deposits.value.isEmpty) {
                        item(key = "none") { Note(stringResource(R.string.finance_tx_none_yet)) }
                    } else {
                        item(key = "rows") {
                            TransactionRowsItem(deposits, finance, locale, actions, editing, loading, generation, fault)(this)
                        }
                    }
                }
            }
        }
    }
    // The sheets are drawn outside the column so they cover the whole page; each one closes by
    // clearing the holder that opened it.
    editing.value?.let { transaction -> DepositSheet(transaction, actions, locale, fault) { editing.value = null } }
    adding.value?.let { kind -> TaxUploadSheet(kind, actions, fault) { adding.value = null } }
    connecting.value?.let { kind -> RevenueKeySheet(kind, actions, fault) { connecting.value = null } }
    // The profile sheet opens even with no tax profile and then starts from an empty draft.
    if (editingProfile.value) TaxProfileSheet(finance?.tax?.profile, actions, fault) { editingProfile.value = false }
}

/** The title of a finance page. */
private fun pageTitle(page: FinancePage): Int = when (page) {
    FinancePage.Moves -> R.string.finance_section_moves
    // An action's own page carries the title of the actions list.
    FinancePage.Actions, is FinancePage.Action -> R.string.finance_section_actions
    FinancePage.Goals -> R.string.finance_section_goals
    FinancePage.Revenue -> R.string.finance_section_revenue
    FinancePage.Trading -> R.string.finance_section_trading
    FinancePage.Taxes -> R.string.finance_section_taxes
    FinancePage.Scorecard -> R.string.finance_scorecard
    FinancePage.Deposits -> R.string.finance_tx_deposits
    FinancePage.Portfolio -> R.string.finance_portfolio
}

/** The heading over the linked parts. */
@Composable
internal fun BanksNote() {
    Text(stringResource(R.string.finance_banks), color = Palette.inkMid, style = RelayType.meta)
}

/** What a failed command says to the owner; null when it worked or nothing was asked. */
@Composable
internal fun sentence(result: FinanceResult?): String? {
    // No result or a successful one gives no sentence. Known error codes map to fixed words; a
    // null error counts as a generic failure; any other error text is shown as it came.
    if (result == null || result.ok) return null
    return when (result.error) {
        FinanceResult.NO_ANSWER -> stringResource(R.string.finance_no_answer)
        FinanceResult.NOT_CONNECTED -> stringResource(R.string.finance_empty_not_connected)
        FinanceResult.FAILED, null -> stringResource(R.string.finance_didnt_work)
        else -> result.error
    }
}

/** Runs one command and answers on the main thread. */
internal fun FinanceActions.runOnMain(command: FinanceCommand, done: (FinanceResult) -> Unit) {
    // The command may answer on any thread; posting to the main looper makes done always run on
    // the main thread.
    val main = Handler(Looper.getMainLooper())
    run(command) { result -> main.post { done(result) } }
}

/**
 * The extension and this plain function would compile to the same JVM signature, so this one is
 * given another JVM name.
 */
@JvmName("runOnMainOf")
internal fun runOnMain(actions: FinanceActions, command: FinanceCommand, done: (FinanceResult) -> Unit) =
    actions.runOnMain(command, done)

/** Opens a web address outside the app. */
internal fun openWeb(context: Context, url: String) {
    // Any exception from starting the activity, such as when no app can open the address, is
    // swallowed, so the tap does nothing.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
    }
}

/** Writes a tax export under its name in the cache's tax-export folder and offers it to share as CSV through a chooser. */
private fun shareExport(context: Context, export: FinanceTaxExport) {
    // A failure to make the folder or write the file ends here without sharing anything. Writing
    // under the same name again replaces the earlier export.
    val file = runCatching {
        File(File(context.cacheDir, "tax-export").apply { mkdirs() }, export.fileName).apply { writeText(export.csv) }
    }.getOrNull() ?: return
    val uri = sharedUri(context, file)
    val send = Intent(Intent.ACTION_SEND).apply {
        // The file goes out as CSV.
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        // In ClipData the read grant reaches the app picked from the chooser, not only the chooser.
        clipData = ClipData.newRawUri(export.fileName, uri)
        // Without the read grant, the app that receives the file could not open the shared uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A failure to show the chooser is swallowed.
    runCatching {
        Presenters.share("picker.share.finance_csv", context, Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** A working cue with its words. */
@Composable
internal fun Working(words: Int) {
    Row(
        Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = Palette.inkMid, strokeWidth = 2.dp)
        Text(stringResource(words), color = Palette.inkMid, style = RelayType.meta)
    }
}

/** A working cue as a money line. */
@Composable
internal fun WorkingLine(words: Int) {
    Row(Modifier.padding(horizontal = 16.dp)) { Working(words) }
}

/** One goal: saved of target, by when, and its fund and remove controls. */
@Composable
internal fun GoalRow(goal: FinanceGoal, onFund: () -> Unit, onRemove: () -> Unit) {
    val locale = Locale.getDefault()
    // The subtitle reads as saved of target, then by the due date after a middle dot, with the
    // date part left out when there is none; a goal that has been reached gets a pill.
    LineRow(
        icon = Icons.Outlined.Savings,
        title = goal.name,
        subtitle = listOfNotNull(
            goal.savedText(locale) + " " + stringResource(R.string.finance_goal_of) + " " + goal.targetText(locale),
            goal.dueText(locale)?.let { stringResource(R.string.finance_goal_by) + " " + it },
        ).joinToString(" \u00b7 "),
        pill = if (goal.isReached) FinanceStatePill.On to stringResource(R.string.finance_goal_reached) else null,
    )
    Row(Modifier.padding(start = 16.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Pill(stringResource(R.string.finance_put_toward), false, true, "finance.goal.fund", ControlKind.PAY, detail = goal.id, onClick = onFund)
        Pill(stringResource(R.string.finance_remove), false, true, "finance.goal.remove", ControlKind.DELETE, detail = goal.id, onClick = onRemove)
    }
}

/** The actions page's rows: the open ones, then the done ones. */
@Composable
internal fun actionsRows(queue: glass.relay.bridge.finance.FinanceActions, open: (FinancePage) -> Unit) {
    // The open actions come first, each one opening its own page.
    queue.open.forEachIndexed { index, action ->
        Divided(index)
        LineRow(
            icon = actionGlyph(action),
            title = action.title,
            subtitle = actionSubtitle(action),
            testTag = "finance.action.open",
            thread = action.id,
            onClick = { open(FinancePage.Action(action.id)) },
        )
    }
    // A divider sits between the two groups only when both have rows.
    if (queue.open.isNotEmpty() && queue.ledger.isNotEmpty()) HorizontalDivider(color = Palette.line)
    LedgerRowsContent(queue, open)
}

/** The glyph of a money action, by where it came from. */
internal fun actionGlyph(action: FinanceAction): ImageVector = when {
    // The sender is checked first, so an action with both a sender and an amount gets the mail
    // glyph.
    action.sender != null -> Icons.Outlined.Mail
    action.amount != null -> Icons.Outlined.Payments
    else -> Icons.Outlined.TaskAlt
}

/** An open action's second line: its value, when it is due, and why. */
@Composable
internal fun actionSubtitle(action: FinanceAction): String? {
    val locale = Locale.getDefault()
    // The value, the due date and the reason are joined by middle dots; with none of them the
    // subtitle is null, not an empty line.
    return listOfNotNull(action.valueText(locale), action.dueText(locale), action.openReason)
        .joinToString(" \u00b7 ").ifEmpty { null }
}

/** A done action's second line: what came of it. */
@Composable
internal fun outcomeText(action: FinanceAction): String? = when (val outcome = action.outcome(Locale.getDefault())) {
    is FinanceAction.Outcome.Reason -> outcome.text
    is FinanceAction.Outcome.Saved -> stringResource(R.string.finance_saved_you) + " " + outcome.size
    // The saved outcome puts the saved words before its size.
    FinanceAction.Outcome.NotSeen -> stringResource(R.string.finance_not_seen)
    null -> null
}

/** The word for where an action stands. */
@Composable
internal fun actionWord(state: FinanceActionState): String = when (state) {
    // Open and NeedsYou share the same word; an Other state shows its own word.
    FinanceActionState.Open, FinanceActionState.NeedsYou -> stringResource(R.string.finance_action_needs_you)
    FinanceActionState.Approved -> stringResource(R.string.finance_action_starting)
    FinanceActionState.Running -> stringResource(R.string.finance_action_working)
    FinanceActionState.Done -> stringResource(R.string.finance_action_done)
    FinanceActionState.Dismissed -> stringResource(R.string.finance_action_dismissed)
    FinanceActionState.Expired -> stringResource(R.string.finance_expired)
    FinanceActionState.Failed -> stringResource(R.string.finance_action_didnt_work)
    FinanceActionState.CouldNotConfirm -> stringResource(R.string.finance_action_couldnt_confirm)
    is FinanceActionState.Other -> state.word
}

/** One action, whole: what it is, its steps, and approving it while it is open. */
@Composable
private fun ActionDetail(
    action: FinanceAction,
    actions: FinanceActions,
    answering: MutableState<String?>,
    fault: MutableState<FinanceResult?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Rows {
            // The state pill appears only when the state has a pill style; the detail and each
            // step follow, each after a divider.
            LineRow(actionGlyph(action), action.title, actionSubtitle(action), pill = action.displayState.pill?.let { it to actionWord(action.displayState) })
            action.detail?.let { HorizontalDivider(color = Palette.line); LineRow(Icons.Outlined.Description, it) }
            action.steps.forEach { step -> HorizontalDivider(color = Palette.line); LineRow(Icons.Outlined.TaskAlt, step.text) }
        }
        sentence(fault.value)?.let { Note(it, fault = true) }
        // Approving is offered only while the action allows it, and is disabled while any answer
        // on this page is in flight.
        if (action.offersApprove) {
            PillButton(
                stringResource(R.string.finance_approve),
                primary = true,
                enabled = answering.value == null,
                onClick = {
                    FinanceWire.actionsAnswer(action.id, true)?.let { command ->
                        answering.value = action.id
                        actions.runOnMain(command) { r ->
                            answering.value = null
                            fault.value = r.takeUnless { it.ok }
                        }
                    }
                },
                id = "finance.action.approve",
                kind = ControlKind.PAY,
                detail = action.id,
            )
        }
    }
}

/** The word for where a move stands. */
@Composable
internal fun moveWord(state: FinanceMoveState): String = stringResource(
    when (state) {
        FinanceMoveState.Pending -> R.string.finance_move_pending
        FinanceMoveState.Approved -> R.string.finance_move_approved
        FinanceMoveState.Refused -> R.string.finance_move_refused
        FinanceMoveState.Expired -> R.string.finance_expired
        FinanceMoveState.TooSmall -> R.string.finance_move_no_order
        FinanceMoveState.PlaceItYourself -> R.string.finance_move_place_yourself
        FinanceMoveState.Drafted -> R.string.finance_move_drafted
        FinanceMoveState.Unconfirmed -> R.string.finance_move_unconfirmed
        FinanceMoveState.Placed -> R.string.finance_move_placed
        FinanceMoveState.PartiallyFilled -> R.string.finance_partly_filled
        FinanceMoveState.Filled -> R.string.finance_filled
        FinanceMoveState.Rejected -> R.string.finance_rejected
        FinanceMoveState.Cancelled -> R.string.finance_cancelled
    },
)

/** The broker a follow goes through, in words. */
@Composable
internal fun brokerWord(broker: FinanceFollow.Broker?): String? = when (broker) {
    null -> null
    FinanceFollow.Broker.SnapTrade -> stringResource(R.string.finance_broker_snaptrade)
    // One broker's name is a fixed literal, not a string resource, so it is not translated.
    FinanceFollow.Broker.Questrade -> "Questrade"
    FinanceFollow.Broker.Manual -> stringResource(R.string.finance_broker_manual)
    is FinanceFollow.Broker.Other -> broker.word
}

/** A share count in words; null when there is none. */
internal fun shares(count: Double?, context: Context, locale: Locale): String? = when (count) {
    null -> null
    // Exactly one share gets its own words; any other count is FinanceNumber's text for it, then
    // the shares word in lower case, so 2.5 gives that number followed by the lowercased word.
    1.0 -> context.getString(R.string.finance_one_share)
    else -> FinanceNumber.text(count, locale = locale) + " " + context.getString(R.string.finance_shares).lowercase(locale)
}

/** One move's rows, as a content of its own. */
internal class MovesPageRowsContent(
    private val move: FinanceMove,
    private val locale: Locale,
    private val now: Long,
    private val context: Context,
    private val answering: MutableState<String?>,
    private val moves: FinanceMoves,
    private val answer: (FinanceMove, Boolean) -> Unit,
    private val following: MutableState<Boolean>,
) {
    /**
     * Wraps MoveRow with its arguments so one move's rows can be handed around and called as a
     * composable value.
     */
    @Composable
    operator fun invoke() = MoveRow(move, locale, now, context, answering, moves, answer, following)
}

/** The portfolio's positions, then its cash. */
@Composable
internal fun PortfolioRows(portfolio: FinanceAIPortfolio, locale: Locale) {
    PortfolioPagePositionsLambda(portfolio, locale)()
    // The cash row comes after the positions, with a divider only when positions are listed.
    portfolio.cashWeight?.let { cash ->
        if (portfolio.positions.isNotEmpty()) HorizontalDivider(color = Palette.line)
        LineRow(Icons.Outlined.AccountBalanceWallet, stringResource(R.string.finance_cash), value = FinancePercent.text(cash, locale))
    }
}

internal fun revenueGlyph(row: FinanceRevenueMonth.Row): ImageVector = when (row) {
    FinanceRevenueMonth.Row.Sales -> Icons.Outlined.Storefront
    FinanceRevenueMonth.Row.Fees -> Icons.Outlined.Receipt
    FinanceRevenueMonth.Row.Refunds -> Icons.Outlined.Undo
    FinanceRevenueMonth.Row.Net -> Icons.Outlined.Payments
    // Both the paid-out and not-paid-out rows use the same glyph.
    FinanceRevenueMonth.Row.PaidOut, FinanceRevenueMonth.Row.NotPaidOut -> Icons.Outlined.AccountBalance
}

@Composable
internal fun revenueRow(row: FinanceRevenueMonth.Row): String = stringResource(
    when (row) {
        FinanceRevenueMonth.Row.Sales -> R.string.finance_sales
        FinanceRevenueMonth.Row.Fees -> R.string.finance_fees
        FinanceRevenueMonth.Row.Refunds -> R.string.finance_refunds
        FinanceRevenueMonth.Row.Net -> R.string.finance_net
        FinanceRevenueMonth.Row.PaidOut -> R.string.finance_paid_out
        FinanceRevenueMonth.Row.NotPaidOut -> R.string.finance_not_paid_out
    },
)

/** Where a revenue source stands, in words. */
@Composable
internal fun sourceWord(source: FinanceRevenueSource): String = stringResource(
    when (source.status) {
        FinanceRevenueSource.Status.Ok -> R.string.finance_connected
        FinanceRevenueSource.Status.Reauth -> R.string.finance_needs_new_key
        FinanceRevenueSource.Status.Off -> R.string.finance_off
        FinanceRevenueSource.Status.Unknown -> R.string.finance_not_connected
    },
)

/** The tax year and where the tax stands. */
@Composable
internal fun TaxHeader(tax: FinanceTax) {
    val locale = Locale.getDefault()
    Rows {
        // The reason the tables can't be used, when given, takes the place of the next step. The
        // pill shows the balance owed or refunded in the tax's currency; an even balance gets its
        // own words, and an unknown one no pill.
        LineRow(
            Icons.AutoMirrored.Outlined.ReceiptLong,
            stringResource(R.string.finance_tax_year),
            tax.tablesWhy ?: tax.nextStep,
            tax.year?.toString(),
            pill = when (val balance = tax.balance) {
                is FinanceTax.Balance.Owing -> FinanceStatePill.Off to stringResource(R.string.finance_owing) + " " + FinanceMoney.amount(balance.amount, tax.currency, locale)
                is FinanceTax.Balance.Refund -> FinanceStatePill.On to stringResource(R.string.finance_refund) + " " + FinanceMoney.amount(balance.amount, tax.currency, locale)
                FinanceTax.Balance.Even -> FinanceStatePill.On to stringResource(R.string.finance_nothing_owing)
                FinanceTax.Balance.Unknown -> null
            },
        )
    }
}

/** The estimate, what to set aside, the instalments and the RRSP room. */
@Composable
internal fun TaxFigures(tax: FinanceTax) {
    val locale = Locale.getDefault()
    val money = { amount: Double? -> amount?.let { FinanceMoney.amount(it, tax.currency, locale) } }
    // Each figure is paired with its title, and pairs whose value is null are dropped; an estimate
    // with only federal and owing amounts gives just those two rows.
    val lines = buildList {
        tax.estimate?.let { e ->
            add(R.string.finance_federal to money(e.federal))
            add(R.string.finance_quebec to money(e.quebec))
            add(R.string.finance_withheld to money(e.withheld))
            add(R.string.finance_owing to money(e.owing))
            add(R.string.finance_marginal_rate to e.marginalRate?.let { FinancePercent.text(it, locale) })
            add(R.string.finance_average to e.averageRate?.let { FinancePercent.text(it, locale) })
        }
        tax.setAside?.let { add(R.string.finance_set_aside to money(it.total)) }
        tax.instalments?.let { i ->
            add(R.string.finance_instalments to money(i.total))
            // The next instalment is already text, so it is not formatted as money.
            add(R.string.finance_next_instalment to i.next)
        }
        tax.rrsp?.let { add(R.string.finance_rrsp_room to money(it.room)) }
    }.filter { it.second != null }
    // When every figure is missing, a note replaces the rows.
    if (lines.isEmpty()) {
        Note(stringResource(R.string.finance_no_tax_figures))
        return
    }
    Rows {
        lines.forEachIndexed { i, (title, value) ->
            Divided(i)
            LineRow(Icons.Outlined.Payments, stringResource(title), value = value)
        }
    }
}

/** What can be deducted, line by line, and the total. */
@Composable
internal fun TaxDeductions(deductions: FinanceTax.Deductions, currency: String) {
    val locale = Locale.getDefault()
    Rows {
        deductions.lines.forEachIndexed { i, line ->
            Divided(i)
            // A line with no label falls back to its form line code, else an empty title; the
            // amount paid shows only when the line asks for it.
            LineRow(
                Icons.Outlined.Receipt,
                line.label ?: line.t2125.orEmpty(),
                line.paid?.takeIf { line.showsPaid }?.let { stringResource(R.string.finance_paid) + " " + FinanceMoney.amount(it, currency, locale) },
                line.deductible?.let { FinanceMoney.amount(it, currency, locale) },
            )
        }
        deductions.total?.let {
            // The total comes last, after a divider only when there are lines above it.
            if (deductions.lines.isNotEmpty()) HorizontalDivider(color = Palette.line)
            LineRow(Icons.Outlined.Payments, stringResource(R.string.finance_total_deductions), value = FinanceMoney.amount(it, currency, locale))
        }
    }
}

/**
 * Any income source other than the three known ones gets the word for other income.
 */
@Composable
internal fun incomeWord(source: String): String = stringResource(
    when (source) {
        "employment" -> R.string.finance_income_employment
        "self_employed" -> R.string.finance_income_self_employed
        "unclassified" -> R.string.finance_income_unsorted
        else -> R.string.finance_income_other
    },
)

/** Where the owner's tax details came from; null when they have none. */
@Composable
internal fun profileSource(profile: FinanceTaxProfile?): String? = when (profile?.employmentSource) {
    null -> null
    FinanceTaxProfile.Source.Paystub -> stringResource(R.string.finance_pay_from_stub)
    FinanceTaxProfile.Source.Noa -> stringResource(R.string.finance_room_from_notice)
    FinanceTaxProfile.Source.Typed -> stringResource(R.string.finance_pay_typed)
}

/**
 * Any document kind other than the three known ones gets the general word for a document.
 */
@Composable
internal fun docTitle(kind: String): String = stringResource(
    when (kind) {
        "paystub" -> R.string.finance_doc_paystub
        "noa" -> R.string.finance_doc_noa
        "receipt" -> R.string.finance_doc_receipt
        else -> R.string.finance_doc_document
    },
)

@Composable
internal fun uploadTitle(kind: FinanceTaxUpload): String = stringResource(
    when (kind) {
        FinanceTaxUpload.Paystub -> R.string.finance_add_paystub
        FinanceTaxUpload.Noa -> R.string.finance_add_noa
        FinanceTaxUpload.Receipt -> R.string.finance_add_receipt
    },
)

/** A group of transaction lines. */
@Composable
internal fun TxGroup(content: @Composable () -> Unit) = Group(content)

/** A transaction line: a money line with an optional pill, tappable when [tag] and [onClick] are given. */
@Composable
internal fun TxLine(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    pill: Pair<FinanceStatePill, String>? = null,
    tag: String? = null,
    kind: ControlKind = ControlKind.GO,
    item: String? = null,
    onClick: (() -> Unit)? = null,
) = LineRow(icon, title, subtitle, value, pill, tag, kind, item, onClick)

/** A transaction's name, or the word for one when it has none. */
@Composable
internal fun titleOrWord(transaction: FinanceTransaction): String =
    transaction.title(Locale.getDefault()).ifEmpty { stringResource(R.string.finance_tx_title) }

/** One transaction in a list. */
@Composable
internal fun TransactionRow(transaction: FinanceTransaction, state: FinanceState, locale: Locale, onClick: () -> Unit) {
    // A pending transaction gets a working pill; the date and category join by a middle dot,
    // leaving out whichever is missing.
    TxLine(
        Icons.AutoMirrored.Outlined.ReceiptLong,
        titleOrWord(transaction),
        listOfNotNull(transaction.dateText(locale), transaction.categoryTitle).joinToString(" \u00b7 "),
        transaction.amountText(locale),
        pill = if (transaction.pending) FinanceStatePill.Working to stringResource(R.string.finance_tx_pending) else null,
        tag = "finance.transaction",
        item = transaction.id,
        onClick = onClick,
    )
}

/** Asks the box for the list's next page and takes it in. */
internal suspend fun loadMore(
    actions: FinanceActions,
    loading: MutableState<Boolean>,
    list: MutableState<FinanceTransactionList>,
    generation: MutableIntState,
    fault: MutableState<FinanceResult?>,
) {
    // With no next page there is nothing to ask for; with a request already out, a second call
    // returns, so one list has at most one page in flight.
    val next = list.value.next ?: return
    if (loading.value) return
    loading.value = true
    // The generation at the moment of asking, compared when the answer comes back.
    val asked = generation.intValue
    actions.runOnMain(FinanceWire.transactions(next)) { result ->
        loading.value = false
        // A list replaced while the page was asked for keeps its own rows.
        if (generation.intValue != asked) return@runOnMain
        // An answer that can't be decoded becomes the fault and leaves the list as it was; a
        // decoded page is taken into the list with take.
        val page = FinanceTransactionPage.decode(result)
        if (page == null) fault.value = result else list.value = list.value.take(page)
    }
}

/** The amount to put toward [goal], titled with the goal, with its put-toward and cancel pills. */
@Composable
private fun GoalFundField(goal: FinanceGoal, onCancel: () -> Unit, onFund: (String) -> Unit) {
    // The typed amount is keyed by the goal, so choosing another goal starts from an empty field.
    val typed = remember(goal.id) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(goal.name, color = Palette.ink, style = RelayType.rowTitle)
        NumberField(stringResource(R.string.finance_amount), typed.value, true) { typed.value = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Putting toward stays disabled until something other than blanks is typed; the amount
            // is sent as text for goalFund to read.
            Pill(stringResource(R.string.finance_put_toward), true, typed.value.isNotBlank(), "finance.goal.fund_confirm", ControlKind.PAY, detail = goal.id) { onFund(typed.value) }
            Pill(stringResource(R.string.finance_cancel), false, true, "finance.goal.fund_cancel", ControlKind.GO, detail = goal.id, onClick = onCancel)
        }
    }
}

/** A deposit opened from the list: what it is, and marking it as self-employed income. */
@Composable
private fun DepositSheet(
    transaction: FinanceTransaction,
    actions: FinanceActions,
    locale: Locale,
    fault: MutableState<FinanceResult?>,
    onClose: () -> Unit,
) {
    // Keyed by the transaction, so opening another deposit starts unmarked.
    val marking = remember(transaction.id) { mutableStateOf(false) }
    val marked = remember(transaction.id) { mutableStateOf(false) }
    FinanceSheet(onClose) {
        TransactionGroupItem(transaction, locale)
        SelfEmployedGroupItem(
            {
                // When FinanceWire.taxIncomeClassify gives no command, nothing is sent and the
                // sheet does not show as working.
                FinanceWire.taxIncomeClassify(transaction.id)?.let { command ->
                    marking.value = true
                    actions.runOnMain(command) { r ->
                        marking.value = false
                        // Marked follows the last answer, so a failed retry clears it again.
                        marked.value = r.ok
                        fault.value = r.takeUnless { it.ok }
                    }
                }
            },
            marking,
            marked,
        )
    }
}

/** A tax upload opened from the documents: its title and a photo to choose, sent and filed, closing once it is. */
@Composable
private fun TaxUploadSheet(
    kind: FinanceTaxUpload,
    actions: FinanceActions,
    fault: MutableState<FinanceResult?>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The words of the working step while a photo is sent; null shows the choose-photo pill.
    val step = remember(kind) { mutableStateOf<Int?>(null) }
    val done = remember(kind) { mutableStateOf(false) }
    // A cancelled pick gives a null uri and does nothing; a chosen photo is sent in a coroutine
    // that reports its steps, any fault and when it is done.
    val library = rememberTrackedLauncher("picker.photos.finance_tax", ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let { scope.launch { sendUploadPhoto(context, actions, step, it, kind, done, fault) } }
    }
    // The sheet closes by itself once the upload is done.
    LaunchedEffect(done.value) { if (done.value) onClose() }
    FinanceSheet(onClose) {
        Text(uploadTitle(kind), color = Palette.ink, style = RelayType.rowTitle)
        step.value?.let { Working(it) } ?: Pill(
            stringResource(R.string.finance_choose_photo), true, true, "finance.tax.upload_photo", ControlKind.CONSENT,
            detail = kind.name.lowercase(),
        ) { library.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
}

/** The owner's tax details, prefilled from [profile]: its figures, the self-employed switch and the figures it can't read, saved with only what changed and closed once the box has them. */
@Composable
private fun TaxProfileSheet(
    profile: FinanceTaxProfile?,
    actions: FinanceActions,
    fault: MutableState<FinanceResult?>,
    onClose: () -> Unit,
) {
    val locale = Locale.getDefault()
    // The draft is remembered without a key, so it is filled from the profile once, when the sheet
    // opens, and later profile changes do not replace what was typed.
    val draft = remember { mutableStateOf(FinanceTaxProfileDraft.of(profile, locale)) }
    val saving = remember { mutableStateOf(false) }
    // The command is rebuilt from the draft on each composition; null keeps the save pill
    // disabled.
    val command = draft.value.command(locale)
    FinanceSheet(onClose) {
        Text(stringResource(R.string.finance_your_details), color = Palette.ink, style = RelayType.rowTitle)
        // One field per figure, in the order the fields are declared; each edit replaces the draft
        // with a new one.
        FinanceTaxProfileDraft.Field.entries.forEach { field ->
            NumberField(stringResource(profileFieldTitle(field)), draft.value.values[field].orEmpty(), true) { draft.value = draft.value.with(field, it) }
        }
        Rows {
            ToggleRow(Icons.Outlined.Work, stringResource(R.string.finance_self_employed_toggle), draft.value.selfEmployed, "finance.tax.self_employed", ControlKind.FIELD) {
                draft.value = draft.value.withSelfEmployed(it)
            }
        }
        // Each figure that can't be read as an amount gets its own fault note naming the field.
        draft.value.invalid(locale).forEach { Note(stringResource(R.string.finance_not_an_amount, stringResource(profileFieldTitle(it))), fault = true) }
        sentence(fault.value)?.let { Note(it, fault = true) }
        // While saving, a working cue replaces the pill; a successful save closes the sheet, and a
        // failure stays open with the fault shown above.
        if (saving.value) Working(R.string.finance_saving) else Pill(stringResource(R.string.finance_save), true, command != null, "finance.tax.profile_save", ControlKind.SEND) {
            command?.let { sent ->
                saving.value = true
                actions.runOnMain(sent) { r ->
                    saving.value = false
                    fault.value = r.takeUnless { it.ok }
                    if (r.ok) onClose()
                }
            }
        }
    }
}

/** The title of one of the tax details' figures. */
private fun profileFieldTitle(field: FinanceTaxProfileDraft.Field): Int = when (field) {
    FinanceTaxProfileDraft.Field.Gross -> R.string.finance_gross_pay
    FinanceTaxProfileDraft.Field.WithheldFederal -> R.string.finance_federal_withheld
    FinanceTaxProfileDraft.Field.WithheldQuebec -> R.string.finance_quebec_withheld
    FinanceTaxProfileDraft.Field.RrspRoom -> R.string.finance_rrsp_room
    FinanceTaxProfileDraft.Field.TfsaRoom -> R.string.finance_tfsa_room
    FinanceTaxProfileDraft.Field.FhsaRoom -> R.string.finance_fhsa_room
}

/** A finance sheet opened whole over the page, its [content] in one padded column. */
@Composable
internal fun FinanceSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) = ModalBottomSheet(
    onDismissRequest = onClose,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = Palette.ground,
) {
    // The sheet opens fully, skipping the half-open state, and its content is padded clear of the
    // navigation bar.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

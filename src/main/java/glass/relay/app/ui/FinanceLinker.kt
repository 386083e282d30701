package glass.relay.app.ui

import android.os.Handler
import android.os.Looper

import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceLinkExit
import glass.relay.bridge.finance.FinanceLinkOutcome
import glass.relay.bridge.finance.FinanceLinkProduct
import glass.relay.bridge.finance.FinanceLinkToken
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceVerb
import glass.relay.bridge.finance.FinanceWire
import glass.relay.bridge.finance.addAccountsStart

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Connecting a bank, end to end: asks the box for a link token, opens the Plaid Link sheet
 * through [door], and finishes the link with what the sheet hands back.
 *
 * The transport is injected as [run], and the screen's own words arrive as [words].
 */
class FinanceLinker(
    private val run: (FinanceCommand, (FinanceResult) -> Unit) -> Unit,
    internal var words: FinanceLinkerWords,
) {
    data class State(
        val busy: Boolean = false,
        /** Why the last attempt ended, as a sentence. */
        val fault: String? = null,
        val offer: FinanceAddAccountsOffer? = null,
        /** How many links have finished. */
        val linked: Int = 0,
        /** The link sheet was opened. */
        val shown: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val main = Handler(Looper.getMainLooper())

    /** Opens the Plaid Link sheet; null when there is none. */
    internal var door: PlaidLinkDoor? = null

    val canOpen get() = door != null

    /**
     * [item] for a bank already connected, [product] for what is being linked.
     */
    fun connect(
        item: String? = null,
        product: FinanceLinkProduct = FinanceLinkProduct.Bank,
        closed: ((State) -> Unit)? = null,
    ) = begin(product.start(item), Attempt(item, product, closed))

    /** The link that adds accounts to an item already connected. */
    fun addAccounts(item: String) {
        // No command for this item, so there is nothing to start.
        val start = FinanceWire.addAccountsStart(item) ?: return
        begin(start, Attempt(item, FinanceLinkProduct.Bank, null))
    }

    private fun begin(start: FinanceCommand, attempt: Attempt) {
        // A second start while one is underway is dropped, and the running attempt and its
        // callback are kept.
        if (_state.value.busy) return
        // Set before the door check so that end() still hands the state to this attempt's callback
        // when there is no door.
        this.attempt = attempt
        _state.value = _state.value.copy(busy = true, fault = null, offer = null, shown = false)
        // Captured now so the callback opens the same door even if the field is reassigned before
        // the box answers.
        val door = door
        if (door == null) {
            end(words.couldNotOpen)
            return
        }
        run(start) { fresh ->
            main.post {
                val link = FinanceLinkToken.decode(fresh)
                if (link == null || !link.isUsable()) {
                    // No usable token: say what the box answered, if it said anything.
                    val said = words.sentence(fresh)
                    // With no usable token the fault is the box's own sentence when it has one,
                    // otherwise couldNotOpen.
                    end(if (said != null) said else words.couldNotOpen)
                    return@post
                }
                if (!door.open(link.token)) {
                    // The sheet could not be brought up at all.
                    end(words.couldNotOpen)
                    return@post
                }
                // busy stays true while the sheet is up; only onResult, through end(), clears it.
                _state.value = _state.value.copy(shown = true)
            }
        }
    }

    /**
     * What the sheet handed back.
     */
    fun onResult(result: PlaidLinkResult) {
        // A result with no attempt underway is ignored, since that attempt has already ended.
        val attempt = attempt ?: return
        when (result) {
            is PlaidLinkResult.Exit ->
                end(
                    FinanceLinkExit.sentence(
                        hadError = result.hadError,
                        displayMessage = result.displayMessage,
                        errorMessage = result.errorMessage,
                        words = words,
                    ),
                )

            is PlaidLinkResult.Success ->
                finish(
                    attempt.product.afterLink(
                        publicToken = result.publicToken,
                        institution = result.institution,
                        accounts = result.accounts,
                        updating = attempt.item,
                    ),
                )
        }
    }

    /**
     * Finishing what the connection opened.
     */
    private fun finish(last: FinanceCommand?) {
        if (last == null) {
            // Nothing to finish with: spoken as a failed link.
            end(FinanceLinkExit.sentence(hadError = true, displayMessage = null, errorMessage = null, words = words))
            return
        }
        run(last) { result ->
            main.post {
                val added =
                    if (result.ok && (last.verb == FinanceVerb.LinkFinish || last.verb == FinanceVerb.InvestmentsLinkFinish)) {
                        1
                    } else {
                        0
                    }
                // Only a finished bank link can offer to add accounts to an item already linked.
                val offer =
                    if (last.verb == FinanceVerb.LinkFinish) {
                        FinanceLinkOutcome.decode(result)?.let { outcome ->
                            outcome.alreadyLinkedLine(words)?.let { FinanceAddAccountsOffer(outcome.item.id, it) }
                        }
                    } else {
                        null
                    }
                // linked grows by at most one per finished attempt, e.g. from 2 to 3.
                end(words.sentence(result), offer, _state.value.linked + added)
            }
        }
    }

    private fun end(
        fault: String?,
        offer: FinanceAddAccountsOffer? = null,
        linked: Int = _state.value.linked,
    ) {
        // The callback is read before the attempt is cleared, so it is invoked exactly once for
        // its attempt.
        val closed = attempt?.closed
        attempt = null
        // A missing offer argument writes null, which clears any offer from an earlier attempt.
        _state.value = _state.value.copy(busy = false, fault = fault, offer = offer, linked = linked)
        // Handed the state as this call wrote it.
        closed?.invoke(_state.value)
    }

    /**
     * Null between attempts; begin sets it and end clears it.
     */
    private var attempt: Attempt? = null

    /** What the attempt underway is, so finishing it doesn't need the screen to still remember. */
    private class Attempt(
        val item: String?,
        val product: FinanceLinkProduct,
        val closed: ((State) -> Unit)?,
    )
}

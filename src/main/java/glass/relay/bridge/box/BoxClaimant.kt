package glass.relay.bridge.box

import glass.relay.bridge.account.AccountState
import glass.relay.bridge.account.Authorization

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Asks a new box whether it may stay.
 *
 * It moves bytes, knocks on the cloud, and keeps state, so it is a class over injected seams
 * ([BoxDirectory], [ClaimDialer], [BoxStore]) rather than a pure object.
 * The decisions it acts on are the pure `object`s in this package; this class only transcribes them.
 *
 * A knock that arrives while another is running is dropped ([running]), so two signals in the same
 * instant produce one ask.
 */
class BoxClaimant internal constructor(
    private val directory: BoxDirectory,
    private val dialer: ClaimDialer,
    private val credentials: suspend () -> Authorization,
    private val store: BoxStore,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = {},
) {
    private val _status = MutableStateFlow<ClaimStatus>(ClaimStatus.Idle)
    val status: StateFlow<ClaimStatus> = _status.asStateFlow()

    /**
     * The account the last lookup found a box for; cleared when the directory answers that there is
     * no box yet.
     */
    private val _foundFor = MutableStateFlow<String?>(null)
    val foundFor: StateFlow<String?> = _foundFor.asStateFlow()

    private val running = AtomicBoolean(false)

    /** Invoked once a claim has been kept. */
    var onPaired: (() -> Unit)? = null

    /**
     * Run through [BoxClaim.start] and carry out what it orders.
     */
    suspend fun claimIfNeeded(account: AccountState) {
        // A second caller returns here at once and leaves the status to the run already in
        // progress, so overlapping knocks never ask twice.
        if (!running.compareAndSet(false, true)) return
        try {
            when (val start = BoxClaim.start(store.pairing, account, store.pairedFor)) {
                BoxClaimStart.AlreadyPaired -> _status.value = ClaimStatus.Idle
                BoxClaimStart.SignInFirst -> _status.value = ClaimStatus.Idle
                is BoxClaimStart.RepairFirst ->
                    _status.value = ClaimStatus.Failed(SET_UP_AGAIN)
                is BoxClaimStart.Confirm -> confirm(start.account, account)
                BoxClaimStart.Claim -> {
                    _status.value = ClaimStatus.Looking
                    val lookup = directory.mine()
                    if (lookup is BoxLookup.Found) {
                        _foundFor.value = account.session?.userId
                        claim(lookup.record, account)
                    } else if (lookup is BoxLookup.Refused) {
                        val fault = lookup.fault
                        // An authoritative empty answer, as opposed to a session failure we
                        // refuse to collapse into "no box".
                        if (fault == BoxDirectoryFault.NoBoxYet) _foundFor.value = null
                        _status.value = when {
                            // Network faults count as NotYet so claimUntilItAppears retries them
                            // instead of giving up.
                            fault.isTransient || fault.isNetwork -> ClaimStatus.NotYet(fault.resourceName)
                            else -> ClaimStatus.Failed(fault.resourceName)
                        }
                    }
                }
            }
        } finally {
            // Reset in finally so a throw from the directory, dialer or store cannot leave every
            // later knock dropped.
            running.set(false)
        }
    }

    /**
     * The box is resident: look it up again and check it still belongs to the signed-in account.
     */
    private suspend fun confirm(signedIn: String, account: AccountState) {
        val lookup = directory.mine()
        // Only Found and NoBoxYet change foundFor; other refusals leave the last known owner as it
        // was.
        if (lookup is BoxLookup.Found) _foundFor.value = signedIn
        if (lookup is BoxLookup.Refused && lookup.fault == BoxDirectoryFault.NoBoxYet) {
            _foundFor.value = null
        }

        when (val check = BoxClaim.check(store.boxId, store.pairedFor, signedIn, lookup)) {
            is BoxAccountCheck.Keep -> {
                store.pairedFor = check.recordFor
                _status.value = ClaimStatus.Idle
            }
            BoxAccountCheck.Later -> _status.value = ClaimStatus.Idle
            BoxAccountCheck.Release -> {
                // This phone's box was another account's and this account has none: forget it.
                log("boxes: this phone's box was another account's and this one has none — forgotten")
                store.clear()
                _status.value = ClaimStatus.Idle
            }
            is BoxAccountCheck.SwitchTo -> {
                log("boxes: signed in as another account — moving to its box")
                // The old pairing is cleared before the new claim, so if that claim fails the
                // phone keeps no box at all.
                store.clear()
                claim(check.record, account)
            }
        }
    }

    private suspend fun claim(record: BoxRecord, account: AccountState) {
        _status.value = ClaimStatus.Asking
        // Any authorization that is not a bearer is handled as having no token.
        val token = credentials() as? Authorization.Bearer
        // Without a bearer the claim is treated as refused for an ended session.
        val out = if (token == null) {
            BoxClaimOutcome.Refused(BoxClaimFault.SessionEnded)
        } else {
            dialer.ask(record, token.token)
        }

        when (out) {
            is BoxClaimOutcome.Claimed ->
                if (store.apply(out.record, out.token)) {
                    // Stays null when the account has no session.
                    store.pairedFor = account.session?.userId
                    log("boxes: claimed")
                    _status.value = ClaimStatus.Claimed
                    onPaired?.invoke()
                } else {
                    _status.value = ClaimStatus.Failed(NOT_KEPT)
                }

            is BoxClaimOutcome.Refused -> {
                val fault = out.fault
                log("boxes: claim refused — ${fault.logName}")
                if (fault == BoxClaimFault.Unreachable || fault == BoxClaimFault.TimedOut) {
                    // These may mean the box is asleep: ask the directory to start it.
                    if (directory.wake()) {
                        log("boxes: the box was asleep and has been asked to start")
                        _status.value = ClaimStatus.NotYet(WAKING)
                        // Returning skips the fault-based status, so a woken box reads as NotYet
                        // and the retry loop keeps knocking.
                        return
                    }
                }
                _status.value = when {
                    fault.isTransient -> ClaimStatus.NotYet(fault.resourceName)
                    else -> ClaimStatus.Failed(fault.resourceName)
                }
            }
        }
    }

    /**
     * Knock, then knock again after each wait of [BoxClaim.retrySchedule] (in seconds) for as long
     * as the status stays `NotYet`.
     */
    suspend fun claimUntilItAppears(account: () -> AccountState) {
        claimIfNeeded(account())
        for (wait in BoxClaim.retrySchedule) {
            // Any status other than NotYet ends the retries, including Looking or Asking from a
            // run that made this knock drop.
            if (_status.value !is ClaimStatus.NotYet) return
            // The schedule is in seconds and sleep takes milliseconds, so a wait of 30 sleeps
            // 30000.
            sleep(wait * 1000)
            claimIfNeeded(account())
        }
    }

    companion object {
        // Resource names for claim statuses.
        const val WAKING = "claim_waking"
        const val SET_UP_AGAIN = "claim_set_up_again"
        const val NOT_KEPT = "claim_not_kept"
    }
}

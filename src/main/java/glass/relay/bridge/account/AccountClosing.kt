package glass.relay.bridge.account

import glass.relay.bridge.box.BoxStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Carrying an account closure to the end.
 *
 * The closure runs in [scope] rather than in the screen that started it, and
 * this object answers the two things the screen wants to know: whether a
 * closure is in hand, and how one ended.
 *
 * When the deletion's answer never comes, the account is looked up instead;
 * a lookup that itself gives no answer leaves the closure unconfirmed.
 */
class AccountClosing(
    private val account: Account,
    private val transport: AccountTransport,
    private val scope: CoroutineScope,
    private val box: BoxStore? = null,
    private val online: suspend () -> Unit = {},
    private val deleted: () -> Unit = {},
    private val log: (String) -> Unit = {},
) {
    sealed class Phase {
        /** Nothing is being carried, backed or refused. */
        data object Idle : Phase()

        /** The request is in hand; no answer yet. */
        data object Deleting : Phase()

        /** No answer came, and the account is being looked at instead. */
        data class Checking(val told: Boolean) : Phase()

        /** The closure is accepted and the account is gone. */
        data object Deleted : Phase()

        /** The closure is not going ahead, and exactly what the engine said. */
        data class Refused(
            val refusal: AccountDeletion.Refusal,
            val said: AccountDeletion.Said? = null,
        ) : Phase()

        /** Whether a closure is in hand or being backed, not a refusal. */
        val working: Boolean get() = this == Deleting || this is Checking
    }

    private val lock = Any()

    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase

    /**
     * Carry the closure to its end in [scope].
     *
     * True if this request started the carrying; false if one was already in
     * hand, when the visible state is left to whoever carries it.
     */
    fun start(): Boolean {
        synchronized(lock) {
            // The check and the switch to Deleting sit under one lock, so two quick starts cannot
            // both launch a closure; Checking also counts as working.
            if (_phase.value.working) return false
            _phase.value = Phase.Deleting
        }
        scope.launch {
            // Falls back to Idle if the closure fails before it is settled.
            var phase: Phase = Phase.Idle
            try {
                val result = AccountDeletion.closeDetailed(account, transport)
                var refused = result.refusal
                var said = result.said
                if (refused == AccountDeletion.Refusal.Unconfirmed) {
                    log("account: the deletion's answer never came; checking the account")
                    _phase.value = Phase.Checking(told = false)
                    refused = check()
                    // The lookup only shows the account still stands; if the engine had already
                    // cancelled the membership, that is the refusal reported.
                    if (refused == AccountDeletion.Refusal.Standing &&
                        result.membershipCancelled
                    ) refused = AccountDeletion.Refusal.MembershipCancelled
                    // The refusal now comes from the lookup, so the engine's words no longer
                    // describe it.
                    said = null
                }
                phase = if (refused == null) {
                    log("account: deleted")
                    Phase.Deleted
                } else {
                    log("account: not deleted, ${refused.name}")
                    Phase.Refused(refused, said)
                }
                // The phase is already Deleted here, but it is only published after the box is
                // cleared and deleted() has run, and it stays Deleted even if either throws.
                if (refused == null) {
                    box?.clear()
                    deleted()
                }
            } finally {
                // Written in finally so a throw or cancellation leaves Idle rather than a working
                // phase that would block every later start.
                _phase.value = phase
            }
        }
        return true
    }

    /**
     * Check the account's standing once a closure had no answer: wait until
     * online, give a late answer time to land, then look the account up.
     */
    private suspend fun check(): AccountDeletion.Refusal? {
        online()
        delay(CHECK_AFTER_MS)
        // A null answer means the lookup itself got no reply, so the closure stays unconfirmed.
        return when (account.exists()) {
            false -> {
                // Without keys the account is gone to this device all the same.
                if (account.session != null) account.signOut()
                null
            }
            true -> AccountDeletion.Refusal.Standing
            null -> AccountDeletion.Refusal.Unconfirmed
        }
    }

    /**
     * Put back to zero what was shown, when a refusal's screen is dismissed,
     * so that dismissing it is not refusing it again on return. A phase that
     * has moved on since no longer belongs to the screen being left, and a
     * closure being carried is never the screen's to put back.
     */
    fun settle(shown: Phase) {
        if (shown == Phase.Deleting || shown == Phase.Idle) return
        // A check still running stays; it is only marked as told.
        if (shown is Phase.Checking) {
            // Data class equality: this only lands if the phase is still exactly the Checking that
            // was shown.
            _phase.compareAndSet(shown, Phase.Checking(told = true))
            return
        }
        _phase.compareAndSet(shown, Phase.Idle)
    }

    companion object {
        /**
         * Ten seconds, counted after online() returns.
         */
        const val CHECK_AFTER_MS = 10_000L
    }
}

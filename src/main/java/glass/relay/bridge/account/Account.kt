package glass.relay.bridge.account

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Holds the signed-in account for this process: sign-in by e-mailed code, the stored session, and the
 * refresh of its token.
 */
class Account(
    private val endpoint: AccountEndpoint?,
    private val transport: AccountTransport,
    private val store: AccountSessionStore,
    private val now: () -> Long = System::currentTimeMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val log: (String) -> Unit = {},
) {

    private val lock = Any()
    private var cached: AccountSession? = store.loadSession()

    /** The one in-flight refresh, shared so that callers which find the token stale at the same time do not
     * each spend the refresh token. */
    private var refreshing: Deferred<Authorization>? = null

    val state: AccountState get() = synchronized(lock) { AccountState.of(cached, now()) }
    val session: AccountSession? get() = synchronized(lock) { cached }
    val email: String? get() = session?.email
    val receipt: AccountSession.Receipt? get() = session?.receipt

    /**
     * Called with the new user id when the account changes identity, and with `null` on sign-out.
     */
    @Volatile var onAccountChanged: ((userId: String?) -> Unit)? = null

    suspend fun sendCode(email: String): SignInOutcome {
        val address = email.trim()
        if (!looksLikeEmail(address)) return SignInOutcome.Refused(AccountFault.AddressRefused)
        if (endpoint == null) return refuse(AccountFault.NotConfigured)

        // Cancellation passes through; any other failure to call is reported as a fault.
        val reply = try {
            transport.send(AccountRequest.otp(address))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return refuse(fault(e))
        }
        // Any 2xx status counts as the code being sent.
        return if (reply.status in 200..299) SignInOutcome.CodeSent
        else refuse(sendFault(reply.status))
    }

    suspend fun verify(code: String, email: String): SignInOutcome {
        val token = code.trim()
        val address = email.trim()
        if (endpoint == null) return refuse(AccountFault.NotConfigured)

        val reply = try {
            transport.send(AccountRequest.verify(address, token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return refuse(fault(e))
        }
        if (reply.status !in 200..299) return refuse(verifyFault(reply.status))

        // A 2xx reply whose body does not decode to a session is reported as ServiceDown.
        val signedIn = AccountSession.decode(reply.body, now()) ?: return refuse(AccountFault.ServiceDown)
        // Carry over the receipt already held.
        return synchronized(lock) { keep(signedIn.keepingReceipt(cached)) }
    }

    /**
     * Put a session into place directly.
     *
     * It goes through the same [keep] the sign-in does — same receipt handling, same save, same answer when
     * the store refuses.
     */
    fun adopt(fresh: AccountSession): SignInOutcome {
        // keep does not take the lock itself, so callers must hold it, as here.
        return synchronized(lock) { keep(fresh.keepingReceipt(cached)) }
    }

    /**
     * The token a request may go out on, refreshed if needed.
     */
    suspend fun authorization(): Authorization {
        // A stale session is refreshed before its token is handed out.
        return when (val current = state) {
            AccountState.SignedOut -> Authorization.SignedOut
            is AccountState.SignedIn -> Authorization.Bearer(current.sessionValue.accessToken)
            is AccountState.Stale -> refreshed()
        }
    }

    /** Refresh now. Shares one in-flight call between every caller that finds the token stale at once. */
    suspend fun refreshed(): Authorization {
        // Joining an in-flight call and starting the next one are guarded by the same lock, so two callers
        // cannot each start a call.
        //
        // The call is created LAZY under the lock and started outside it: network calls do not run inside
        // the lock.
        val call = synchronized(lock) {
            refreshing
                ?: run {
                    // Answer these two from what is held, without starting anything.
                    val held = cached
                    when {
                        // These returns leave refreshed() from inside the lock without creating a
                        // Deferred, so refreshing stays null.
                        held == null -> return Authorization.SignedOut
                        endpoint == null -> return Authorization.Refused(AccountFault.NotConfigured)
                        // LAZY: nothing RUNS until .start(), which is done after the lock is released.
                        else -> scope
                            .async(start = CoroutineStart.LAZY) { performRefresh() }
                            .also { refreshing = it }
                    }
                }
        }
        // Starting an already-started Deferred does nothing, so every caller that joined may call
        // start; all of them await the one result. The call runs in scope, so a caller that is
        // cancelled while awaiting does not cancel it for the others.
        call.start()
        return call.await()
    }

    private suspend fun performRefresh(): Authorization {
        return try {
            // Read under the lock: a sign-out may already have cleared the session.
            val held = synchronized(lock) { cached } ?: return Authorization.SignedOut
            val where = endpoint ?: return Authorization.Refused(AccountFault.NotConfigured)

            // The request goes out without the lock held.
            val reply = try {
                transport.send(AccountRequest.refresh(held.refreshToken, where))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure to call leaves the session in place.
                return Authorization.Refused(fault(e))
            }

            if (reply.status !in 200..299) {
                val fault = refreshFault(reply.status, reply.body)
                if (fault == AccountFault.SessionRevoked) {
                    // GoTrue no longer knows this token, so the session is cleared if it is still the one held.
                    val cleared = synchronized(lock) {
                        (cached?.refreshToken == held.refreshToken).also {
                            if (it) {
                                cached = null
                                store.clearSession()
                            }
                        }
                    }
                    if (cleared) onAccountChanged?.invoke(null)
                    log("account: refresh refused ${reply.status} — session cleared")
                } else {
                    log("account: refresh failed ${reply.status} — session kept")
                }
                return Authorization.Refused(fault)
            }

            val refreshedSession = AccountSession.decode(reply.body, now())
                ?: return Authorization.Refused(AccountFault.ServiceDown)

            // The commit is under the lock, and only if the session refreshed is still the one held.
            synchronized(lock) {
                val current = cached ?: return Authorization.SignedOut
                if (current.refreshToken != held.refreshToken) return Authorization.Bearer(current.accessToken)
                // Carry over the receipt already held, as sign-in does.
                val kept = refreshedSession.keepingReceipt(current)
                when (val wrote = store.save(kept)) {
                    AccountWrite.Kept -> {
                        // Unlike keep, the refreshed session is held whether or not the store
                        // keeps it, and onAccountChanged is not called because the identity does
                        // not change.
                        cached = kept
                        Authorization.Bearer(kept.accessToken)
                    }
                    is AccountWrite.Refused -> {
                        // The store refused it: the session is still used from memory, and the fault is
                        // passed along with the token.
                        cached = kept
                        log("account: refreshed session not kept — ${wrote.detail}")
                        Authorization.Bearer(kept.accessToken, AccountFault.NotKept(wrote.detail))
                    }
                }
            }
        } finally {
            // Cleared on every outcome, failure included, so the next caller that finds the token
            // stale starts a fresh call rather than joining a finished one.
            synchronized(lock) { refreshing = null }
        }
    }

    /**
     * Whether the backend still has this account: `true` if it does, `false` if it says it does not, and
     * `null` whenever the answer is unsure.
     */
    suspend fun exists(): Boolean? {
        val whereTo = endpoint ?: return null
        return when (val auth = authorization()) {
            is Authorization.Bearer -> {
                val reply = try {
                    transport.send(AccountRequest.user(auth.token, whereTo))
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    return null
                }
                when {
                    reply.status in 200..299 -> try {
                        // A 2xx reply without a non-blank id counts as unsure, not as present.
                        if (JSONObject(reply.body).optString("id").isNotBlank()) true else null
                    } catch (_: Exception) {
                        null
                    }
                    // A 403/404 means the account is gone, unless it only names a missing session; any
                    // other status is unsure.
                    reply.status == 403 || reply.status == 404 ->
                        if ("session_not_found" in reply.body) null else false
                    else -> null
                }
            }
            // A refused refresh, a revoked one included, names the session, not the account: unsure.
            is Authorization.Refused -> null
            Authorization.SignedOut -> null
        }
    }

    /**
     * The backend refused the session that was sent: sign out, if signed in.
     */
    fun rejectedAsUnauthorized() {
        synchronized(lock) {
            if (cached == null) return
            log("account: server refused the session — signed out")
            // The JVM lock is reentrant, so signOut takes it again without blocking. On this path
            // onAccountChanged runs while the lock is still held.
            signOut()
        }
    }

    /** Record a receipt on the held session; it replaces the held one only if the store kept it. */
    fun record(receipt: AccountSession.Receipt): AccountWrite {
        return synchronized(lock) {
            // With no session held, nothing is saved and the store is not touched.
            val held = cached ?: return AccountWrite.Refused(NO_ACCOUNT)
            val updated = held.recording(receipt)
            val wrote = store.save(updated)
            when (wrote) {
                // The held session is replaced only when the store kept it, so memory and store
                // stay in step.
                AccountWrite.Kept -> cached = updated
                is AccountWrite.Refused -> log("account: receipt not kept")
            }
            wrote
        }
    }

    /** Sign out this device: clears the held and the stored session, then reports the change. */
    fun signOut() {
        synchronized(lock) {
            // The session is cleared in memory and in the store under one lock. The callback is
            // invoked after the lock is released.
            cached = null
            store.clearSession()
        }
        onAccountChanged?.invoke(null)
    }

    /**
     * The single gate every way in goes through — sign-in, verification, and an adopted session alike. The
     * session is held only if the store kept it.
     */
    private fun keep(session: AccountSession): SignInOutcome = when (val wrote = store.save(session)) {
        AccountWrite.Kept -> {
            cached = session
            // keep is only called with the lock held, so this callback runs under the lock. It
            // fires on every kept session, even when the user id is unchanged.
            onAccountChanged?.invoke(session.userId)
            SignInOutcome.SignedIn(session)
        }
        // Not kept: reported as a refusal with the store's reason.
        is AccountWrite.Refused -> {
            log("account: session not kept — ${wrote.detail}")
            refuse(AccountFault.NotKept(wrote.detail))
        }
    }

    private fun refuse(fault: AccountFault): SignInOutcome {
        log("account: ${fault.logName}")
        return SignInOutcome.Refused(fault)
    }

    companion object {
        const val NO_ACCOUNT = "There is no account on this phone."

        /**
         * Why GoTrue refused a refresh: the session counts as revoked only when a 400, 401 or 403 says in
         * words that the token is gone.
         */
        fun refreshFault(status: Int, body: String): AccountFault = when {
            // This is checked first, so a 429 is never read as revoked, whatever its body says.
            status == 429 -> AccountFault.TooManyCodes
            (status == 400 || status == 401 || status == 403) && goTrueSaysTheTokenIsGone(body) ->
                AccountFault.SessionRevoked
            else -> AccountFault.ServiceDown
        }

        /** Whether GoTrue's error text names a token or session that no longer exists. */
        fun goTrueSaysTheTokenIsGone(body: String): Boolean {
            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                return false
            }
            // Collect every text field the error may be in, so it is found whichever one carries it.
            val words =
                listOf("error", "error_code", "error_description", "msg", "message")
                    .mapNotNull { json.opt(it) as? String }
                    .joinToString(" ")
                    .lowercase()
            // This is a substring match on the joined, lowercased text. For example,
            // {"error":"invalid_grant"} gives "invalid_grant" and matches. Non-string fields are
            // skipped.
            return GONE.any { it in words }
        }

        /** Error words GoTrue uses when a refresh token or session is gone. */
        private val GONE = listOf(
            "invalid_grant", "refresh_token_not_found", "refresh_token_already_used",
            "refresh_token_revoked",
            "session_not_found", "user_not_found",
            "invalid refresh token", "refresh token not found", "session not found",
        )

        /** A loose check of the address's shape. */
        fun looksLikeEmail(text: String): Boolean {
            val address = text.trim()
            if (address.isEmpty() || address.any { it.isWhitespace() }) return false
            // An address with a second '@' splits into three parts and fails.
            val parts = address.split("@")
            if (parts.size != 2 || parts[0].isEmpty() || parts[1].length < 3) return false
            val dot = parts[1].indexOf('.')
            return dot > 0 && dot + 1 < parts[1].length && !parts[1].endsWith(".")
        }

        /** A six-digit code; surrounding whitespace is ignored. */
        fun looksLikeCode(text: String): Boolean = text.trim().length == 6 && text.trim().all { it in '0'..'9' }

        /**
         * Any failure other than a timeout is reported as Offline.
         */
        fun fault(error: Throwable): AccountFault =
            if (error is SocketTimeoutException) AccountFault.TimedOut else AccountFault.Offline

        fun sendFault(status: Int): AccountFault = when (status) {
            400 -> AccountFault.AddressRefused
            401 -> AccountFault.NotConfigured
            429 -> AccountFault.TooManyCodes
            422 -> AccountFault.MailRefused
            else -> AccountFault.ServiceDown
        }

        fun verifyFault(status: Int): AccountFault = when (status) {
            429 -> AccountFault.TooManyCodes
            // All of these read as a bad code.
            400, 401, 403, 404, 410, 422 -> AccountFault.BadCode
            else -> AccountFault.ServiceDown
        }
    }
}

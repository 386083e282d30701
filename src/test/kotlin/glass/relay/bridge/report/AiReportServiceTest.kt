/*
 * Drives AiReportService against a fake transport that records every request and answers token
 * refreshes with fixed tokens. All other requests get queued HTTP statuses. The account and
 * service share that transport, so a report and any refresh it triggers both show up in `sent`, in
 * call order. The tests cover a signed-in send, a signed-out call that sends nothing, a single
 * refresh-and-retry on 401, and a sign-out that lands during a refresh.
 */
package glass.relay.bridge.report

import glass.relay.bridge.account.Account
import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.account.AccountSessionStore
import glass.relay.bridge.account.AccountWrite
import glass.relay.bridge.account.HttpReply
import glass.relay.bridge.account.HttpRequest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiReportServiceTest {
    private val endpoint = AccountEndpoint(url = "https://ledger.test", anonKey = "anon")
    /**
     * Holds every request the fake transport saw, refreshes included, so tests can count and
     * inspect them.
     */
    private val sent = mutableListOf<HttpRequest>()

    /**
     * An in-memory session store whose save always reports Kept.
     */
    private class Vault(var held: AccountSession?) : AccountSessionStore {
        override fun loadSession() = held
        override fun save(session: AccountSession): AccountWrite { held = session; return AccountWrite.Kept }
        override fun clearSession() { held = null }
    }

    /** Answers each report with the next of [statuses]; a refresh always hands out token `t2`. */
    private fun service(session: AccountSession?, vararg statuses: Int): AiReportService {
        // Non-refresh requests take these statuses in order. One more report than statuses makes
        // removeFirst throw NoSuchElementException.
        val replies = ArrayDeque(statuses.toList())
        val transport = glass.relay.bridge.account.AccountTransport { request ->
            sent += request
            // Refresh calls are recognised by their URL path and never use up a queued status.
            if ("/auth/v1/token" in request.url) {
                HttpReply(200, body = JSONObject().put("access_token", "t2").put("refresh_token", "r2")
                    .put("expires_in", 3600).put("user", JSONObject().put("id", "u1")).toString())
            } else {
                HttpReply(replies.removeFirst())
            }
        }
        // The clock is fixed at 0, before the session's expiresAt of 3_600_000, so the first
        // report goes out with t1 and no refresh.
        val account = Account(endpoint, transport, Vault(session), now = { 0L })
        return AiReportService(endpoint, account, transport, { "box_1" }, "1.0")
    }

    private val session = AccountSession("t1", "r1", expiresAt = 3_600_000L, userId = "u1", email = null)
    private val subject = AiReportSubject("The capital is Lyon.", "seq:7")

    @Test
    fun aReportGoesOutAsTheSignedInAccount() = runBlocking {
        // The note's surrounding spaces are trimmed before it is sent.
        val outcome = service(session, 201).report(subject, AiReportReason.Wrong, " it is Paris ")

        assertEquals(AiReportOutcome.Sent, outcome)
        // single() also proves that no refresh request went out.
        val request = sent.single()
        assertEquals("https://ledger.test/rest/v1/ai_reports", request.url)
        assertEquals("Bearer t1", request.headers["Authorization"])
        val body = request.jsonBody()!!
        assertEquals("wrong", body.getString("reason"))
        assertEquals("it is Paris", body.getString("note"))
        assertEquals("seq:7", body.getString("answer_id"))
        assertEquals("box_1", body.getString("box_id"))
    }

    @Test
    fun withoutASessionNothingIsSent() = runBlocking {
        assertEquals(AiReportOutcome.SignedOut, service(null).report(subject, AiReportReason.Other, null))
        assertTrue(sent.isEmpty())
    }

    @Test
    fun aRefusedTokenIsRefreshedOnceThenTheReportFails() = runBlocking {
        // With statuses 401 then 204, the first try is refused, the refresh hands out t2, and the
        // retry succeeds. A 204 counts as Sent, just as a 201 does.
        assertEquals(AiReportOutcome.Sent, service(session, 401, 204).report(subject, AiReportReason.Harmful, null))
        assertEquals("Bearer t2", sent.last().headers["Authorization"])

        sent.clear()
        // With 401 twice, the calls are report, refresh and retry, three requests in all. The
        // second 401 becomes Failed(401) with no further refresh.
        assertEquals(AiReportOutcome.Failed(401), service(session, 401, 401).report(subject, AiReportReason.Harmful, null))
        assertEquals(3, sent.size)
    }

    @Test
    fun aSignOutWhileTheTokenIsRefreshedStaysSignedOut() = runBlocking {
        // The variable is lateinit because the transport's lambda calls the account, and the
        // account is built from that transport.
        lateinit var account: Account
        // The person signs out while the refresh is on its way.
        val transport = glass.relay.bridge.account.AccountTransport { request ->
            if ("/auth/v1/token" !in request.url) return@AccountTransport HttpReply(401)
            // Signing out here clears the session before the refreshed tokens are returned.
            account.signOut()
            HttpReply(200, body = JSONObject().put("access_token", "t2").put("refresh_token", "r2")
                .put("expires_in", 3600).put("user", JSONObject().put("id", "u1")).toString())
        }
        account = Account(endpoint, transport, Vault(session), now = { 0L })

        // The refreshed t2 must not bring the session back: the outcome is SignedOut and the
        // session stays null.
        assertEquals(AiReportOutcome.SignedOut, AiReportService(endpoint, account, transport).report(subject, AiReportReason.Other, null))
        assertNull(account.session)
    }
}

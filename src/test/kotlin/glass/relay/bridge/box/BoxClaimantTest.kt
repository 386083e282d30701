/*
 * Runs BoxClaimant end to end against a local StandInRelay and StandInServices, both fed from one
 * JSON ledger. A signed-in session looks up its box in the directory, dials the relay to claim it,
 * and writes the pairing to a file store. Both servers start on free ports before each test, and a
 * system property maps the ledger's relay host to the local relay port. Afterwards the property is
 * cleared and the servers are stopped, so later tests see no redirect.
 */
package glass.relay.bridge.box

import com.google.gson.JsonParser
import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.account.AccountState
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.UrlConnectionTransport
import glass.relay.bridge.link.JvmWebSocket
import glass.relay.bridge.link.ServiceHosts
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import glass.relay.standin.StandInServices
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BoxClaimantTest {
    @get:Rule val folder = TemporaryFolder()

    private val data = StandInData(
        JsonParser.parseString("""{"box": {"id": "box-1", "token": "box-token", "relay_host": "box-relay.example"}}""")
            .asJsonObject,
    )
    private lateinit var relay: StandInRelay
    private lateinit var services: StandInServices

    @Before
    fun start() {
        // Port 0 lets each server pick a free port, which is read back through listeningPort.
        relay = StandInRelay(0, data).begin()
        services = StandInServices(0, data).begin()
        // The ledger names the relay by its own host; the setting points that host here.
        System.setProperty(ServiceHosts.PROPERTY, "box-relay.example=ws://127.0.0.1:${relay.listeningPort}")
    }

    @After
    fun stop() {
        System.clearProperty(ServiceHosts.PROPERTY)
        relay.stop()
        services.stop()
    }

    @Test
    fun aSignedInPhoneClaimsItsBoxAndKeepsItsToken() = runBlocking {
        val endpoint = AccountEndpoint(url = "http://127.0.0.1:${services.listeningPort}", anonKey = "anon")
        // The same bearer lambda serves both the directory lookup and the claim.
        val bearer: suspend () -> Authorization = { Authorization.Bearer(data.accessToken) }
        val file = File(folder.root, "box")
        val store = FileBoxStore(file)
        val claimant = BoxClaimant(
            BoxDirectory(endpoint, UrlConnectionTransport(), bearer),
            RelayClaimDialer(JvmWebSocket.Factory(), timeoutMs = 10_000),
            bearer,
            store,
        )
        val session = AccountSession(data.accessToken, data.refreshToken, Long.MAX_VALUE, data.userId, data.email)

        claimant.claimIfNeeded(AccountState.SignedIn(session))

        assertEquals(ClaimStatus.Claimed, claimant.status.value)
        // A fresh FileBoxStore on the same file shows that the pairing, token and owner were
        // written to disk, not only held in memory.
        val kept = FileBoxStore(file)
        assertEquals(BoxPairing.Paired, kept.pairing)
        assertEquals("box-token", kept.linkConfig()?.token)
        assertEquals(data.userId, kept.pairedFor)
    }
}

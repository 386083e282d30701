package glass.relay.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.link.ServiceHosts
import glass.relay.bridge.onboarding.MeetWhenReady
import glass.relay.bridge.onboarding.OnboardingHome
import glass.relay.bridge.wake.AgentName
import glass.relay.standin.StandInData
import glass.relay.standin.StandInRelay
import glass.relay.standin.StandInServices
import glass.relay.standin.StandIns
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Setup from a first start to the shell, and setup put down and finished later from the Relay tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class SetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<RelayApplication>()

    private fun word(id: Int): String = app.getString(id)

    /** Waits for [text], letting the app's clock run meanwhile. */
    private fun shows(text: String) = idleUntil("\"$text\" shows") {
        compose.mainClock.advanceTimeBy(50)
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps [text] on the screen in front (the last one drawn, when a cover hides another). */
    private fun tap(text: String) {
        shows(text)
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    /** Types [text] into the one field on the screen, once any step that had another has gone. */
    private fun type(text: String) {
        idleUntil("one field shows") {
            compose.mainClock.advanceTimeBy(50)
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1
        }
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    // The meeting's model is one per process; each test's application here stands for a new process.
    @Test
    fun aFirstStartRunsThroughSetupToTheShell() {
        val data = StandInData(JsonParser.parseString("""{"account": {"has_box": false}, "redeem": {"serial": "GXR7K2M9QP45"}}""").asJsonObject)
        val relay = StandInRelay(0, data).begin()
        val services = StandInServices(0, data).begin()
        System.setProperty(ServiceHosts.PROPERTY, StandIns.setting(data, relay.listeningPort, services.listeningPort))
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                tap(word(R.string.onboarding_start))

                // Sign in.
                shows(word(R.string.signin_send))
                type(data.email)
                tap(word(R.string.signin_send))
                shows(word(R.string.signin_verify))
                type(data.code)
                tap(word(R.string.signin_verify))

                // The account has no box and the lookup finds no order: the code on the box redeems.
                tap(word(R.string.setup_order_have_code))
                type("GXR7-K2M9-QP45")
                tap(word(R.string.redeem_confirm))

                // The glasses later; a computer by the link mailed for it.
                shows(word(R.string.onboarding_title_connect_glasses))
                tap(word(R.string.onboarding_not_now))
                tap(word(R.string.setup_computer_answer_mac))
                shows(app.getString(R.string.setup_computer_link_sent, data.email))
                tap(word(R.string.setup_continue))

                // Setup waits for the box, claims it once it is listed, and meets the agent on it.
                meetTheAgent(relay)
                assertTrue(services.redeemed && app.boxes.pairing.canDial)
            }
        } finally {
            relay.stop()
            services.stop()
            System.clearProperty(ServiceHosts.PROPERTY)
        }
    }

    @Test
    fun setupPutDownIsFinishedFromTheRelayTabsInvite() = PairedApp(before = { RelayPrefs(it).hasMetAgent = false }).use { paired ->
        // Not now to being heard, then to setup: the shell, led by the invite to pick setup up.
        tap(word(R.string.consent_decline))
        tap(word(R.string.onboarding_not_now))
        tap(word(R.string.onboarding_resume))
        meetTheAgent(paired.relay)
        assertTrue(compose.onAllNodes(hasText(word(R.string.onboarding_resume))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun setupWaitsForTheBoxOnTheMeetingStepsPage() = awaitingTheBox { services ->
        // The home is managed (the receipt's): the page is the meeting's wait, not the own computer's.
        shows(word(R.string.setup_ready_setting_up))
        assertTrue(!app.boxes.pairing.canDial)
        for (absent in listOf(R.string.onboarding_title_awaiting_own, R.string.wait_use_cloud, R.string.onboarding_start)) {
            assertTrue(compose.onAllNodesWithText(word(absent)).fetchSemanticsNodes().isEmpty())
        }
        // Once the box is listed it is claimed, and the meeting opens on it.
        services.redeemed = true
        tap(word(R.string.consent_allow))
        shows(word(R.string.meet_about_hello))
    }

    @Test
    fun theManagedWaitsStartHoldsAFreshTapOnceTheFirstRanOut() =
        awaitingTheBox(waitingSince = System.currentTimeMillis() - MeetWhenReady.TAP_HOLDS_MS) { services ->
            // Nothing watches for the box until Start holds a fresh tap, so only then does the wait say it starts by
            // itself; then the box listed is claimed and met.
            val byItself = word(R.string.setup_ready_starts_by_itself)
            shows(word(R.string.onboarding_start))
            assertTrue(compose.onAllNodesWithText(byItself).fetchSemanticsNodes().isEmpty())
            tap(word(R.string.onboarding_start))
            shows(byItself)
            services.redeemed = true
            tap(word(R.string.consent_allow))
            shows(word(R.string.meet_about_hello))
        }

    @Test
    fun theOwnComputersWaitTurnsToTheCloud() = awaitingTheBox(OnboardingHome.Own) {
        // The redeem service keeps the cloud home, and setup goes on to the managed wait.
        tap(word(R.string.wait_use_cloud))
        shows(word(R.string.setup_ready_setting_up))
    }

    @Test
    fun aMeetingPutDownIsTakenUpFromItsStep() = PairedApp(before = { RelayPrefs(it).hasMetAgent = false }).use {
        // Not now to being heard leaves the meeting's step, which starts it again; the hello heads it.
        tap(word(R.string.consent_decline))
        tap(word(R.string.onboarding_start))
        tap(word(R.string.consent_allow))
        shows(word(R.string.meet_about_hello))
    }

    /**
     * Starts signed in, the glasses redeemed to [home] (the receipt's) and the computer step answered, with the
     * account's box not listed yet (its status [boxState]) and the meeting's wait stored from [waitingSince].
     */
    private fun awaitingTheBox(home: OnboardingHome? = null, waitingSince: Long = 0, boxState: String = "building", then: (StandInServices) -> Unit) {
        val data = StandInData(JsonParser.parseString("""{"account": {"has_box": false, "box_state": "$boxState"}}""").asJsonObject)
        val relay = StandInRelay(0, data).begin()
        val services = StandInServices(0, data).begin()
        System.setProperty(ServiceHosts.PROPERTY, StandIns.setting(data, relay.listeningPort, services.listeningPort))
        RelayPrefs(app).apply { welcomed = true; phoneOnly = true; computerOffered = true; meetWaitingSince = waitingSince }
        val receipt = AccountSession.Receipt("GXR7K2M9QP45", System.currentTimeMillis(), home)
        app.account.adopt(AccountSession(data.accessToken, data.refreshToken, Long.MAX_VALUE, data.userId, data.email, receipt))
        try {
            ActivityScenario.launch(MainActivity::class.java).use { then(services) }
        } finally {
            relay.stop()
            services.stop()
            System.clearProperty(ServiceHosts.PROPERTY)
        }
    }

    /** Lets the meeting hear, names the agent, and goes through to the shell once all is set. */
    private fun meetTheAgent(relay: StandInRelay) {
        tap(word(R.string.consent_allow))
        val name = AgentName.choices.first()
        tap(name)
        tap(word(R.string.meet_continue))
        shows(word(R.string.meet_all_set))
        tap(word(R.string.meet_done))
        shows(word(R.string.tab_goals))
        assertTrue(RelayPrefs(app).hasMetAgent && relay.heard.any { it.get("type")?.asString == "meet.start" })
    }

    @Test
    fun theManagedWaitSaysTheBoxsBuildFailed() =
        awaitingTheBox(waitingSince = System.currentTimeMillis() - MeetWhenReady.PATIENCE_MS, boxState = "failed") {
            // Past patience the wait would turn slow; the box status's failed build keeps it getting ready, and says why.
            shows(word(R.string.setup_ready_build_failed))
            shows(word(R.string.setup_ready_getting_ready))
        }
}

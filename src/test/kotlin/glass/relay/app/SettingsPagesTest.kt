/*
 * Robolectric tests that drive each settings page through MainActivity against a PairedApp built
 * from the `run` JSON, starting from the settings sheet that `compose.openSettings()` opens. Each
 * test taps rows by their string resource, then waits with `idleUntil` on the app's own state or
 * on frames the relay heard. Frames go to the app through `paired.relay.tell` and come back in
 * `paired.relay.heard`, which `heard()` filters by type and unwraps to payloads. `tap()` always
 * waits for its label to show before clicking, so a step only runs once the previous page has
 * drawn.
 */
package glass.relay.app

import androidx.activity.ComponentDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import glass.relay.bridge.computers.JoinCommand
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The settings sheet's pages, each job from MainActivity through the app's own link and services. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class SettingsPagesTest {
    /**
     * An empty rule launches no activity itself; each test works against whatever activity its
     * PairedApp brings up.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The tests share one JVM, where the view model factory keeps the first test's application:
     * let each test's activity make its own, as a phone's only application does.
     */

    /** A box whose id makes a join command, so computers can be added. */
    private val run = """{"box": {"id": "box-abcd1234"}, "account": {"code": "246810"}, "redeem": {"serial": "GXR7K2M9QP45"}}"""

    /**
     * Each row of the root must open a page, and back must return to the root before the next row
     * is tried.
     */
    @Test fun everyRowOfTheRootOpensAPage() = PairedApp(run, signedIn = true).use { paired ->
        compose.openSettings()
        // Pairs of a root row's label and a text that only its page shows, proving the right page
        // opened.
        val pages = listOf(
            R.string.yourai_title to R.string.work_jobs,
            R.string.settings_phones to R.string.phones_looking,
            R.string.settings_my_account to R.string.account_sign_out,
            R.string.settings_accounts to R.string.accounts_add_an_account,
            R.string.settings_permissions to R.string.permission_microphone,
            R.string.settings_advanced to R.string.advanced_glasses_software,
        )
        // Each pass taps the row, checks its page's text, then goes back and checks the My account
        // row again, so every pass starts from the root.
        for ((row, shows) in pages) {
            tap(paired, row)
            compose.showsText(paired.app.getString(shows))
            back()
            compose.showsText(paired.app.getString(R.string.settings_my_account))
        }
    }

    /**
     * Signs out, signs back in, then signs out again to check that the sign-in page has reset
     * rather than kept the finished sign-in's state.
     */
    @Test fun signOutAndSignBackIn() = PairedApp(run, signedIn = true).use { paired ->
        compose.openSettings()
        tap(paired, R.string.settings_my_account)
        tap(paired, R.string.account_sign_out)
        idleUntil("signed out") { paired.app.account.session == null }
        // Once signed out, the root's account row reads as sign-in.
        compose.showsText(paired.app.getString(R.string.settings_sign_in))

        tap(paired, R.string.settings_my_account)
        signInAgain(paired)
        // The root showing the run's email proves the new session reached the sheet.
        compose.showsText(paired.data.email)

        // Signed out again, the sign-in page starts at the email, not at the last sign-in's check mark.
        tap(paired, R.string.settings_my_account)
        tap(paired, R.string.account_sign_out)
        idleUntil("signed out again") { paired.app.account.session == null }
        tap(paired, R.string.settings_my_account)
        compose.showsText(paired.app.getString(R.string.signin_send), substring = true)
    }

    @Test fun deleteTheAccount() = PairedApp(run, signedIn = true).use { paired ->
        compose.openSettings()
        tap(paired, R.string.settings_my_account)
        tap(paired, R.string.account_delete)
        compose.showsText(paired.app.getString(R.string.account_delete_title))
        // The confirm button shares the row's label; `onLast` picks the one drawn last, the
        // dialog's, not the page's row.
        compose.onAllNodesWithText(paired.app.getString(R.string.account_delete)).onLast().performClick()

        // Two waits in order: first the services record the deletion, then the phone drops both
        // its session and the pairing it could dial.
        idleUntil("the services deleted the account") { paired.data.deleted }
        idleUntil("the phone let the account and its box go") {
            paired.app.account.session == null && !paired.app.boxes.pairing.canDial
        }
        compose.showsText(paired.app.getString(R.string.signin_send))

        // Setup's sign-in with the same address opens a new account, with no box: setup goes on to the glasses' code,
        // and once it is redeemed the new account claims the box it lists.
        signInAgain(paired)
        tap(paired, R.string.setup_order_have_code)
        // The run's redeem serial `GXR7K2M9QP45`, typed with dashes as it would be read off the
        // glasses.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("GXR7-K2M9-QP45")
        tap(paired, R.string.redeem_confirm)
        tap(paired, R.string.setup_computer_answer_mac)
        tap(paired, R.string.setup_continue)
        // The wait asks the claimant again each five seconds.
        compose.mainClock.advanceTimeBy(5_000)
        idleUntil("the relay hears the new account's claim") { paired.relay.heard.any { it.get("type")?.asString == "pairing.request" } }
    }

    /**
     * Saves a number from the account page and checks that the account holds it in its compact
     * form.
     */
    @Test fun setThePhoneNumberFromTheAccountPage() = PairedApp(run, signedIn = true).use { paired ->
        compose.openSettings()
        tap(paired, R.string.settings_my_account)
        tap(paired, R.string.number_page_title)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("+1 415 555 0123")
        tap(paired, R.string.number_page_save)
        // The typed "+1 415 555 0123" is held as "+14155550123", with its spaces dropped.
        idleUntil("the account holds the number") { paired.services.ownerPhone == "+14155550123" }
        compose.showsText(paired.app.getString(R.string.number_outcome_saved))
    }

    @Test fun listAComputerAndAddAnother() = PairedApp(run, signedIn = true).use { paired ->
        compose.openSettings()
        tap(paired, R.string.settings_accounts)
        compose.showsText(paired.app.getString(R.string.accounts_add_an_account))
        // The list is only sent once the page has asked for it, so the answer lands on a page that
        // is waiting.
        idleUntil("the page asks the box for its computers") { heard(paired, "computer.command").any { it.get("command")?.asString == "list" } }
        paired.relay.tell(
            "computer.list",
            json(
                """{"computers": [{"name": "studio", "reachable": true, "learning":
                    {"state": "learning", "enabled": true, "exclude": {"hosts": ["bank.example.com"]}}}]}""",
            ),
        )
        // The computer named "studio" is listed as "Studio".
        compose.showsText("Studio")

        compose.onAllNodesWithText("Studio").onFirst().performClick()
        compose.showsText(paired.app.getString(R.string.computer_remove))
        // The page lists the computer's learning exclusions, here the one host in `exclude.hosts`.
        tap(paired, R.string.learn_never_look_at)
        compose.showsText("bank.example.com")
        // Two backs: one leaves the exclusions page, the next leaves the computer's page for the
        // accounts page.
        back()
        back()

        tap(paired, R.string.computers_add)
        // The add page shows the join line made from the run's box id; `!!` fails the test if that
        // id makes no command.
        compose.showsText(JoinCommand.of(paired.data.boxId)!!.line)
        tap(paired, R.string.setup_computer_answer_mac)
        // Choosing Mac ends on the message saying the link went to the account's email.
        compose.showsText(paired.app.getString(R.string.setup_computer_link_sent, paired.data.email))
    }

    /**
     * Two computer pages are opened one after the other, and the older page's late answer must not
     * show on the newer one.
     */
    @Test fun aComputerPageShowsOnlyItsOwnConnectors() = PairedApp(run, signedIn = true).use { paired ->
        compose.openSettings()
        tap(paired, R.string.settings_accounts)
        compose.showsText(paired.app.getString(R.string.accounts_add_an_account))
        idleUntil("the page asks the box for its computers") { heard(paired, "computer.command").any { it.get("command")?.asString == "list" } }
        val computers = """[{"name": "studio", "reachable": true}, {"name": "laptop", "reachable": true}]"""
        paired.relay.tell("computer.list", json("""{"computers": $computers}"""))
        compose.showsText("Studio")
        compose.onAllNodesWithText("Studio").onFirst().performClick()
        compose.showsText(paired.app.getString(R.string.computer_remove))
        // Each computer's page asks for that computer by name, so the studio's request is heard
        // before going back.
        idleUntil("the studio page asks for the studio") { heard(paired, "computer.command").any { it.get("computer")?.asString == "studio" } }
        back()
        compose.showsText("Laptop")
        compose.onAllNodesWithText("Laptop").onFirst().performClick()
        compose.showsText(paired.app.getString(R.string.computer_remove))
        idleUntil("the laptop page asks for the laptop") { heard(paired, "computer.command").any { it.get("computer")?.asString == "laptop" } }

        // The studio's answer comes late, then the laptop's, which names no connectors.
        paired.relay.tell(
            "computer.list",
            json("""{"computer": "studio", "computers": $computers, "connectors": {"connectors": [{"connector": "photo-shelf", "scopes": ["files:read"]}]}}"""),
        )
        // The laptop's answer comes after the studio's and names no connectors, so nothing should
        // be listed.
        paired.relay.tell("computer.list", json("""{"computer": "laptop", "computers": $computers}"""))
        // Waiting until the opened computer is the laptop ensures both answers have been handled
        // before the check.
        idleUntil("the laptop's answer lands") { paired.app.yourAI.computers.value.opened?.computer == "laptop" }
        compose.waitForIdle()
        // The studio's "photo-shelf" connector would show as "Photo Shelf"; with no such node, the
        // studio's answer stayed off the laptop's page.
        assertTrue(compose.onAllNodesWithText("Photo Shelf").fetchSemanticsNodes().isEmpty())
    }

    /**
     * One row of each kind: a connected account, an app and a site, each opening its own page,
     * told by the text that page shows.
     */
    @Test fun seeAndOpenConnectedAccounts() = PairedApp(run, signedIn = true).use { paired ->
        paired.relay.tell(
            "connector.list",
            json(
                """{"connected": [{"connector": "github", "title": "GitHub"}],
                    "apps": [{"toolkit": "notion", "title": "Notion", "status": "active"}],
                    "sites": [{"connector": "web.shop", "host": "shop.example.com", "title": "Shop"}]}""",
            ),
        )
        // The directory is told before the sheet opens, and waited on so the accounts page draws
        // with it.
        idleUntil("the directory arrives") { paired.app.yourAI.connectors.value.hasConnected }
        compose.openSettings()
        tap(paired, R.string.settings_accounts)
        compose.showsText(paired.app.getString(R.string.accounts_connected_section))

        compose.onAllNodesWithText("GitHub").onFirst().performClick()
        compose.showsText(paired.app.getString(R.string.accounts_add_another_account))
        back()
        compose.onAllNodesWithText("Notion").onFirst().performClick()
        compose.showsText(paired.app.getString(R.string.accounts_app_disclosure))
        back()
        compose.onAllNodesWithText("Shop").onFirst().performClick()
        compose.showsText(paired.app.getString(R.string.accounts_change_password))
    }

    /**
     * The catalog held two rows and names a total of 3; GitHub is hidden as connected, yet the
     * next page must still start at offset 2, the count of rows held, not at 1, the count shown.
     */
    @Test fun theCatalogsNextPageStartsAfterEveryRowHeld() = PairedApp(run, signedIn = true).use { paired ->
        // GitHub is connected already, so only Slack of the two rows held is still on offer.
        paired.relay.tell(
            "connector.list",
            json(
                """{"connected": [{"connector": "github", "title": "GitHub"}],
                    "catalog": [{"connector": "github", "title": "GitHub"}, {"connector": "slack", "title": "Slack"}],
                    "catalog_total": 3}""",
            ),
        )
        idleUntil("the catalog arrives") { paired.app.yourAI.connectors.value.hasBrowsed }
        paired.app.yourAI.loadMore()
        idleUntil("the next page is asked for from the third row") {
            // Offset 2 is the third row, counting from 0.
            heard(paired, "connector.command").any { it.get("offset")?.asInt == 2 }
        }
    }

    @Test fun pickAPersonality() = PairedApp(run, signedIn = true).use { paired ->
        paired.relay.tell(
            "talk.state",
            json(
                """{"language": "en", "personality": "butler", "personalities": [
                    {"id": "butler", "name": "Butler", "pitch": "Formal"}, {"id": "steady", "name": "Steady", "pitch": "Calm"}]}""",
            ),
        )
        // The sheet is opened only once the box's list has reached the conversation state, so the
        // personality row has its choices.
        idleUntil("the box's personalities arrive") { paired.app.conversation.talk.value.offersPersonalities }
        compose.openSettings()
        tap(paired, R.string.yourai_title)
        compose.showsText("Butler")
        tap(paired, R.string.settings_personality)
        compose.onAllNodesWithText("Steady").onFirst().performClick()

        idleUntil("the box is told") { heard(paired, "talk.set").any { it.get("personality")?.asString == "steady" } }
        // Picking also marks the choice as made in the phone's prefs, not only on the box.
        assertTrue(paired.prefs.personalityChosen)
    }

    /**
     * The work door answers with trust `ask_first` and no jobs, so the trust picker starts on Ask
     * first.
     */
    @Test fun newJobsTrustMovesOnTheBox() = PairedApp("""{"door": {"/v1/work": {"trust": "ask_first", "jobs": []}}}""").use { paired ->
        val chosen = { level: Int -> compose.onAllNodes(hasText(paired.app.getString(level)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.openSettings()
        tap(paired, R.string.yourai_title)
        tap(paired, R.string.work_jobs)
        idleUntil("the board's trust is checked") { chosen(R.string.work_trust_ask_first) }
        tap(paired, R.string.work_trust_dont_ask)
        idleUntil("the box is told") { heard(paired, "work.act").any { it.get("trust")?.asString == "dont_ask" } }
        // The selection moves on the same page; the page being left would lose the node this
        // checks.
        idleUntil("the check mark moves without leaving the page") { chosen(R.string.work_trust_dont_ask) }
        // The settled act is journaled (its callback hears null for "no failure"); the box's next frame carries it out.
        idleUntil("the choice is journaled") {
            // Told on each pass of the wait, so every check gives the box another frame that can
            // carry the journaled event out.
            paired.relay.tell("hello.again", JsonObject())
            heard(paired, "phone.event").any { it.getAsJsonObject("fields")?.get("action")?.asString == "work.trust" }
        }
    }

    /** The way into the settings sheet here: the Relay tab's ⋯, whose Reconnect opens it. */
    /** Taps the last node that reads [text] (the sheet's, over the shell), scrolled to where it scrolls. */
    /** Types the run's address and code into the sign-in page shown, until signed in and its check mark has shown. */
    private fun signInAgain(paired: PairedApp) {
        // The last text field on screen takes the email.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(paired.data.email)
        tap(paired, R.string.signin_send)
        compose.showsText(paired.app.getString(R.string.signin_verify))
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(paired.data.code)
        tap(paired, R.string.signin_verify)
        // Signed in once the account's email matches the run's.
        idleUntil("signed in again") { paired.app.account.email == paired.data.email }
        // The sign-in page shows its check mark a moment before it leaves.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Waits for the label, then taps the last node that reads it, the sheet's one over the
     * shell's.
     */
    private fun tap(paired: PairedApp, text: Int) {
        val words = paired.app.getString(text)
        compose.showsText(words)
        val node = compose.onAllNodesWithText(words).onLast()
        // `performScrollTo` needs a scrolling ancestor, so it is only called when the walk up from
        // the parent finds one.
        if (node.fetchSemanticsNode().parent?.let { hasScrollingParent(it) } == true) node.performScrollTo()
        node.performClick()
    }

    /**
     * Walks up from the given node; the root's null parent ends the walk with false.
     */
    private fun hasScrollingParent(node: SemanticsNode): Boolean =
        SemanticsActions.ScrollBy in node.config || node.parent?.let { hasScrollingParent(it) } == true

    /** Back, as the settings sheet takes it. */
    private fun back() {
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Keeps the frames of one type and returns their payload objects, dropping any frame without
     * one.
     */
    private fun heard(paired: PairedApp, type: String): List<JsonObject> =
        paired.relay.heard.filter { it.get("type")?.asString == type }.mapNotNull { it.getAsJsonObject("payload") }

    /**
     * Parses text that must be a JSON object; any other JSON value makes `asJsonObject` throw.
     */
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
}

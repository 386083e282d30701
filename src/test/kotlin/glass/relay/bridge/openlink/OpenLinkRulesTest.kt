/*
 * Tests OpenLinkRules.step, which turns a request to open a link into either an answer or an Open
 * step. It also tests afterOpen, which builds the reply once a link has opened. The step helper
 * fixes the own schemes, the query schemes and the foreground state, and lets the link, the
 * installed result and the language vary.
 */
package glass.relay.bridge.openlink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenLinkRulesTest {
    private fun step(link: String, installed: Boolean = true, language: String? = "en-US") = OpenLinkRules.step(
        OpenLinkRequest("r1", link),
        ownSchemes = OpenLinkRules.ownSchemes(OpenLinkRules.REGISTERED_SCHEMES, "glass.relay.app"),
        querySchemes = OpenLinkRules.QUERY_SCHEMES,
        appActive = true,
        onboardingShowing = false,
        language = language,
        installed = { installed },
    )

    @Test
    fun aBlockedLinkIsRefusedWithItsSentence() {
        val reply = (step("javascript:alert(1)") as OpenLinkStep.Answer).reply
        assertEquals(OpenLinkHow.Refused, reply.how)
        // The refusal sentence names the blocked scheme, and reason carries the machine code.
        assertEquals("Relay doesn't open javascript links", reply.error)
        assertEquals("blocked_scheme", reply.reason)
        assertEquals("refused", reply.payload().getString("how"))
        assertEquals("r1", reply.payload().getString("request_id"))
    }

    @Test
    fun aMissingAppIsAnsweredByNameAndAnOpenedLinkCarriesNoError() {
        // With language null, the reply still gives an English sentence naming the app.
        val reply = (step("spotify:track:1", installed = false, language = null) as OpenLinkStep.Answer).reply
        assertEquals(OpenLinkHow.NoApp, reply.how)
        assertEquals("Spotify isn't on this phone", reply.error)
        assertEquals(OpenLinkStep.Open("https://example.com/a"), step("https://example.com/a"))
        val opened = OpenLinkRules.afterOpen(OpenLinkRequest("r1", "https://example.com/a"), "https://example.com/a", true, "fr")
        // A successful open leaves error out of the payload entirely.
        assertFalse(opened.payload().has("error"))
    }
}

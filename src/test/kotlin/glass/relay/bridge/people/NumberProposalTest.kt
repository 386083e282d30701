/*
 * Checks that a number proposal decodes only when it has both a request id and a number in
 * international form, and that a reply is made before asking the person only when the account is
 * signed out.
 */
package glass.relay.bridge.people

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumberProposalTest {
    @Test
    fun aProposalNeedsARequestAndANumberThatNamesItsCountry() {
        // Decoding strips the spaces, so "+1 415 555 0123" becomes "+14155550123".
        val proposal = NumberProposal.decode(JSONObject().put("request_id", "r1").put("number", "+1 415 555 0123"))
        assertEquals(NumberProposal("r1", "+14155550123"), proposal)
        // A number with no leading "+" country code decodes to null, and so does a proposal with
        // no request_id.
        assertNull(NumberProposal.decode(JSONObject().put("request_id", "r1").put("number", "4155550123")))
        assertNull(NumberProposal.decode(JSONObject().put("number", "+14155550123")))
    }

    @Test
    fun withoutAnAccountTheProposalIsAnsweredSignedOut() {
        val proposal = NumberProposal("r1", "+14155550123")
        // For a signed-out account, beforeAsking answers at once with outcome "signed_out". For a
        // signed-in account it returns null and leaves the proposal unanswered.
        val reply = NumberProposalReply.beforeAsking(proposal, NumberProposalAccount.SignedOut)!!
        assertEquals("signed_out", reply.payload.getString("outcome"))
        assertNull(NumberProposalReply.beforeAsking(proposal, NumberProposalAccount.SignedIn))
    }
}

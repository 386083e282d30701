/*
 * Exercises the attachment rules: kind resolution by MIME type or file name, pick and size caps,
 * the photo size ladder, upload error mapping, state receipts and chunked upload progress. Most of
 * these are called directly with literal inputs. LinkUpload is instead driven by a lambda that
 * returns the relay's status for each operation.
 */
package glass.relay.bridge.attach

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentRulesTest {
    @Test
    fun aPickIsTakenByItsTypeOrItsNameAndRefusedOtherwise() {
        // With no type given, the .JPG extension decides regardless of its case. A generic
        // octet-stream type also falls back to the name.
        assertEquals("image/jpeg", AttachmentKinds.resolve(null, "IMG_0001.JPG"))
        assertEquals("application/pdf", AttachmentKinds.resolve("application/octet-stream", "plan.pdf"))
        assertEquals(AttachmentRefusal.BadKind, AttachmentKinds.refusal("application/x-msdownload", "setup.exe"))
        assertNull(AttachmentKinds.refusal(null, "clip.mp4"))
    }

    @Test
    fun theCapsStopPicksAndFilesPastTheirLimits() {
        // room gives how many more picks fit: none at MAX_PICKS, and one just below it.
        assertEquals(0, AttachmentCaps.room(AttachmentCaps.MAX_PICKS))
        assertEquals(1, AttachmentCaps.room(AttachmentCaps.MAX_PICKS - 1))
        // MAX_BYTES itself fits, so the cap is inclusive.
        assertTrue(AttachmentCaps.fits(AttachmentCaps.MAX_BYTES))
        assertFalse(AttachmentCaps.fits(AttachmentCaps.MAX_BYTES + 1))
    }

    @Test
    fun aPhotoTakesTheFirstRungThatFitsTheBudget() {
        val tried = mutableListOf<AttachmentBudget.Rung>()
        // The encoder returns an over-budget array for the first two rungs and 10 bytes for the
        // third. firstFitting therefore stops at the third rung, having tried exactly the first
        // three ladder rungs in order.
        val bytes = AttachmentBudget.firstFitting { rung ->
            tried += rung
            ByteArray(if (tried.size < 3) AttachmentBudget.MAX_BYTES + 1 else 10)
        }
        assertEquals(10, bytes?.size)
        assertEquals(AttachmentBudget.LADDER.take(3), tried)
        // When no rung fits, firstFitting returns null.
        assertNull(AttachmentBudget.firstFitting { ByteArray(AttachmentBudget.MAX_BYTES + 1) })
        // scale keeps the aspect ratio while bringing the long side down to the limit: 4000×3000
        // at 1600 gives 1600×1200. 800×600 already fits and is returned unchanged.
        assertEquals(1600 to 1200, AttachmentBudget.scale(4000, 3000, 1600))
        assertEquals(800 to 600, AttachmentBudget.scale(800, 600, 1600))
    }

    @Test
    fun anUploadRefusalNamesWhatWentWrongAndWhetherToRetry() {
        // A NO_SPACE code maps to OutOfSpace, which is not retryable, while a TIMEOUT code maps to
        // SendFailed, which is retryable.
        val full = UploadException(AttachmentRefusal.NO_SPACE, "disk full").refusal
        assertEquals(AttachmentRefusal.OutOfSpace, full)
        assertFalse(full.isRetryable)
        val lost = UploadException(UploadException.TIMEOUT, "no reply").refusal
        assertEquals(AttachmentRefusal.SendFailed, lost)
        assertTrue(lost.isRetryable)
        // Even with a generic code, ENOSPC in the message maps to OutOfSpace.
        assertEquals(AttachmentRefusal.OutOfSpace, UploadException("failed", "ENOSPC on write").refusal)
    }

    @Test
    fun aStateReceiptMovesTheUploadOn() {
        val frame = AttachmentStateFrame.decode(JSONObject().put("id", "att_1").put("state", "seen"))!!
        val sending = AttachmentUpload(AttachmentState.Sending, acked = 1, total = 2)

        assertEquals(AttachmentState.Seen, sending.advance(frame.state).state)
        // An unknown state word makes decode return null rather than throw.
        assertNull(AttachmentStateFrame.decode(JSONObject().put("id", "att_1").put("state", "lost")))
        // toJson and fromJson round-trip the upload, including its acked and total counts.
        assertEquals(sending, AttachmentUpload.fromJson(sending.toJson()))
    }

    @Test
    fun progressReachesTheTotalWhenTheRelayAlreadyHoldsALaterChunk() = runBlocking {
        // Two full chunks plus 10 bytes make three chunks, numbered 0 to 2.
        val size = LinkUpload.CHUNK_BYTES * 2 + 10
        // After the first chunk the relay says it holds the second one too.
        val upload = LinkUpload(UploadFrames.ATTACH) { op, _, _ ->
            JSONObject().put("status", JSONObject().put("receivedChunks", JSONArray(if (op == "attach.chunk") listOf(0, 1) else listOf())))
        }
        var seen = 0L
        upload.send("att_1", ChunkSource.Bytes(ByteArray(size)), JSONObject()) { done, _ -> seen = done }
        // After chunk 0 the relay reports chunks 0 and 1, so chunk 1 is never sent. The last
        // progress value must still equal the whole size, 2 × CHUNK_BYTES + 10.
        assertEquals(size.toLong(), seen)
    }
}

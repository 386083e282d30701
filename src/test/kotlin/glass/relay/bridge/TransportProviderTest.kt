/*
 * Checks that TransportProvider hands out a NoGlassesTransport in this build, reports no mock and
 * refuses to connect. It also checks that storage read through that transport comes back Unknown.
 */
package glass.relay.bridge

import androidx.test.core.app.ApplicationProvider
import glass.relay.bridge.storage.StorageReading
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The older glasses seam as the glasses page reads it: this build has no transport for glasses. */
@RunWith(RobolectricTestRunner::class)
class TransportProviderTest {
    @Test
    fun theBuildRefusesTheMockSoStorageReadsUnknown() = runBlocking {
        val transport = TransportProvider.get(ApplicationProvider.getApplicationContext())

        assertTrue(transport is NoGlassesTransport)
        assertFalse(TransportProvider.isMock())
        assertFalse(transport.connect())
        // The as? cast gives null when the transport is not a DiskProbe, and StorageReading.read
        // is expected to answer Unknown.
        assertEquals(StorageReading.Unknown, StorageReading.read(transport as? DiskProbe))
    }
}

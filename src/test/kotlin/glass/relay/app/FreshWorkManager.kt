package glass.relay.app

import androidx.work.impl.WorkManagerImpl
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test's application is a process of its own, but one JVM runs many: WorkManager keeps a single
 * instance for the process and would stay with the first test's application. Before each test's
 * application starts, this lets the next `WorkManager.getInstance` start one for it, as a fresh process would.
 */
class FreshWorkManager : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}

package glass.relay.app

import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.meet.FirstConversationModel
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test's application is a process of its own, but one JVM runs many, and a few parts keep one instance
 * for the process: WorkManager, the view models' application factory, and the meeting's shared model and
 * launcher, which would stay with the first test's application. Before each test's application starts, this
 * lets them start again for it, as a fresh process would.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) clear(WorkManagerImpl::class.java, name)
        clear(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        clear(FirstConversationModel::class.java, "shared")
        FirstConversationLauncher.close()
    }

    private fun clear(type: Class<*>, field: String) = type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}

/*
 * Subclasses the WearKit process lifecycle manager and adds no behaviour of its own.
 */
package glass.relay.app.glasses

import com.pritezo.wearkit.base.ProcessLifecycleManager

class WearKitGlassesLifecycle1 : ProcessLifecycleManager()

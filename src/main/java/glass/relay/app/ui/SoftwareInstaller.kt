package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import glass.relay.app.glasses.AIGlasses
import glass.relay.bridge.glasses.SoftwareFile
import glass.relay.bridge.glasses.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Installs the image the picker handed us. The image is staged into the app's cache and passed
 * to the glasses' software update, with each progress report applied to [update] through
 * [scope]. The staged file is removed whatever the outcome.
 */
class SoftwareInstaller(
    private val context: Context,
    private val file: SoftwareFile,
    private val glasses: AIGlasses,
    private val scope: CoroutineScope,
    private val update: MutableState<UpdateState>,
) {
    operator fun invoke(): Result<Unit> {
        // Fixed name, so every install writes over the same cache file.
        val image = File(context.cacheDir, "glasses-update.swu")
        return try {
            // Only a WifiImage is accepted; any other kind throws here before the transfer starts,
            // and the finally block still deletes the file.
            image.writeBytes((file as SoftwareFile.WifiImage).bytes)
            // Each report is applied through its own launch in scope, so state writes never run on
            // the transfer's callback thread.
            glasses.updateSoftware(image) { reported ->
                scope.launch { InstallProgressUpdate(reported, update)() }
            }
        } finally {
            // Staged for the transfer only; never left in the cache on any path out.
            image.delete()
        }
    }
}

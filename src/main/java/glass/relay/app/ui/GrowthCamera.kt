package glass.relay.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * Takes one photo with the system camera into the cache's camera folder and hands its uri to
 * [onShot]; a cancelled shot hands nothing. The returned action opens the camera.
 */
@Composable
internal fun rememberCamera(onShot: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The uri the camera is writing to, read when it answers.
    val target = rememberSaveable { mutableStateOf<Uri?>(null) }
    val camera = rememberSystemCamera("picker.camera.journal") { taken ->
        val uri = target.value
        target.value = null
        if (taken && uri != null) onShot(uri)
    }
    return remember(camera, context) {
        {
            val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "journal-${System.currentTimeMillis()}.jpg")
            val uri = sharedUri(context, file)
            target.value = uri
            camera.launch(uri)
        }
    }
}

/*
 * Gives a composable screen one remembered pair of picture actions, save and share. A save checks
 * the storage grant first. When the grant is missing, the file waits in a one-slot holder while
 * the permission launcher runs, and the launcher's callback either writes it or settles it as
 * refused. Writes run on the IO dispatcher, then every result goes through the current onSaved
 * handler, which records one event and reacts as ChatPicture.after chooses. Sharing is simply
 * launched on the same scope.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat

import glass.relay.app.telemetry.Telemetry
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.conversation.ChatPicture
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventOutcome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat picture actions: save (asking for storage write access first where
 * [ChatPicture.needsStorageGrant] says the platform needs it) and share.
 *
 * Every save result is recorded as one [AppEventKind.Action] event and then answered as
 * [ChatPicture.after] decides: a haptic, this app's settings page, or nothing.
 */
@Composable
fun rememberChatPictureActions(): ChatPictureActions {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The at-most-one save waiting on the permission result.
    val pending = remember { arrayOfNulls<ChatPictureFile>(1) }
    // Rebuilt only when the view or context changes, so the haptic and the settings page use the
    // current ones.
    val onSaved = remember(view, context) {
        { result: ChatPicture.Saved ->
            Telemetry.events.record(
                kind = AppEventKind.Action,
                name = "chat.photo.save",
                outcome = AppEventOutcome.of(result.wire),
            )
            when (ChatPicture.after(result)) {
                ChatPicture.After.Haptic -> view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.VIRTUAL_KEY
                    },
                )
                ChatPicture.After.Settings -> openAppSettings(context)
                ChatPicture.After.Nothing -> Unit
            }
        }
    }
    // Read when a save finishes, so the latest view and context answer it.
    val handle = rememberUpdatedState(onSaved)
    val permission = rememberTrackedLauncher(
        screen = "picker.permission.photos",
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val file = pending[0]
        // Cleared before acting, so a result with no waiting save does nothing and each request
        // writes its file at most once.
        pending[0] = null
        if (file != null) {
            // Without the grant the waiting save settles as refused.
            if (granted) writePicture(scope, handle, context, file) else handle.value(ChatPicture.Saved.Refused)
        }
    }
    // Keyed only on context; saves still reach the newest onSaved because they read it through
    // handle when they finish.
    return remember(context) {
        ChatPictureActions(
            save = { file ->
                if (
                    ChatPicture.needsStorageGrant(Build.VERSION.SDK_INT) &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Stored before launching, so the callback finds it when the permission result
                    // arrives.
                    pending[0] = file
                    permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    writePicture(scope, handle, context, file)
                }
            },
            share = { file -> shareFromActions(scope, context, file) },
        )
    }
}

private fun writePicture(
    scope: CoroutineScope,
    settle: State<(ChatPicture.Saved) -> Any>,
    context: Context,
    file: ChatPictureFile,
): Job = scope.launch {
    val saved = withContext(Dispatchers.IO) { ChatPictureStore.save(context, file) }
    // Runs back on the scope's own context after the IO hop, not on the IO thread.
    settle.value(saved)
}

private fun shareFromActions(scope: CoroutineScope, context: Context, picture: ChatPictureFile) {
    scope.launch { ChatPictureStore.share(context, picture) }
}

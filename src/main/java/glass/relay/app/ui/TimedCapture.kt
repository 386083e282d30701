/*
 * Runs a full-screen camera capture for one scan shot and hands the prepared result to onShot.
 * Remembered holders carry the state: access decides whether the live preview, a permission button
 * or the system-camera fallback is drawn, facing holds the lens, countdown holds the running
 * self-timer job and shot holds the taken picture. Each resume of the lifecycle owner reruns the
 * start step, which checks the permission and opens the camera; the shutter then starts a
 * countdown or captures at once. The system-camera path writes to a cache file and decodes it off
 * the main thread before it lands in the same shot holder.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.R
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.fitness.ScanShot
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * One shot of a scan over the whole screen, asking for [label]: the live camera on [lens] with a
 * self-timer of [seconds] (an instant shot for 0), then the shot held up to be used or taken again.
 * Where the phone's camera can't be opened here, the system camera takes the shot. [onSkip], when
 * given, goes on without this shot.
 */
@Composable
internal fun TimedCapture(
    label: String,
    seconds: Int,
    lens: ScanShot.Lens,
    onSkip: (() -> Unit)?,
    onShot: (Prepared) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Created once for this composition and closed when the effect below is disposed.
    val camera = remember { ScanCamera(context) }
    val hasCamera = remember { hasCamera(context) }
    val facing = remember { mutableStateOf(lens) }
    val access = remember { mutableStateOf(ScanShot.Access.Unknown) }
    // The digit shown over the preview; 0 hides it.
    val count = remember { mutableStateOf(0) }
    // A non-null job means a countdown is running: it turns the shutter into a stop button and
    // locks the lens switch.
    val countdown = remember { mutableStateOf<Job?>(null) }
    // The prepared shot, handed to onShot on use, paired with the bitmap held up on screen.
    val shot = remember { mutableStateOf<Pair<Prepared, Bitmap>?>(null) }
    // Once asked and still refused, the permission can only be given in the settings.
    val asked = remember { mutableStateOf(false) }
    // The answer itself is ignored: either way asked turns true and the start step runs again to
    // read the permission afresh.
    val ask = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) { _: Boolean ->
        asked.value = true
        scope.launch { askStart(context, hasCamera, camera, owner, facing, access) }
    }
    // The camera opens when the screen shows and again each time it comes back (from the
    // settings, say), and is let go with the screen.
    DisposableEffect(owner) {
        // Runs the start step on every ON_RESUME, so a permission given in the settings takes
        // effect on return.
        val watch = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { watchStart(context, hasCamera, camera, owner, facing, access) }
        }
        owner.lifecycle.addObserver(watch)
        onDispose {
            owner.lifecycle.removeObserver(watch)
            // Cancelling here keeps a pending countdown from capturing after the camera is closed.
            countdown.value?.cancel()
            camera.close()
        }
    }
    // The system camera writes its shot to a file named here, read when it answers.
    val target = rememberSaveable { mutableStateOf<File?>(null) }
    // taken says whether the system camera produced a shot; the target is cleared before use so a
    // second answer cannot read the same file.
    val system = rememberSystemCamera("picker.camera.fitness_scan") { taken ->
        val file = target.value
        target.value = null
        // Decoding runs on the IO dispatcher; a null result leaves any held shot as it was.
        if (file != null) scope.launch { withContext(Dispatchers.IO) { systemShot(context, file, taken) }?.let { shot.value = it } }
    }
    // Builds a fresh file named scan-<millis>.jpg under cacheDir/camera, creating the folder if
    // needed; rememberSaveable keeps its name across an activity recreation.
    val takeWithSystem = {
        val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "scan-${System.currentTimeMillis()}.jpg")
        target.value = file
        try {
            system.launch(sharedUri(context, file))
        } catch (e: ActivityNotFoundException) {
            // No app can take the picture, so the file is forgotten and nothing changes on screen.
            target.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = RelayType.headline, color = Palette.ink, modifier = Modifier.weight(1f))
            CaptureGlyph(Icons.Outlined.Close, stringResource(R.string.fitness_close), "fitness.camera.close", ControlKind.GO, onClick = onClose)
        }
        val taken = shot.value
        val counting = countdown.value != null
        Box(
            Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Palette.surface),
            contentAlignment = Alignment.Center,
        ) {
            // A held shot takes the place of the preview; with no shot and no camera access the
            // box stays empty.
            if (taken != null) {
                Image(taken.second.asImageBitmap(), stringResource(R.string.fitness_camera_the_photo), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else if (access.value == ScanShot.Access.Allowed) {
                AndroidView({ previewView(it, camera) }, Modifier.fillMaxSize())
                if (count.value > 0) Text(count.value.toString(), style = RelayType.title, color = Palette.ink)
            }
        }
        when {
            // First matching branch wins; Unknown access, or Unavailable on a phone with no
            // camera, draws no main button.
            taken != null -> {
                FitnessPrimary("fitness.camera.use", ControlKind.CONSENT, stringResource(R.string.fitness_camera_use), focus = true) { onShot(taken.first) }
                Action(stringResource(R.string.fitness_camera_retake), "fitness.camera.retake", ControlKind.GO) {
                    // Clearing the shot brings the live preview back when the camera is allowed;
                    // otherwise the retake goes straight to the system camera.
                    shot.value = null
                    if (access.value != ScanShot.Access.Allowed) takeWithSystem()
                }
            }
            access.value == ScanShot.Access.Allowed -> Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The lens switches only while no countdown runs, and only to a lens the phone has.
                val other = !counting && ScanShot.flip(facing.value, camera::has) != facing.value
                CaptureGlyph(Icons.Outlined.Cameraswitch, stringResource(R.string.fitness_camera_switch), "fitness.camera.switch", ControlKind.SET, enabled = ScanShot.sideControlsEnabled(counting) && other) {
                    facing.value = ScanShot.flip(facing.value, camera::has)
                    // Reopens the preview on the new lens; whether the open succeeded is not
                    // checked here.
                    camera.open(owner, facing.value)
                }
                val shutter = when (ScanShot.shutter(seconds, counting)) {
                    ScanShot.Shutter.Stop -> stringResource(R.string.fitness_camera_stop_timer)
                    // With seconds = 3 this reads the take-in words, then 3, then the seconds
                    // word.
                    ScanShot.Shutter.TakeIn -> "${stringResource(R.string.fitness_camera_take_in)} $seconds ${stringResource(R.string.fitness_camera_seconds)}"
                    ScanShot.Shutter.Take -> stringResource(R.string.fitness_log_camera)
                }
                FitnessPrimary("fitness.camera.shoot", ControlKind.CONSENT, shutter, focus = true, onClick = shootAction(scope, count, countdown, seconds, camera, shot))
            }
            access.value == ScanShot.Access.Denied -> FitnessPrimary("fitness.camera.allow", ControlKind.CONSENT,
                stringResource(if (asked.value) R.string.fitness_camera_open_settings else R.string.fitness_camera_allow), focus = true) {
                // The first press asks through the system dialog; once asked, the only way left is
                // the app's details page in the settings.
                if (asked.value) openAppDetails(context) else ask.launch(Manifest.permission.CAMERA)
            }
            access.value == ScanShot.Access.Unavailable && hasCamera ->
                FitnessPrimary("fitness.camera.system", ControlKind.CONSENT, stringResource(R.string.fitness_log_camera), focus = true) { takeWithSystem() }
        }
        // Skip is offered only while no shot is held.
        if (taken == null && onSkip != null) {
            Action(stringResource(R.string.fitness_skip), "fitness.camera.skip", ControlKind.GO, onSkip)
        }
    }
}

/** A round 44 dp glyph button. */
@Composable
private fun CaptureGlyph(glyph: ImageVector, label: String, id: String, kind: ControlKind, enabled: Boolean = true, onClick: () -> Unit) {
    // A 44 dp round tap target around a 22 dp glyph, dimmed when disabled.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .tapClickable(id, kind, role = Role.Button, label = label, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(glyph, label, Modifier.size(22.dp), tint = if (enabled) Palette.ink else Palette.inkDim) }
}

/**
 * Opens the camera for the shot when the permission is given, on the shot's lens or the other one
 * where the phone lacks it, and tells how it went: allowed, denied or unavailable.
 */
internal suspend fun timedCaptureStart(
    context: Context,
    hasCamera: Boolean,
    camera: ScanCamera,
    owner: LifecycleOwner,
    facing: MutableState<ScanShot.Lens>,
    access: MutableState<ScanShot.Access>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    // camera.ready() is consulted only when a camera exists and the permission is granted.
    val ready = hasCamera && granted && camera.ready()
    // A lens the phone lacks is swapped for the other one before opening.
    if (ready && !camera.has(facing.value)) facing.value = ScanShot.flip(facing.value, camera::has)
    // open is tried only when ready, so a missing camera or permission never opens anything; the
    // three flags then settle the access value.
    access.value = ScanShot.access(hasCamera, granted, ready && camera.open(owner, facing.value))
}

/**
 * The shutter: stops a running countdown; else, with a self-timer, counts [seconds] down in
 * [count] and then takes the shot; else takes it at once. The shot lands in [shot].
 */
internal fun timedCaptureShoot(
    scope: CoroutineScope,
    count: MutableState<Int>,
    countdown: MutableState<Job?>,
    seconds: Int,
    camera: ScanCamera,
    shot: MutableState<Pair<Prepared, Bitmap>?>,
) {
    // The shutter's role follows from the timer length and whether a countdown job is running.
    when (ScanShot.shutter(seconds, countdown.value != null)) {
        ScanShot.Shutter.Stop -> {
            countdown.value?.cancel()
            countdown.value = null
            // Resetting count hides the digit left from the stopped countdown.
            count.value = 0
        }
        // The job is stored so the screen shows a stop button; cancelling it during a delay ends
        // the loop before capture, so no shot is taken.
        ScanShot.Shutter.TakeIn -> countdown.value = scope.launch {
            for (n in ScanShot.countdown(seconds)) {
                count.value = n
                delay(1000)
            }
            count.value = 0
            // Both holders are cleared before capturing, so the shutter and lens switch return
            // while the shot is taken.
            countdown.value = null
            camera.capture()?.let { shot.value = it }
        }
        // An instant shot stores no job, so the screen never enters the counting state.
        ScanShot.Shutter.Take -> scope.launch { camera.capture()?.let { shot.value = it } }
    }
}

/** The system camera's shot in [file] made ready to send and to show; null when none was taken. */
private fun systemShot(context: Context, file: File, taken: Boolean): Pair<Prepared, Bitmap>? {
    // prepare runs only when a shot was taken; the cache file is deleted either way afterwards.
    val prepared = if (taken) prepare(context, Uri.fromFile(file), 1600) else null
    file.delete()
    // The bitmap is decoded from the prepared bytes, so the picture shown is the one that will be
    // sent; a failed decode yields null.
    val picture = prepared?.let { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size) } ?: return null
    return prepared to picture
}

/** A view the camera's live preview is drawn on. */
private fun previewView(context: Context, camera: ScanCamera): TextureView {
    val view = TextureView(context)
    val main = ContextCompat.getMainExecutor(context)
    // Each surface request is answered on the main executor, at once if the view's texture exists,
    // else once it becomes available.
    camera.preview.setSurfaceProvider(main) { request ->
        val give = { texture: SurfaceTexture ->
            texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
            val surface = Surface(texture)
            request.provideSurface(surface, main) { surface.release() }
        }
        val ready = view.surfaceTexture
        if (ready != null) {
            give(ready)
        } else {
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = give(texture)
                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                // Returning true lets the TextureView release the texture itself.
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
        }
    }
    return view
}

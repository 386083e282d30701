package glass.relay.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import glass.relay.bridge.fitness.ScanShot

/** Starts the timed capture's camera from the ask path. */
internal suspend fun askStart(
    context: Context,
    hasCamera: Boolean,
    camera: ScanCamera,
    owner: LifecycleOwner,
    facing: MutableState<ScanShot.Lens>,
    access: MutableState<ScanShot.Access>,
) = timedCaptureStart(context, hasCamera, camera, owner, facing, access)

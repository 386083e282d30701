package glass.relay.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import glass.relay.bridge.fitness.ScanShot

/** Starts the timed capture's camera when the lifecycle watch fires. */
internal suspend fun watchStart(
    context: Context,
    hasCamera: Boolean,
    camera: ScanCamera,
    owner: LifecycleOwner,
    facing: MutableState<ScanShot.Lens>,
    access: MutableState<ScanShot.Access>,
) = timedCaptureStart(context, hasCamera, camera, owner, facing, access)

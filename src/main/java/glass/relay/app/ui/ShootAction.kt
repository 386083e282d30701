package glass.relay.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The shoot action handed to the capture controls ([timedCaptureShoot]). */
internal fun shootAction(scope: CoroutineScope, count: MutableState<Int>, countdown: MutableState<Job?>, seconds: Int, camera: ScanCamera, shot: MutableState<Pair<Prepared, Bitmap>?>): () -> Unit =
    { timedCaptureShoot(scope, count, countdown, seconds, camera, shot) }

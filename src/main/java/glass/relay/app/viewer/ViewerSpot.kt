package glass.relay.app.viewer

import androidx.compose.ui.geometry.Offset

import glass.relay.bridge.work.WorkRect

/**
 * A pinned spot: the region on the slide it sits in and the point its thread
 * line points at. Either may be absent.
 */
data class ViewerSpot(val rect: WorkRect?, val point: Offset?)

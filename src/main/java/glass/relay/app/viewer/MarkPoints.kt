package glass.relay.app.viewer

import androidx.compose.ui.geometry.Offset
import glass.relay.bridge.viewer.MarkPoint

/** A point on the stage (dp) as the mark point the note rules take. */
internal fun mark(point: Offset): MarkPoint = MarkPoint(point.x.toDouble(), point.y.toDouble())

internal fun marks(points: List<Offset>): List<MarkPoint> = points.map(::mark)

package glass.relay.app.ui

import glass.relay.bridge.fitness.ScanShot

/** Filter for choosing the next lens: only lenses the camera has. */
internal fun nextLensFilter(camera: ScanCamera): (ScanShot.Lens) -> Boolean = { camera.has(it) }

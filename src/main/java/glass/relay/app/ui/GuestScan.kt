package glass.relay.app.ui

import android.graphics.Bitmap
import glass.relay.bridge.fitness.FitnessScan

/** A scan plus its decoded images. */
class GuestScan(
    val scan: FitnessScan,
    val images: List<Bitmap>,
)

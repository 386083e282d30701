package glass.relay.app.ui

import android.graphics.Bitmap

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.PhotoRoll

import java.io.File

import kotlin.Pair

/** Builds the square picture for a grid cell via [square]. */
internal suspend fun squareCellPicture(
    app: RelayApplication,
    item: PhotoRoll.Item,
    source: File,
    px: Int,
): Pair<Bitmap?, Double?> = square(app, item, source, px)

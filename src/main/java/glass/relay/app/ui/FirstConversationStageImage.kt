/*
 * Draws a landed bitmap sized to fit its enclosing BoxWithConstraints. The callable class asks
 * PhotoFit for a target size from the bitmap's pixel dimensions, the screen density and the box's
 * maximum constraints, then draws the image at that size with rounded corners. StageMedia simply
 * invokes a new instance with its own scope.
 */
package glass.relay.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import glass.relay.bridge.meet.PhotoFit

internal class FirstConversationStageImage(
    private val picture: Bitmap,
    private val label: String
) : @Composable (BoxWithConstraintsScope, Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(scope: BoxWithConstraintsScope, p1: Int) {
            // The bitmap size is in raw pixels while maxWidth and maxHeight are dp values, so
            // density is passed as the scale linking them; the returned width and height are
            // applied as dp.
            val size = PhotoFit.size(
                pixels = PhotoFit.Size(picture.width.toDouble(), picture.height.toDouble()),
                scale = LocalDensity.current.density.toDouble(),
                within = PhotoFit.Size(scope.maxWidth.value.toDouble(), scope.maxHeight.value.toDouble())
            )
            // ContentScale.Fit keeps the aspect ratio if the computed box differs slightly from
            // the bitmap's proportions, and the 20dp clip rounds whatever area the image fills.
            Image(
                picture.asImageBitmap(),
                contentDescription = label,
                modifier = Modifier
                    .size(width = size.width.dp, height = size.height.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Fit
            )
    }
}

/** The landed picture on the stage, fitted into the box it is given. */
@Composable
internal fun BoxWithConstraintsScope.StageMedia(picture: Bitmap, label: String) =
    FirstConversationStageImage(picture, label)(this, 0)

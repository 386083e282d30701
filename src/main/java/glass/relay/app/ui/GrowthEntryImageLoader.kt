/*
 * Turns one entry's image lookup into a suspend function value that calls GrowthPageStore.image
 * with the stored context and id.
 */
package glass.relay.app.ui

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

class GrowthEntryImageLoader(private val context: Context, private val id: String) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = GrowthPageStore.image(context, id)
}

/*
 * Renders one shot row of the footage detail list for a lazy-list slot. The row is active when the
 * shared at state equals the shot's start time. A click stores that start and, if a player is
 * held, seeks there and starts playback.
 */
package glass.relay.app.ui

import android.widget.VideoView

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.day.Footage

public class FootageDetailItem(
    private val items: List<*>,
    private val at: MutableState<Long?>,
    private val player: MutableState<VideoView?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                                // The cast throws if the entry at this index is not a shot.
                                val shot = items[index] as Footage.Shot
                                ShotRow(
                                    shot = shot,
                                    active = at.value == shot.startMS,
                                    onClick = {
                                                                        at.value = shot.startMS
                                                                        player.value?.let { it.seekTo(shot.startMS.toInt());it.start() }
                                                                    }
                                )
                            }
}

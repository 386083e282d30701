/*
 * Draws one row of the audio transcript inside a lazy list, with a fixed-width clock column beside
 * a text column that takes the remaining width. The class holds the shared player, position,
 * playing-flag and duration states. It hands them, together with the row's line, to a
 * ViewerAudioTap built for that row, so every row's tap works on the same player state. The row's
 * accessibility hint follows stage.marking, and the line whose time equals current is drawn in
 * darker ink and semibold.
 */
package glass.relay.app.viewer

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.media.MediaPlayer
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.OutputTranscriptLine
import glass.relay.bridge.viewer.ViewerNotes

/** One transcript line of the audio viewer: its clock time and its text, tappable as a whole. */
internal class ViewerAudioLineItem(
        private val items: List<OutputTranscriptLine>,
        private val current: Double?,
        private val stage: ViewerStage,
        private val context: Context,
        private val voiceOpen: Boolean,
        private val focus: AudioManager,
        private val player: MutableState<MediaPlayer?>,
        private val time: MutableFloatState,
        private val playing: MutableState<Boolean>,
        private val duration: MutableFloatState,
) {
  /**
   * Called by the lazy list for each position; index must lie within items, since items[index]
   * throws otherwise.
   */
  @Composable
  operator fun invoke(
          itemScope: LazyItemScope,
          index: Int,
  ) {
      val line = items[index]
      // Exact Double equality decides the highlight: current 12.0 matches a line at 12.0 but not
      // one at 12.5, and a null current highlights no line.
      val isCurrent = current == line.at
      // The hint is read from stage.marking during composition and becomes the tap's accessibility
      // label, so it switches between the marking and play-from-here wording as the stage changes.
      val playHint =
              stringResource(
                      if (stage.marking) R.string.viewer_marks_line_hint
                      else R.string.viewer_plays_from_here,
              )
      // The whole row is one tap target, reported with id "viewer.audio.line", kind SET and the
      // line's time as its item string.
      Row(
              Modifier.fillMaxWidth()
                      .tapClickable(
                              id = "viewer.audio.line",
                              kind = ControlKind.SET,
                              item = line.at.toString(),
                              onClick =
                                      remember(stage, context, voiceOpen, focus, line) {
                                        // The handler is remembered with stage, context,
                                        // voiceOpen, focus and line as keys, so it is rebuilt only
                                        // when one of these changes. player, time, playing and
                                        // duration are not keys, so the handler keeps the holders
                                        // it was first built with.
                                        ViewerAudioTap(
                                                line,
                                                stage,
                                                player,
                                                time,
                                                playing,
                                                context,
                                                voiceOpen,
                                                focus,
                                                duration,
                                        )
                                      },
                              label = playHint,
                              role = Role.Button,
                      )
                      .padding(vertical = 4.dp),
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.Top,
      ) {
        // The 44dp width keeps every time column the same width, and the 3dp top padding moves it
        // down against the top-aligned text.
        Text(
                ViewerNotes.clock(line.at),
                Modifier.width(44.dp).padding(top = 3.dp),
                color = Palette.inkDim,
                style = RelayType.time,
        )
        // weight(1f) gives the text all width left after the clock and the 12dp gap; the current
        // line uses ink and SemiBold, the others inkMid and Normal.
        Text(
                line.text,
                Modifier.weight(1f),
                color = if (isCurrent) Palette.ink else Palette.inkMid,
                style =
                        RelayType.body.copy(
                                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal
                        ),
        )
      }
  }
}

package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.bridge.goals.LoopScoreName
import glass.relay.bridge.goals.LoopScoreWindow
import glass.relay.bridge.goals.LoopScores
import glass.relay.bridge.goals.parts

/**
 * One score's history: its figure and standing, the trend over a chosen window with its best and
 * streak, and the parts it is made of, each opening its own history through [onOpenScore].
 */
@Composable
fun ScoreHistoryScreen(
    name: LoopScoreName,
    scores: LoopScores?,
    onOpenScore: (LoopScoreName) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // The window picked on this page; a week until another is chosen.
    val window = remember { mutableStateOf(LoopScoreWindow.Week) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(scoreTitle(name), onBack)
        if (scores == null) {
            // Blank under the bar until the scores are read.
            Box(Modifier.fillMaxSize())
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                historyHead(name, scores, scores.score(name))
                historyBody(scores, name, window)
                val parts = scores.parts(name)
                if (parts.isNotEmpty()) item(key = "parts") { HistoryParts(parts, onOpenScore) }
            }
        }
    }
}

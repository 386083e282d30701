package glass.relay.app.viewer

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.voice.DictationMic

/** Saying why a listen was refused. */
@Composable
fun dictationRefusal(sentence: DictationMic.Sentence) = when (sentence) {
    // This when is an expression with no else, so a new Sentence case will not compile until it
    // has a refusal string here.
    DictationMic.Sentence.NotAllowed -> stringResource(R.string.dictation_not_allowed)
    DictationMic.Sentence.Unavailable -> stringResource(R.string.dictation_unavailable)
    DictationMic.Sentence.Busy -> stringResource(R.string.dictation_busy)
}

package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.steer.ControlKind

// The text-entry sheet, optionally with an extra word field. While saving it shows progress,
// then a confirmation; a failed save shows the fault and keeps the form.
@Composable
private fun GrowthTextSheet(title: Int, text: String, withWord: Boolean, onClose: () -> Unit,
                            save: (String, String?, (GrowthResult?) -> Unit) -> Unit) {
    // Seeded from text only once, since remember has no key, so later changes to text never
    // overwrite what the user typed.
    var draft by remember { mutableStateOf(text) }
    var word by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<GrowthResult?>(null) }
    GrowthSheet(title, onClose) {
        // Done is checked before saving, so the confirmation replaces the form for good once a
        // save succeeds.
        if (done) {
            SheetDone(R.string.growth_in_journal, onClose)
        } else if (saving) {
            GrowthWorking(R.string.growth_saving)
        } else {
            GrowthField(draft, { draft = it }, null, 6)
            if (withWord) {
                GrowthField(word, { word = it }, R.string.growth_word_hint)
            }
            // Tapping save clears the old result first, so an earlier fault vanishes while a retry
            // runs.
            growthSentence(result)?.let { GrowthFault(it) }
            // Only a blank draft disables saving; the word may stay empty, and it is sent as null
            // without withWord.
            Pill(stringResource(R.string.growth_save), true, draft.isNotBlank(),
                "growth.text.save", ControlKind.SEND, true, onClick = {
                    saving = true
                    result = null
                    save(draft, word.takeIf { withWord }) { r ->
                        saving = false
                        // A missing result counts as a failed save.
                        if (r != null && r.ok) done = true else result = r ?: GrowthResult("", "", false)
                    }
                })
        }
    }
}

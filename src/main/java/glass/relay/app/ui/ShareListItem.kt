/*
 * Shares a grocery list as plain text through the system share sheet when the action is tapped.
 * The text comes from the list's shareText, with aisle labels taken from the supplied map and the
 * locale read during composition. It is wrapped in an ACTION_SEND chooser and passed to
 * Presenters.share under a fixed tag.
 */
package glass.relay.app.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.telemetry.Presenters
import glass.relay.bridge.fitness.FitnessGroceryList
import glass.relay.bridge.fitness.GroceryAisle
import glass.relay.bridge.steer.ControlKind

/**
 * Hands the whole list as plain text to the system share sheet.
 */
internal class ShareListItem(
    private val current: FitnessGroceryList,
    private val words: Map<GroceryAisle, String>,
    private val mealsWord: String,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Read during composition, because the click lambda runs later; it is also a remember key,
        // so a locale change rebuilds the lambda.
        val locale = locale()
        Action(
            label = stringResource(R.string.fitness_share_list),
            id = "fitness.groceries.share",
            kind = ControlKind.LEAVE,
            onClick = remember(current, words, mealsWord, context, locale) {
                {
                    // getValue throws if an aisle in the list has no entry in words.
                    val text = current.shareText(
                        aisleWord = { aisle -> words.getValue(aisle) },
                        mealsWord = mealsWord,
                        locale = locale,
                    )
                    // Passing null as the chooser title leaves the title to the system.
                    val intent = Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, text),
                        null,
                    )
                    Presenters.share("picker.share.fitness_list", context, intent)
                }
            },
        )
    }
}

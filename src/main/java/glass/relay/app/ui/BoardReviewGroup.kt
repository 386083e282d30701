/*
 * Builds the review entry of a lazy list. It resolves the display locale, loads the localized
 * label words and a two-argument joining template, and formats the review's headline through
 * LoopFormat when there is one. The formatted headline, which is null when the review has none, is
 * then passed with the review to ReviewRow inside a Group.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.LoopFormat
import glass.relay.bridge.goals.LoopNumberLabel
import glass.relay.bridge.goals.LoopReview
import java.util.Locale

@Composable
internal fun LazyItemScope.BoardReviewGroup(
    review: LoopReview,
    onOpenReview: (String) -> Unit,
) {
    val configLocale = LocalConfiguration.current.locales.get(0)
    // Falls back to the JVM default locale when the configuration yields no first locale.
    val locale = configLocale ?: Locale.getDefault()
    val reviewOf = stringResource(R.string.review_of)
    val labels =
        mapOf(
            LoopNumberLabel.Measured to stringResource(R.string.number_measured),
            LoopNumberLabel.Estimated to stringResource(R.string.number_estimated),
            LoopNumberLabel.Guessed to stringResource(R.string.number_guessed),
            LoopNumberLabel.Said to stringResource(R.string.number_said),
        )
    val headline =
        review.headline?.let {
            // The labels map is rebuilt on every composition, but map equality compares contents,
            // so the remembered lambda is kept until a label string changes; a label missing from
            // the map shows a dash.
            val labelFor = remember(labels) { { label: LoopNumberLabel -> labels[label] ?: "—" } }
            // The review_of string is used as a format template: the two parts are substituted
            // into it using the resolved locale.
            val joinFormat =
                remember(locale, reviewOf) {
                    { first: String, second: String -> reviewOf.format(locale, first, second) }
                }
            LoopFormat.headline(
                headline = it,
                locale = locale,
                labelWord = labelFor,
                of = joinFormat,
            )
        }
    Group {
        // ReviewRow's result is invoked immediately, so its content is emitted inside this Group.
        ReviewRow(
            onOpenReview = onOpenReview,
            review = review,
            figure = headline,
            locale = locale,
        )()
    }
}

package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Share of the parent list's height that an empty item fills. */
private const val LIST_SHARE = 0.75F

/**
 * A centred line of text under a small glyph, with no button.
 */
@Composable
fun EmptyState(
    glyph: ImageVector,
    line: Int,
    modifier: Modifier = Modifier,
) = EmptyState(glyph, stringResource(line), modifier)

/**
 * The resource overloads resolve their text and call this version, so all layout lives here.
 */
@Composable
fun EmptyState(
    glyph: ImageVector,
    line: String,
    modifier: Modifier = Modifier,
) {
    // Merging makes a screen reader announce the glyph and the line as one element. With the
    // icon's description null, only the line is spoken.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = glyph,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Palette.inkDim,
        )
        Text(
            text = line,
            style = RelayType.emptyLine,
            color = Palette.inkMid,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The empty state centred on a whole page.
 */
@Composable
fun EmptyPage(glyph: ImageVector, line: Int) = EmptyPage(glyph, stringResource(line))

@Composable
fun EmptyPage(glyph: ImageVector, line: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyState(glyph, line)
    }
}

/**
 * The empty state as a lazy list item. It fills a share of the parent's
 * height and sits vertically centred within it.
 */
@Composable
fun LazyItemScope.EmptyItem(glyph: ImageVector, line: Int) =
    EmptyItem(glyph, stringResource(line))

@Composable
fun LazyItemScope.EmptyItem(glyph: ImageVector, line: String) {
    // The item takes 0.75 of the list's visible height, so in an 800dp list it is 600dp tall.
    // wrapContentHeight then keeps the column at its own height and centres it in that space
    // instead of stretching it.
    EmptyState(
        glyph,
        line,
        Modifier
            .fillParentMaxHeight(LIST_SHARE)
            .wrapContentHeight(Alignment.CenterVertically),
    )
}

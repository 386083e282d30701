/*
 * Lazy-list item that draws the page at index from its PdfDoc through PdfPage, filling the
 * available width; the item scope is not consulted.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ViewerPdfPageItem(private val pdf: PdfDoc) {
  @Composable
  operator fun invoke(
          itemScope: LazyItemScope,
          index: Int,
  ) {
      PdfPage(pdf, index, Modifier.fillMaxWidth())
  }
}

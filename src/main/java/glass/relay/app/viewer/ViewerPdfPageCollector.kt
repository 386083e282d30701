package glass.relay.app.viewer

import glass.relay.bridge.viewer.ViewerPlace
import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes the visible page index into the stage's place as a 1-based page number, capped at the
 * document's page count.
 */
internal class ViewerPdfPageCollector(private val stage: ViewerStage, private val pdf: PdfDoc) :
        FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // Index 0 becomes page 1; with 10 pages, an index of 12 is stored as 10.
    stage.place = stage.place.copy(page = (value + 1).coerceAtMost(pdf.count))
  }
}

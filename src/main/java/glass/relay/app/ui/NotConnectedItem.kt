package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import glass.relay.app.R

// region class NotConnectedItem

internal object NotConnectedItem : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    item: LazyItemScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C225@10626L79:LeadScreens.kt#2ysl00")
    var `$changed` = `$changed`
    if (`$changed` and 0b0110 == 0) {
      `$changed` = `$changed` or if (`$composer`.changed(item)) 0b0100 else 0b0010
    }
    if (`$changed` and 0b00010011 != 0b00010010 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          1994838752,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$1994838752.<anonymous> (LeadScreens.kt:225)",
        )
      }
      EmptyItem(
        item = item,
        icon = Icons.Outlined.ViewColumn,
        message = R.string.ask_not_connected,
        composer = `$composer`,
        `$changed` = `$changed` and 0b1110,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}

// endregion

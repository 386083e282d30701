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

internal object LeadScreensNoLeadsItemSecond : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    item: LazyItemScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C285@13910L74:LeadScreens.kt#2ysl00")
    var `$changed` = `$changed`
    if (`$changed` and 0b0110 == 0) {
      `$changed` = `$changed` or if (`$composer`.changed(item)) 0b0100 else 0b0010
    }
    if (`$changed` and 0b00010011 != 0b00010010 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          1838700163,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$1838700163.<anonymous> (LeadScreens.kt:285)",
        )
      }
      EmptyItem(
        item = item,
        icon = Icons.Outlined.ViewColumn,
        message = R.string.crm_no_leads,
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

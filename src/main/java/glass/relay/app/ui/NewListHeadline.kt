package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object NewListHeadline : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C300@14611L37,300@14694L3,300@14606L92:LeadScreens.kt#2ysl00")
    if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          1602760106,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$1602760106.<anonymous> (LeadScreens.kt:300)",
        )
      }
      Text(
        text = stringResource(R.string.crm_new_list),
        style = RelayType.headline,
        color = Palette.ink,
        composer = `$composer`,
        `$changed` = 0,
        `$changed1` = 0b0110 shl 18,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}

package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal object EarlierButtonText : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    TrackedTextButton: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C564@31873L36,564@31953L3,564@31868L89:LeadScreens.kt#2ysl00")
    if (`$changed` and 0b00010001 != 0b00010000 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          1510319014,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$1510319014.<anonymous> (LeadScreens.kt:564)",
        )
      }
      Text(
        text = stringResource(R.string.crm_earlier),
        style = RelayType.button,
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

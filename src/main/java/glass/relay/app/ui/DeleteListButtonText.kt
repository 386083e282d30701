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

// region class DeleteListButtonText

internal object DeleteListButtonText : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    TrackedTextButton: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C275@13586L40,275@13670L6,275@13581L96:LeadScreens.kt#2ysl00")
    if (`$changed` and 0b00010001 != 0b00010000 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          1959576674,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$1959576674.<anonymous> (LeadScreens.kt:275)",
        )
      }
      Text(
        text = stringResource(R.string.crm_delete_list),
        style = RelayType.button,
        color = Palette.inkMid,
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

// endregion

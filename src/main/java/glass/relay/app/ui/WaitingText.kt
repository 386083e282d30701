package glass.relay.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R

internal object WaitingText : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    item: LazyItemScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C201@9395L36,201@9473L6,201@9390L160:LeadScreens.kt#2ysl00")
    if (`$changed` and 0b00010001 != 0b00010000 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          489074525,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$489074525.<anonymous> (LeadScreens.kt:201)",
        )
      }
      Text(
        text = stringResource(R.string.crm_waiting),
        modifier = Modifier.padding(
          top = 24.dp,
          bottom = 4.dp,
        ),
        style = RelayType.meta,
        color = Palette.inkMid,
        composer = `$composer`,
        `$changed` = 0b00110000,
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

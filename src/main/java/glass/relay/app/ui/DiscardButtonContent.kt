package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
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

// region class DiscardButtonContent

internal object DiscardButtonContent : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    TrackedTextButton: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(
      `$composer`,
      "C530@30250L6,530@30180L110,531@30311L35,532@30372L36,532@30452L6,532@30367L92:LeadScreens.kt#2ysl00",
    )
    if (`$changed` and 0b00010001 != 0b00010000 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          670790298,
          `$changed`,
          -1,
          "glass.relay.app.ui.ComposableSingletons\$LeadScreensKt.lambda\$670790298.<anonymous> (LeadScreens.kt:530)",
        )
      }
      Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Palette.inkMid,
        composer = `$composer`,
        `$changed` = (0b0110 shl 3) or (0b0110 shl 6),
      )
      Spacer(
        modifier = Modifier.width(4.dp),
        composer = `$composer`,
        `$changed` = 0b0110,
      )
      Text(
        text = stringResource(R.string.crm_discard),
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

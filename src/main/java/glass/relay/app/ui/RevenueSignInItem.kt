/*
 * Draws a sign-in row and then a key row for each revenue source kind, in two separate passes over
 * the kind entries. The shared busy state holds a "signin-" tag plus the kind's wire while a
 * sign-in call runs. That tag drives the Working pill and blocks other taps, and the callback
 * clears it. A result that yields an authorize URL clears fault, opens that page and records a
 * Finance auth session; any other result leaves a failing result in fault.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.finance.FinancePortal
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceRevenueKeyDraft
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceWire
import glass.relay.bridge.steer.ControlKind

/** Sign-in and key rows for each revenue source kind. Sign-in opens the browser;
 *  setting [connecting] starts connecting a key. */
internal class RevenueSignInItem(
  private val actions: FinanceActions,
  private val context: Context,
  private val busy: MutableState<String?>,
  private val fault: MutableState<FinanceResult?>,
  private val connecting: MutableState<FinanceRevenueKeyDraft.Kind?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) = Rows {
    FinanceRevenueKeyDraft.Kind.entries.forEachIndexed { i, kind ->
      Divided(i)
      // Only the row whose wire matches the busy tag gets the pill. For example, busy "signin-x"
      // marks just the kind whose wire is "x", and any other busy value shows no pill on these
      // rows.
      val pill = if (busy.value == "signin-${kind.wire}") FinanceStatePill.Working to
        stringResource(R.string.finance_connecting) else null
      // A tap while another sign-in is running is ignored by the guard.
      LineRow(
        icon = Icons.Outlined.Storefront,
        title = stringResource(R.string.finance_sign_in_with, kind.title),
        pill = pill,
        testTag = "finance.revenue.sign_in",
        control = ControlKind.ACCOUNT,
        thread = kind.wire,
        onClick = {
          if (busy.value == null) {
            // Busy is set before the call starts, so the pill appears and the guard stays closed
            // until the callback sets busy back to null.
            busy.value = "signin-${kind.wire}"
            runOnMain(actions, FinanceWire.revenueSignIn(kind)) { result ->
              busy.value = null
              // A null URL means the result gave no page to open, so the row falls through to the
              // fault branch.
              val url = FinancePortal.authorize(result)
              if (url != null) {
                fault.value = null
                openWeb(context, url)
                AuthSessions.shared.started(AuthSessions.Flow.Finance)
              } else {
                // A failed result is stored as it is. A result marked ok but with no URL is copied
                // with ok false and a fixed error, so fault always holds a failure here.
                fault.value =
                  result.takeUnless { it.ok } ?: result.copy(ok = false, error = "\u0000failed")
              }
            }
          }
        },
      )
    }
    // This second pass puts every sign-in row above every key row. These rows skip the busy guard
    // and only set connecting.
    FinanceRevenueKeyDraft.Kind.entries.forEach { kind ->
      HorizontalDivider(color = Palette.line)
      LineRow(
        icon = Icons.Outlined.Storefront,
        title = stringResource(R.string.finance_connect_named, kind.title),
        testTag = "finance.revenue.connect_key",
        control = ControlKind.ACCOUNT,
        thread = kind.wire,
        onClick = { connecting.value = kind },
      )
    }
  }
}

package glass.relay.app

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import glass.relay.app.steer.SteerFront
import glass.relay.app.steer.SteerNote
import glass.relay.app.telemetry.TapWatch
import glass.relay.app.ui.AppUpdateWatch
import glass.relay.app.ui.RelayTheme
import glass.relay.bridge.accounts.OAuthReturn
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.diagnostics.AuthSessions
import glass.relay.bridge.diagnostics.DeepLinks
import glass.relay.bridge.wayin.RelayRoute
import glass.relay.bridge.wayin.WayIn

class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val app = RelayApplication.from(this)
    app.selfUpdates.attach(this)
    // A restored activity has already handled its launch intent.
    if (savedInstanceState == null) {
      route(intent)
    }

    setContent {
    val prefs = remember { RelayPrefs(this) }
    // AppContent receives this state, so a change it makes re-resolves the theme on the next
    // composition.
    val appearanceState = remember { mutableStateOf(prefs.appearance) }
    val isDark = isSystemInDarkTheme()
    val appearance = appearanceState.value.resolved(isDark)
    // Keep the system bar icons readable against the resolved theme.
    SideEffect {
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      controller.isAppearanceLightStatusBars = appearance == Appearance.LIGHT
      controller.isAppearanceLightNavigationBars = appearance == Appearance.LIGHT
    }
    RelayTheme(appearance) { AppContent(prefs, appearanceState) }
    }
  }

  override fun onResume() {
    super.onResume()
    RelayApplication.from(this).selfUpdates.resumed()
    RelayApplication.from(this).phoneLocator.askIfWanted()
    AppUpdateWatch.readIfDue(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Unlike onCreate, there is no restore guard here, because every new intent is unhandled.
    route(intent)
  }

  /**
   * Reports every touch to [TapWatch] and marks a DOWN on [SteerFront]; the event is never intercepted.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    TapWatch.touch(this, ev)
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
      SteerFront.touched()
    }
    return super.dispatchTouchEvent(ev)
  }

  /**
   * Checks the clipboard for one of our links whenever the activity gains focus.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) OpenLinkClipboard.checkOnce(this)
  }

  /**
   * Dispatches an incoming intent: sign-in returns first, then steering, then links and other ways in,
   * and finally the live session.
   */
  private fun route(intent: Intent?) {
    // The open is recorded before any routing, so sign-in returns and steering intents are
    // recorded as well.
    if ((intent?.action == Intent.ACTION_VIEW && intent.dataString != null) ||
        intent?.action == "glass.relay.action.TALK") {
        DeepLinks.opened(intent?.action, intent?.dataString)
    }

    // A sign-in return is consumed here, so its callback URL never reaches the steering or link
    // handling below.
    if (signInReturned(intent)) return

    val app = RelayApplication.from(this)

    val steer = SteerNote.route(intent)
    if (steer != null) {
      app.conversation.steerAsked(steer)
      return
    }

    val url = WayIn.of(intent?.action, intent?.dataString)
    // Only an Open route inside a Link goes to openLink; every other way in, including other link
    // routes, goes to wayIn.
    val open = (url as? WayIn.Link)?.route as? RelayRoute.Open
    // With no steering and no recognised way in, the intent, including a null one, is handed to
    // the live session.
    when {
      open != null -> app.openLink.value = open.token
      url != null -> app.wayIn.value = url
      else -> app.live.open(intent)
    }
  }

  /**
   * Handles a VIEW intent that finishes a connector or Composio sign-in; returns whether it did.
   */
  private fun signInReturned(intent: Intent?): Boolean {
    if (intent?.action != Intent.ACTION_VIEW) return false
    val url = intent.dataString ?: return false
    val app = RelayApplication.from(this)
    return when {
      // The connector check runs first; the Composio check is reached only when finishSignIn
      // returns false.
      app.yourAI.finishSignIn(url) -> {
        AuthSessions.shared.returned(AuthSessions.Flow.Connector); true
      }
      OAuthReturn.isComposioReturn(url) -> {
        AuthSessions.shared.returned(AuthSessions.Flow.Composio)
        app.yourAI.askConnectors(); true
      }
      else -> false
    }
  }
}

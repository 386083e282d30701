package glass.relay.app.ui

import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import glass.relay.app.RelayApplication
import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.WidgetBridge
import glass.relay.bridge.conversation.WidgetPage
import glass.relay.bridge.conversation.WidgetRef
import glass.relay.bridge.conversation.WidgetVersion
import kotlin.math.abs
import org.json.JSONObject

/**
 * A widget block rendered live: the widget page loaded into a locked-down
 * WebView, sized to the height the page reports, with a spinner while it loads
 * and the block's `alt` text when it cannot be shown.
 */
@Composable
fun WidgetBlockView(
    card: Card,
    index: Int,
    widget: WidgetRef,
    onSend: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    val app = context.applicationContext as RelayApplication

    // Bind the shared [LiveCards] once per application.
    remember(app) { LiveCards.attach(app); true }

    val key = WidgetPage.key(widget.name, widget.rev)
    val heightKey = WidgetHeights.key(card, index)
    // With no remembered height the box reserves 120dp, which limits the jump when the first
    // height arrives.
    var height by remember(heightKey) { mutableStateOf(WidgetHeights.last[heightKey] ?: 120.0) }
    // Whether this widget has reported its first height; until then the
    // spinner stays over the hidden canvas.
    var drawn by remember(heightKey) { mutableStateOf(false) }
    // Set when the page could not be opened; the block then falls back to its words.
    var failedOrigin by remember(heightKey) { mutableStateOf(false) }

    val version = WidgetStore.versions[key]
    val linkOpen = app.conversation.state.collectAsState().value.linkOpen

    // Fetch the widget build; runs again when the key or the link state changes.
    LaunchedEffect(key, linkOpen) {
        WidgetStore.load(app, widget.name, widget.rev)
    }

    when {
        // A ready version wins unless this block failed to open. Store failures are checked only
        // when there is no version.
        version != null && !failedOrigin -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height.toFloat().dp)
                    .semantics {
                        contentDescription = widget.alt
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The WebView stays invisible over a centred spinner until it
                // reports its first height, then shows at full opacity.
                //
                // Read without observation, so a write to this card's state does
                // not recompose this block and reload its page.
                val loadedWidget = Snapshot.withoutReadObservation { LiveCards.state(card, index).widget }
                WidgetWeb(
                    version = version,
                    data = widget.dataObject,
                    state = loadedWidget,
                    onAsk = { ask ->
                        when (ask) {
                            is WidgetBridge.Ask.Send -> onSend?.invoke(ask.text)
                            is WidgetBridge.Ask.Save -> {
                                // Merge the widget's saved state into this
                                // instance's current live state.
                                val current = Snapshot.withoutReadObservation {
                                    LiveCards.state(card, index)
                                }
                                // copy() replaces only the saved state, and keeps the other fields
                                // of the live instance.
                                LiveCards.set(current.copy(widget = ask.state), card, index)
                            }
                        }
                    },
                    onHeight = { h ->
                        val next = WidgetPage.drawnHeight(h)
                        // Remember the height so the next open reserves it instead of the 120dp default.
                        WidgetHeights.last[heightKey] = next
                        if (abs(next - height) >= 1.0) height = next
                        drawn = true
                    },
                    onFailure = { failedOrigin = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height.toFloat().dp)
                        // Hidden until the page has reported its height.
                        .alpha(if (drawn) 1f else 0f),
                )

                // Spinner over the not-yet-shown canvas.
                if (!drawn) {
                    Spinner()
                }
            }
        }

        WidgetStore.failures[key] != null || failedOrigin -> {
            // Fallback: the widget's own description (`alt`) as words.
            WidgetWords(alt = widget.alt)
        }

        else -> {
            // Pending: a spinner while the widget build is fetched.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
                contentAlignment = Alignment.Center,
            ) {
                Spinner()
            }
        }
    }
}

/**
 * A small ink spinner (18dp) shown while a widget loads.
 */
@Composable
private fun Spinner() {
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = Palette.inkMid,
        strokeWidth = 2.dp,
    )
}

/** The `alt` words fallback, with a widget icon. */
@Composable
private fun WidgetWords(alt: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = Icons.Outlined.Widgets,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.ink,
        )
        Text(text = alt, style = RelayType.body, color = Palette.ink)
    }
}

/**
 * One widget page rendered in a locked-down WebView.
 */
@Composable
private fun WidgetWeb(
    version: WidgetVersion,
    data: JSONObject?,
    state: String?,
    onAsk: (WidgetBridge.Ask) -> Unit,
    onHeight: (Double) -> Unit,
    onFailure: () -> Unit,
    modifier: Modifier,
) {
    // Per-instance holder of the page's callbacks and state, posting on the main thread.
    val holder = remember { WidgetHolder(Handler(Looper.getMainLooper())) }
    // Reassigned on every recomposition, so the WebView built once in the factory always calls the
    // latest lambdas.
    holder.onAsk = onAsk
    // Record the drawn height on the holder before passing it on.
    holder.onHeight = {
        holder.drawnHeight = WidgetPage.drawnHeight(it)
        onHeight(it)
    }
    holder.onFailure = onFailure

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            object : WebView(ctx) {
                override fun onDraw(canvas: Canvas) {
                    super.onDraw(canvas)
                    // Hand each drawn frame to the holder on the main thread.
                    holder.main.post { holder.grewPastFrame(this) }
                }
            }.apply {
                // A null profile means no storage: DOM storage is refused below.
                holder.profile = WidgetStorage.lend(this)
                settings.apply {
                    javaScriptEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                    @Suppress("DEPRECATION")
                    allowFileAccessFromFileURLs = false
                    @Suppress("DEPRECATION")
                    allowUniversalAccessFromFileURLs = false
                    setSupportMultipleWindows(false)
                    javaScriptCanOpenWindowsAutomatically = false
                    // Every load fetches the page afresh rather than from the WebView cache.
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    setGeolocationEnabled(false)
                    mediaPlaybackRequiresUserGesture = true
                    // DOM storage only with a lent storage profile.
                    domStorageEnabled = holder.profile != null
                    databaseEnabled = false
                    @Suppress("DEPRECATION")
                    saveFormData = false
                }
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                // Transparent surface: the widget draws no background of its own.
                setBackgroundColor(Color.TRANSPARENT)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                webViewClient = WidgetFence(holder)
                // Watch taps without consuming them; the page keeps every touch.
                val taps = object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        // Uptime is monotonic, so tap times are unaffected by wall-clock changes.
                        holder.bridge.tap(SystemClock.uptimeMillis())
                        return false
                    }
                }
                val tapFence = GestureDetector(ctx, taps)
                setOnTouchListener { v, event ->
                    tapFence.onTouchEvent(event)
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        // A tap may change the widget's size a little later, so
                        // re-measure a few times after it.
                        holder.measureSoon(v as WebView, listOf(50L, 350L, 800L))
                    }
                    // Not consumed: the WebView handles the touch itself.
                    false
                }
            }
        },
        // Tear the page down, then give back this instance's storage profile last.
        onRelease = { webView ->
            // Stop every pending callback first.
            holder.gone = true
            holder.main.removeCallbacksAndMessages(null)
            webView.stopLoading()
            holder.listening?.let { runCatching { WebViewCompat.removeWebMessageListener(webView, "relayWidgetBridge") } }
            webView.destroy()
            holder.profile?.let(WidgetStorage::giveBack)
            holder.profile = null
        },
        update = { webView ->
            val rawData = WidgetPage.json(data)
            val sourceKey = "${version.key}|$rawData"
            // Reload only when the version or the data changes, never on
            // recomposition alone.
            if (holder.source != sourceKey) {
                val url = WidgetPage.url(version.name, version.rev)
                val origin = WidgetPage.origin(version.name, version.rev)
                // A widget with no valid URL or origin is never loaded, and the block goes
                // straight to its fallback.
                if (url != null && origin != null) {
                    // The listener has to be in place before loadUrl, because the bridge object is
                    // only injected into pages loaded after it is added. It is re-added only when
                    // the origin changes, and a failed add sends the block to its alt words.
                    if (holder.listening != origin && !openDoor(webView, holder, origin)) {
                        holder.onFailure()
                    } else {
                        // These fields are written only after the bridge is open, so a failed
                        // attempt leaves the old source key and the next update tries again.
                        holder.source = sourceKey
                        holder.version = version
                        holder.data = data ?: JSONObject()
                        // State is handed over only at load time; later saves do not reach an open
                        // page unless it reloads.
                        holder.state = state
                        holder.origin = origin
                        webView.loadUrl(url)
                    }
                } else {
                    holder.onFailure()
                }
            }
        },
    )
}

/**
 * Opens the widget bridge to [origin] only: drops any earlier listener, then
 * adds one for this origin. Returns false when the WebView can't do this.
 */
private fun openDoor(view: WebView, holder: WidgetHolder, origin: String): Boolean {
    // Without this feature there is no bridge at all, so the caller falls back to the alt words.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
    if (holder.listening != null) {
        // Removal errors are ignored, and the holder forgets the old origin either way.
        runCatching { WebViewCompat.removeWebMessageListener(view, "relayWidgetBridge") }
        holder.listening = null
    }
    return runCatching {
        WebViewCompat.addWebMessageListener(view, "relayWidgetBridge", setOf(origin), WidgetDoor(holder))
        // Only recorded once the add has succeeded, so a failed add leaves listening null.
        holder.listening = origin
    }.isSuccess
}

package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import glass.relay.bridge.live.LiveScreenCard

import kotlin.jvm.internal.Lambda

// Item content for the live screen items of Lines.
internal class LinesItemsContent(private val items: List<Any?>, private val screens: LiveScreensShown) :
    Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // When the caller has left the scope bits (6) clear, scope is compared here and recorded
        // as 4 if it changed or 2 if it did not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146 and the composer allows
        // skipping; otherwise the item is redrawn.
        if (((dirty and 147) != 146) or !composer.skipping) {
            if (isTraceInProgress()) { traceEventStart(  -632812321,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)") }
            // A null item reaches LiveScreenItem as a null card; any item that is not a
            // LiveScreenCard throws ClassCastException here.
            val card = items.get(index) as LiveScreenCard?
            composer.startReplaceGroup(1345370415)
            sourceInformation(composer, "C*581@32953L29:ConversationScreen.kt#2ysl00")
            LiveScreenItem(card, screens, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) { traceEventEnd() }
        } else {
            composer.skipToGroupEnd()
        }
    }

}

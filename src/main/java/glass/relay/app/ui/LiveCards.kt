/*
 * Keeps per-block live state for cards in Compose-observable memory, loaded from shared
 * preferences by attach and written back after a delay. Before attach, memory holds a fresh
 * LiveMemory and saves write nothing because prefs is null.
 */
package glass.relay.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.LiveBlockState
import glass.relay.bridge.conversation.LiveMemory

/**
 * The state of the live cards' blocks, kept in memory and persisted to shared preferences.
 */
object LiveCards {

    private const val FILE = "relay.cards"

    private const val KEY = FILE + ".live"

    private var prefs: SharedPreferences? = null
    private val main = Handler(Looper.getMainLooper())

    var memory by mutableStateOf(LiveMemory()); private set

    fun attach(context: Context) {
        // Only the first call loads; later calls keep the current memory.
        if (prefs != null) return
        val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs = preferences
        memory = LiveMemory.decode(preferences.getString(KEY, null))
    }

    /**
     * The key includes the card revision, so each revision keeps its own block states.
     */
    fun state(card: Card, block: Int): LiveBlockState =
        memory.get(LiveMemory.key(card.id, card.rev, block))

    /** Saving is debounced: only the last change within 600 ms gets written. */
    fun set(state: LiveBlockState, card: Card, block: Int) {
        memory = memory.with(LiveMemory.key(card.id, card.rev, block), state)
        // Removing the pending save restarts the timer on every change.
        main.removeCallbacks(save)
        main.postDelayed(save, 600)
    }

    /**
     * Encodes memory when it runs, not when posted.
     */
    private val save = Runnable { prefs?.edit()?.putString(KEY, memory.encoded())?.apply() }
}

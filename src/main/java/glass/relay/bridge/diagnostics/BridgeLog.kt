package glass.relay.bridge.diagnostics

import android.util.Log

/**
 * Console logger for the bridge engine.
 *
 * The destination is a swappable [Sink], so a JVM unit test can capture lines without
 * android.util.Log, while production defaults to logcat. A throwing sink never
 * propagates to the caller.
 */
object BridgeLog {
    /** Where a log line lands. Swappable so tests run without android.util.Log. */
    fun interface Sink {
        fun log(level: Level, tag: String, message: String, error: Throwable?)
    }

    enum class Level { Debug, Info, Warn, Error, State }

    private val androidSink = Sink { level, tag, message, error ->
        when (level) {
            Level.Debug -> if (error != null) Log.d(tag, message, error) else Log.d(tag, message)
            // State lines share info priority with Info.
            Level.Info, Level.State -> if (error != null) Log.i(tag, message, error) else Log.i(tag, message)
            Level.Warn -> if (error != null) Log.w(tag, message, error) else Log.w(tag, message)
            Level.Error -> if (error != null) Log.e(tag, message, error) else Log.e(tag, message)
        }
    }

    /**
     * Volatile, so a sink swapped on one thread is seen by every logging thread.
     */
    @Volatile
    var sink: Sink = androidSink

    fun d(tag: String, message: String, error: Throwable? = null): Int {
        say(Level.Debug, tag, message, error)
        // Always returns 0, even when the sink throws.
        return 0
    }

    fun i(tag: String, message: String, error: Throwable? = null): Int {
        say(Level.Info, tag, message, error)
        return 0
    }

    fun w(tag: String, message: String, error: Throwable? = null): Int {
        say(Level.Warn, tag, message, error)
        return 0
    }

    fun e(tag: String, message: String, error: Throwable? = null): Int {
        say(Level.Error, tag, message, error)
        return 0
    }

    /** Logs a diagnostic state line at info priority. */
    fun state(tag: String, message: String): Int {
        say(Level.State, tag, message, null)
        return 0
    }

    /** A throwing sink must never crash the engine that called it. */
    private fun say(level: Level, tag: String, message: String, error: Throwable?) {
        // Any Throwable from the sink is dropped along with that line, so a failing sink loses
        // output silently.
        runCatching { sink.log(level, tag, message, error) }
    }

    /** Restore the android.util.Log default. */
    fun reset() {
        // Tests that swap the sink should call this afterwards, because the object keeps its sink
        // across tests.
        sink = androidSink
    }
}

package glass.relay.app.glasses

import com.polidea.rxandroidble3.exceptions.BleException
import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.io.IOException

/**
 * What to make of an error nothing was listening for.
 *
 * Errors that reach the global Rx handler are classified here, logged, and only passed on as a
 * crash when they point at a bug.
 */
object RxErrors {

    enum class Verdict {
        /** Noise from the glasses link: a BLE failure, directly or as the cause. */
        GlassesLink,

        /** An I/O failure or an interrupt. */
        Expected,

        /** A null, argument or state failure: passed on as a crash. */
        Bug,

        /** Nothing we know. Dropped and logged. */
        Unknown
    }

    /**
     * Checks run in order. An unwrapped null, argument or state failure is a Bug even with a BLE
     * failure beneath it, because the cause check comes last.
     */
    fun classify(error: Throwable): Verdict {
        val cause = unwrap(error)
        if (cause is BleException) {
            return Verdict.GlassesLink
        }
        if (cause is IOException || cause is InterruptedException) {
            return Verdict.Expected
        }
        if (cause is NullPointerException || cause is IllegalArgumentException || cause is IllegalStateException) {
            return Verdict.Bug
        }
        // Only one level below the unwrapped error is checked. A BLE failure two levels down gives
        // Unknown.
        if (cause.cause is BleException) {
            return Verdict.GlassesLink
        }
        return Verdict.Unknown
    }

    /** The reactive exception wrapper around the one worth naming. */
    fun unwrap(error: Throwable): Throwable {
        // Removes a single wrapper, and only when it has a cause. A wrapper with no cause is
        // classified as itself.
        if ((error is UndeliverableException || error is OnErrorNotImplementedException) && error.cause != null) {
            return error.cause!!
        }
        return error
    }

    /** Logs what was decided for the error, and passes bugs on to [crash]. */
    fun handle(error: Throwable, log: (String) -> Unit, crash: (Throwable) -> Unit) {
        val class_ = unwrap(error)::class.java.simpleName
        when (classify(error)) {
            Verdict.GlassesLink -> log(
                "RelayGlassesSdk: the glasses link moved after its stream had ended, cause=$class_; not a crash"
            )
            Verdict.Expected -> log(
                "RelayGlassesSdk: a stream ended after its listener left, cause=$class_; not a crash"
            )
            Verdict.Bug -> {
                log("RelayGlassesSdk: an Rx stream failed with nobody listening, cause=$class_")
                // The original error is passed on, wrapper and all, not the unwrapped cause.
                crash(error)
            }
            Verdict.Unknown -> log(
                "RelayGlassesSdk: an Rx stream failed with nobody listening, cause=$class_; not a crash"
            )
        }
    }

    fun install(log: (String) -> Unit, crash: (Throwable) -> Unit) {
        // Replaces whatever global Rx error handler was set before.
        RxJavaPlugins.setErrorHandler(Consumer { handle(it, log, crash) })
    }
}

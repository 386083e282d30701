package glass.relay.app.telemetry

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.PermissionNames

/**
 * Registers an activity-result launcher that reports what it opens as a
 * screen, and files the answer when the launch was a permission request.
 *
 * `closed()` fires BEFORE the caller's handler, so anything the handler
 * navigates to is counted after the picker has left.
 */
@Composable
fun <I, O> rememberTrackedLauncher(
    screen: String,
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): TrackedLauncher<I> {
    // The registered callback always calls the latest onResult without re-registering the
    // launcher.
    val handler = rememberUpdatedState(onResult)
    // Permission names of the pending request: set on launch, read on result.
    val requested = remember { arrayOfNulls<String>(1) }

    val registered = rememberLauncherForActivityResult(
        contract,
        remember(requested, handler) {
            { result: O ->
                Presenters.closed()
                // Only a launch recognised as a permission request sets requested[0]. A Map result
                // gives one answer per Boolean entry, and a Collection result gives a single
                // answer: true when it is non-empty.
                requested[0]?.let { names ->
                    val answer = when (result) {
                        is Boolean -> listOf(result)
                        is Map<*, *> -> result.values.filterIsInstance<Boolean>()
                        is Collection<*> -> listOf(result.isNotEmpty())
                        else -> emptyList()
                    }
                    // An unrecognised result type gives no answers, and nothing is recorded.
                    if (answer.isNotEmpty()) {
                        Telemetry.events.record(
                            kind = AppEventKind.Permission,
                            name = names,
                            fields = mapOf("answer" to AppEventValue.Id(PermissionNames.answer(answer))),
                        )
                    }
                }
                handler.value(result)
            }
        },
    )

    return remember(registered) {
        TrackedLauncher(registered) { input ->
            val asked: List<String>? = when (input) {
                is String -> listOf(input)
                is Array<*> -> input.filterIsInstance<String>()
                is Collection<*> -> input.filterIsInstance<String>()
                else -> null
            }?.takeIf { it.isNotEmpty() && it.all { name -> name.contains("permission.") } }
            // The input counts as a permission request only when it holds at least one string and
            // every string contains "permission.". The value returned here is the screen name
            // reported for the launch.
            if (asked != null) {
                val names = PermissionNames.of(asked)
                requested[0] = names
                "picker.permission.$names"
            } else {
                // Cleared so that the result of a plain launch is not filed under an earlier
                // request's names.
                requested[0] = null
                screen
            }
        }
    }
}

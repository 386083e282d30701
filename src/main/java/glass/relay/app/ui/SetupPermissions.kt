package glass.relay.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import glass.relay.app.RelayPrefs
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionAnswer
import glass.relay.bridge.onboarding.PermissionAnswers
import glass.relay.bridge.onboarding.PermissionLedger
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus

/**
 * Reads the live status of app permissions and records each ask and answer,
 * both to [RelayPrefs] and to the [AppJournal].
 *
 * "Permanently denied" is not a stored flag on Android; it is read from the
 * shape of a refusal (see [PermissionStatus]).
 */
object SetupPermissions {

    /**
     * Read on every use, because the manifest entries behind one permission depend on the SDK
     * level.
     */
    val sdk: Int get() = Build.VERSION.SDK_INT

    /** Every ASK already recorded, for once-per-install discipline. */
    fun ledger(prefs: RelayPrefs): PermissionLedger = PermissionLedger.of(prefs.permissionsAsked)

    private fun granted(context: Context, manifest: String): Boolean =
        ContextCompat.checkSelfPermission(context, manifest) == PackageManager.PERMISSION_GRANTED

    fun answers(prefs: RelayPrefs): PermissionAnswers = PermissionAnswers.of(prefs.permissionAnswers)

    /** Unwraps [context] down to its hosting activity, or null if there is none. */
    private fun activity(context: Context): Activity? {
        // An Activity is itself a ContextWrapper, so the check sits inside the loop. A context
        // that is not a wrapper ends the walk with null.
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** True when the platform would show a rationale for any of the
     *  permission's manifest entries, i.e. it has been refused before.
     *  Only answerable when an activity can be reached from [context]. */
    private fun refusedOnce(context: Context, permission: AppPermission): Boolean {
        // With no reachable activity the platform cannot be asked, so this reports false and the
        // permission never reads as permanently denied.
        val act = activity(context) ?: return false
        // A rationale for any single entry counts as an earlier refusal of the whole permission.
        return permission.manifest(sdk).any { ActivityCompat.shouldShowRequestPermissionRationale(act, it) }
    }

    /** Live status of one permission: whether every manifest entry is
     *  granted, combined with the recorded answer and whether the platform
     *  reports an earlier refusal (see [PermissionStatus]). */
    fun status(context: Context, prefs: RelayPrefs, permission: AppPermission): PermissionStatus =
        PermissionStatus.read(
            granted = permission.manifest(sdk).all { granted(context, it) },
            answer = answers(prefs).get(permission),
            refusedOnce = refusedOnce(context, permission),
        )

    /** The status of every permission in [permissions], in the given order. */
    fun statuses(
        context: Context,
        prefs: RelayPrefs,
        permissions: List<AppPermission>,
    ): Map<AppPermission, PermissionStatus> =
        permissions.associateWith {
            status(context, prefs, it)
        }

    /** Records that [permissions] are about to be requested: claims each one's
     *  ledger slot and journals one ASK per permission, adds the ledger and
     *  the requested manifest entries to the asked set in prefs, then tees
     *  the request up via [launching]. */
    fun noteAsked(
        context: Context,
        prefs: RelayPrefs,
        moment: PermissionMoment,
        permissions: List<AppPermission>,
        flight: Flight,
    ) {
        // The ledger is threaded through the loop so each recording builds on the one before it.
        var ledger = ledger(prefs)
        for (permission in permissions) {
            ledger = ledger.recording(permission)
            journal(moment.asked(permission))
        }
        // The result is unioned with what is already stored, so entries from earlier asks are
        // kept.
        prefs.permissionsAsked =
            prefs.permissionsAsked + ledger.stored + moment.manifest(permissions, sdk)
        launching(context, prefs, permissions, flight)
    }

    /** Tees a request up: starts the [flight]'s stopwatch, snapshots which
     *  permissions were already refused before, and moves each permission's
     *  stored answer to [PermissionAnswer.Asking]. */
    fun launching(
        context: Context,
        prefs: RelayPrefs,
        permissions: List<AppPermission>,
        flight: Flight,
    ) {
        flight.atMs = SystemClock.elapsedRealtime()
        // This is snapshotted before the request is shown, so [noteAnswered] can tell a first
        // refusal from a repeat one.
        flight.refusedBefore =
            permissions.filterTo(mutableSetOf()) { refusedOnce(context, it) }
        prefs.permissionAnswers =
            answers(prefs).with(permissions, PermissionAnswer.Asking).stored
    }

    /** Records how a request came back. Live status is re-read per
     *  permission; the latency is measured from [launching] over the whole
     *  batch, or is [Long.MAX_VALUE] when no stopwatch was started. A
     *  dismissal is stored but not journaled. Closes the [flight]. */
    fun noteAnswered(
        context: Context,
        prefs: RelayPrefs,
        moment: PermissionMoment,
        permissions: List<AppPermission>,
        flight: Flight,
    ) {
        // An atMs of 0 marks "no stopwatch", and Long.MAX_VALUE stands in for an unknown latency.
        val elapsedMs =
            if (flight.atMs == 0L) Long.MAX_VALUE
            else SystemClock.elapsedRealtime() - flight.atMs
        // Answers build up locally and are written to prefs once, after the loop.
        var answers = answers(prefs)
        with(moment) {
            for (permission in permissions) {
                // A permission counts as granted only when every one of its manifest entries is
                // granted.
                val comes = permission.manifest(sdk).all { granted(context, it) }
                val answer = PermissionAnswer.of(
                    granted = comes,
                    refusedBefore = permission in flight.refusedBefore,
                    refusedAfter = refusedOnce(context, permission),
                    answeredInMs = elapsedMs,
                )
                answers = answers.with(listOf(permission), answer)
                // A dismissal still updates the stored answer, but it leaves no journal entry.
                if (answer != PermissionAnswer.Dismissed) journal(answered(permission, comes))
            }
        }
        prefs.permissionAnswers = answers.stored
        // Resetting atMs means a later answer without a new [launching] gets Long.MAX_VALUE
        // latency.
        flight.atMs = 0L
    }

    /**
     * Booleans become flags, any Number becomes a Double (Int 3 becomes 3.0), and everything else
     * is stored as its string form.
     */
    private fun journal(fields: Map<String, Any>) {
        AppJournal.shared.record(
            AppAct(
                kind = AppAct.Kind.PERMISSION,
                atMs = System.currentTimeMillis(),
                fields = fields.mapValues { (_, value) ->
                    when (value) {
                        is Boolean -> AppAct.Value.Flag(value)
                        is Number -> AppAct.Value.Number(value.toDouble())
                        else -> AppAct.Value.Id(value.toString())
                    }
                },
            ),
        )
    }

    /** The in-flight state of one permission request: when it was teed up
     *  ([atMs], 0 when not running) and which permissions had already been
     *  refused at that moment. */
    class Flight {
        internal var atMs: Long = 0L
        internal var refusedBefore: Set<AppPermission> = emptySet()
    }
}

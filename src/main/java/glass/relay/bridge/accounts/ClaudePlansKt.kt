@file:JvmName("ClaudePlansKt")

package glass.relay.bridge.accounts

import java.time.ZoneId
import java.util.Locale

// MARK: - The plan roster

/** The plan sub-surface shows only when this row carries plans; an empty roster suppresses it. */
val CodingAccountRow.showsPlans: Boolean get() = plans.isNotEmpty()

/** A single plan can be removed only while the row has at least two. */
val CodingAccountRow.canRemovePlan: Boolean get() = plans.size >= 2

/**
 * Adding another plan is offered only for an available, connected claude-code row that already
 * has at least one plan.
 */
val CodingAccountRow.canAddPlan: Boolean
    get() = available && vendor == "claude-code" &&
        phase == CodingAccountRow.Phase.Connected && plans.isNotEmpty()

/** Build the per-plan lines from the injected clock/zone/locale so the status formats deterministically. */
fun CodingAccountRow.planLines(
    nowMs: Long,
    zone: ZoneId,
    locale: Locale,
): List<ClaudePlanLine> =
    plans.mapIndexed { index, plan ->
        ClaudePlanLine(
            plan = plan,
            name = ClaudePlans.name(index + 1),
            status = ClaudePlans.status(plan, nowMs, zone, locale),
            canRemove = canRemovePlan,
        )
    }

/**
 * The disconnect confirmation message: the all-plans wording when the row carries 2+ plans,
 * the single-account wording otherwise.
 */
val CodingAccountRow.disconnectMessage: Said
    get() =
        if (plans.size >= 2) {
            // The count is always at least 2 here. This is the same threshold as canRemovePlan.
            ClaudePlans.disconnectAllMessage(plans.size)
        } else {
            // This covers both zero and one plan, so a row without plans also gets the
            // single-account wording.
            Said.Key("accounts_stops_using")
        }

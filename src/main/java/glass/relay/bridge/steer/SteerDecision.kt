package glass.relay.bridge.steer

/**
 * The steering policy, pure. The glass-side refusal order lives here, so the
 * order itself is testable without a phone or an Activity.
 *
 * Nothing in this object reads global state. Time and scene are passed in.
 */
object SteerDecision {

    /** Sheets that count as the account being in the way. */
    val ACCOUNT_SHEETS = setOf("sheet.sign-in", "sheet.redeem", "dialog.link_ask.redeem")

    /** Screen names that route under another name. */
    val ROUTE_ALIASES = mapOf("work.job" to "session")

    /**
     * The route the top sheet interrupts, for the BUSY error field: the given
     * sheet if there is one; otherwise the topmost account sheet in the stack.
     * Null when the stack holds no account sheet.
     */
    fun interrupt(sheet: String?, stack: List<String>): String? =
        when {
            // The stack's last element counts as topmost. A given sheet is returned as is, even
            // when it is not an account sheet.
            sheet == null -> stack.lastOrNull { it in ACCOUNT_SHEETS }
            else -> sheet
        }

    /** steer.screen — what state the glass reports. */
    fun screen(ask: SteerAsk.Screen, scene: SteerScene): ScreenDecision =
        when {
            !speaks(ask.v) -> ScreenDecision.Refuse(SteerError.VERSION)
            scene.stopped -> ScreenDecision.Refuse(SteerError.STOPPED)
            scene.locked -> ScreenDecision.Read(SteerState.LOCKED)
            !scene.front -> ScreenDecision.Read(SteerState.BACKGROUND)
            scene.setup -> ScreenDecision.Read(SteerState.SETUP)
            else -> ScreenDecision.Read(SteerState.FRONT)
        }

    sealed class Routed {
        data class Not(val error: SteerError) : Routed()
        data class To(val place: SteerPlace) : Routed()
    }

    /**
     * Route validation shared by steer.go and steer.point's to-param: a name
     * the table doesn't know is unknown_screen, an entry that can't be
     * navigated to is cannot_go, and the route must resolve to a concrete
     * placement.
     */
    fun route(asked: SteerRoute): Routed {
        // Aliases apply before lookup, so the place table and the resolver both see the target
        // name: "work.job" is looked up as "session".
        val named = ROUTE_ALIASES[asked.screen]?.let { asked.copy(screen = it) } ?: asked
        val place = AppPlaces.of(named.screen)
            ?: return Routed.Not(SteerError.UNKNOWN_SCREEN)
        if (!place.go) return Routed.Not(SteerError.CANNOT_GO)
        val resolved = SteerRoutes.resolve(named)
            ?: return Routed.Not(SteerError.CANNOT_GO)
        return Routed.To(resolved)
    }

    /** steer.go — the preconditions, in order. */
    fun go(ask: SteerAsk.Go, scene: SteerScene, rate: SteerRate): ActDecision {
        if (!speaks(ask.v)) return ActDecision.Refuse(SteerError.VERSION)
        if (scene.stopped) return ActDecision.Refuse(SteerError.STOPPED)
        val to = when (val routed = route(ask.to)) {
            is Routed.Not -> return ActDecision.Refuse(routed.error)
            is Routed.To -> routed.place
        }
        // The rate limiter is consulted only after version, stop and route checks pass, so those
        // refusals never reach admit.
        if (!rate.admit(scene.nowMs)) return ActDecision.Refuse(SteerError.TOO_FAST)
        // Locked or in the background: notify rather than open.
        if (!scene.front || scene.locked) return ActDecision.Notify(to)
        // Setup forbids ordinary navigation.
        if (scene.setup) return ActDecision.Refuse(SteerError.SETUP, scene.top)
        // BUSY outranks TOUCHED, so a recent touch is never reported while a sheet is
        // interrupting.
        scene.interrupt?.let { return ActDecision.Refuse(SteerError.BUSY, it) }
        if (scene.touchedJustNow) return ActDecision.Refuse(SteerError.TOUCHED, scene.top)
        return ActDecision.Open(to)
    }

    /** Result of steer.point's to-navigation, when the frame carries one. */
    fun pointStart(ask: SteerAsk.Point, scene: SteerScene, rate: SteerRate): ActDecision? {
        if (!speaks(ask.v)) return ActDecision.Refuse(SteerError.VERSION)
        if (scene.stopped) return ActDecision.Refuse(SteerError.STOPPED)
        val to = ask.to?.let {
            route(it).let { r ->
                when (r) {
                    is Routed.Not -> return ActDecision.Refuse(r.error)
                    is Routed.To -> r.place
                }
            }
        }
        if (!rate.admit(scene.nowMs)) return ActDecision.Refuse(SteerError.TOO_FAST)
        // Unlike go, which notifies when locked or in the background, point refuses outright.
        if (scene.locked) return ActDecision.Refuse(SteerError.LOCKED)
        if (!scene.front) return ActDecision.Refuse(SteerError.NOT_FRONT)
        // No to: measure only, no navigation.
        if (to == null) return null
        if (scene.setup) return ActDecision.Refuse(SteerError.SETUP, scene.top)
        scene.interrupt?.let { return ActDecision.Refuse(SteerError.BUSY, it) }
        return ActDecision.Open(to)
    }

    /** steer.point at a resolved placement — needs a measured listing. */
    fun pointAt(
        target: SteerTarget,
        scene: SteerScene,
        listing: ScreenControls.Listing,
        lastRead: ScreenControls.Listing?,
    ): ActDecision {
        // Resolve to ONE current entry: by id (+ item), or by a ref from the last read.
        val entry = when (target) {
            is SteerTarget.Id -> listing.find(target.id, target.item)
            is SteerTarget.Ref -> {
                val prior = lastRead ?: return ActDecision.Refuse(
                    SteerError.NOT_ON_SCREEN, scene.top)
                // A ref from a different top is stale.
                if (prior.top != scene.top) return ActDecision.Refuse(
                    SteerError.MOVED, scene.top)
                val known = prior.byRef(target.ref) ?: return ActDecision.Refuse(
                    SteerError.NOT_ON_SCREEN, scene.top)
                // A ref names an entry in the previous listing and is matched again in the current
                // one. Null here means the control has since disappeared.
                listing.sameAs(known)
            }
        }
        if (entry == null) {
            // Under an interrupting sheet the read is BUSY, not NOT_ON_SCREEN.
            scene.interrupt?.let { return ActDecision.Refuse(SteerError.BUSY, it) }
            return ActDecision.Refuse(SteerError.NOT_ON_SCREEN, scene.top)
        }
        return ActDecision.Point(entry)
    }

    /** steer.tap — the preconditions, in order. */
    fun tap(
        ask: SteerAsk.Tap,
        scene: SteerScene,
        rate: SteerRate,
        listing: ScreenControls.Listing,
    ): ActDecision {
        if (!speaks(ask.v)) return ActDecision.Refuse(SteerError.VERSION)
        if (scene.stopped) return ActDecision.Refuse(SteerError.STOPPED)
        if (!rate.admit(scene.nowMs)) return ActDecision.Refuse(SteerError.TOO_FAST)
        if (scene.locked) return ActDecision.Refuse(SteerError.LOCKED)
        if (!scene.front) return ActDecision.Refuse(SteerError.NOT_FRONT)
        val entry = listing.find(ask.control.id, ask.control.item)
        // Under an interrupting sheet only a found control on that sheet may
        // proceed; anything else is BUSY, naming the sheet.
        if (scene.interrupt != null && (entry == null || ask.on != scene.interrupt)) {
            return ActDecision.Refuse(SteerError.BUSY, scene.interrupt)
        }
        // Checked after BUSY, so a tap aimed at a sheet other than the interrupting one reports
        // BUSY rather than MOVED.
        if (scene.top != ask.on) return ActDecision.Refuse(SteerError.MOVED, scene.top)
        if (entry == null) return ActDecision.Refuse(SteerError.NOT_ON_SCREEN, scene.top)
        // Under setup the control is only pointed at, flagged.
        if (scene.setup) return ActDecision.Point(entry, error = SteerError.SETUP)
        // Setup is handled before the enabled check, so a disabled control under setup is still
        // pointed at with SETUP.
        if (!entry.enabled) return ActDecision.Refuse(SteerError.DISABLED, scene.top)
        // Controls the relay may not press, or that have no handler, are only pointed at.
        if (!entry.kind.relayMayPress || entry.control?.press == null)
            return ActDecision.Point(entry, error = SteerError.KIND)
        // The touch check comes last, so a recent touch never hides DISABLED or KIND.
        if (scene.touchedJustNow) return ActDecision.Refuse(SteerError.TOUCHED, scene.top)
        return ActDecision.Press(entry)
    }

    /**
     * A pending press dies at ring time if steering stopped or the glass was
     * touched since the ring.
     */
    fun stillPress(ringAtMs: Long, touchedAtMs: Long?, stopped: Boolean): SteerError? = when {
        stopped -> SteerError.STOPPED
        // STOPPED wins over TOUCHED. With >=, a touch in the same millisecond as the ring also
        // kills the press.
        touchedAtMs != null && touchedAtMs >= ringAtMs -> SteerError.TOUCHED
        else -> null
    }

    /** Timing, published for tests and for ring handling. */
    const val TOUCH_QUIET_MS = 1_500L
    const val ANSWER_AFTER_PRESS_MS = 300L
    const val RING_BEFORE_PRESS_MS = 400L
    const val RING_HOLDS_MS = 15_000L
    /**
     * The range is a single version: speaks(1) is true, while 0 and 2 are false.
     */
    fun speaks(v: Int) = v in SteerFrame.VERSION..SteerFrame.VERSION
}

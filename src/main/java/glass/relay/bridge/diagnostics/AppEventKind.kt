/*
 * Each event kind carries the string it is known by on the wire, and its per-kind rules come from
 * membership in the companion sets. A kind requires a name unless it is in nameOptional, and
 * requires a screen only if it is in screenRequired. Exactly four kinds are urgent. A wire string
 * is turned back into a kind through of.
 */
package glass.relay.bridge.diagnostics

/** The event vocabulary. */
enum class AppEventKind(val wire: String) {
    AppLaunch("app.launch"),
    AppActive("app.active"),
    AppBackground("app.background"),
    NotifyOpen("notify.open"),
    DeeplinkOpen("deeplink.open"),
    ScreenAppear("screen.appear"),
    ScreenLeave("screen.leave"),
    Tap("tap"),
    Toggle("toggle"),
    InputSubmit("input.submit"),
    GestureRage("gesture.rage"),
    GestureDead("gesture.dead"),
    Action("action"),
    FlowStep("flow.step"),
    MeetChapter("meet.chapter"),
    Permission("permission"),
    ConnectBegin("connect.begin"),
    ConnectEnd("connect.end"),
    AuthSession("auth.session"),
    UiError("ui.error"),
    UiStall("ui.stall"),
    UiAlert("ui.alert"),
    LinkState("link.state"),
    Frame("frame"),
    FrameStream("frame.stream"),
    Req("req"),
    Net("net"),
    Glasses("glasses"),
    GlassesCmd("glasses.cmd"),
    AudioRoute("audio.route"),
    AudioInterruption("audio.interruption"),
    AudioReset("audio.reset"),
    CallState("call.state"),
    Voice("voice"),
    Fault("fault"),
    Crash("crash"),
    Hang("hang"),
    Perf("perf"),
    JournalDropped("journal.dropped"),
    BugReport("bug.report");

    /** True unless the kind may omit its `name`. */
    val requiresName: Boolean get() = this !in nameOptional

    /** The kinds that must carry a `screen`. */
    val requiresScreen: Boolean get() = this in screenRequired

    /** The kinds treated as urgent. */
    val isUrgent: Boolean
        get() = this == AppLaunch || this == Crash || this == Hang || this == BugReport

    companion object {
        /**
         * Any kind outside this set, such as Tap, reports requiresName as true, while AppLaunch,
         * listed here, reports false.
         */
        val nameOptional: Set<AppEventKind> = setOf(
            AppLaunch, AppActive, AppBackground, ScreenAppear, ScreenLeave,
            GestureRage, GestureDead, AudioReset, Crash, Hang,
        )
        val screenRequired: Set<AppEventKind> =
            setOf(ScreenAppear, ScreenLeave, GestureRage, GestureDead)

        /** The kinds exempt from the digit-run rule. */
        val digitRuleExempt: Set<AppEventKind> = setOf(Crash, Hang)

        /**
         * Built once from entries and keyed by wire string; the wire strings are all distinct, so
         * no entry replaces another.
         */
        private val byWire = entries.associateBy { it.wire }

        /**
         * A null string and an unrecognised string both give null, so a caller cannot tell the two
         * apart from the result.
         */
        fun of(wire: String?): AppEventKind? = if (wire == null) null else byWire[wire]
    }
}

package glass.relay.bridge.steer

/// Controls whose press is dropped, so they are not offered as pressable.
object SteerPressless {
    /// Control ids whose press is dropped.
    val ids: Set<String> = setOf(
        "chat.your_line", "chat.relay_line",
        "store.store_row", "learn.list.entry", "box.email", "loop.priority", "loop.checkin", "loop.coaching.note",
        "loop.note",
    )

    /// [c] without its press when its id is listed, or [c] itself otherwise.
    fun pressable(c: SteerControl): SteerControl =
        if (c.id in ids && c.press != null) c.copy(press = null) else c
}

package glass.relay.bridge.meet

/**
 * The chapters of a meet, each with its wire name.
 */
enum class MeetChapter(val wire: String) {
  HELLO("hello"),
  STOP("stop"),
  KNOW(""),
  PROGRESS("progress"),
  WORK("work"),
  GLASSES("glasses"),
  VIDEO("video"),
  EARBUDS("earbuds"),
  CALLS("calls"),
  EMAIL("email"),
  CALENDAR("calendar"),
  TIMEBACK("timeback"),
  APPS("apps"),
  FINANCE("finance"),
  FITNESS("fitness"),
  PEOPLE("people"),
  SMARTER("smarter"),
  AGENTS("agents"),
  PLAY("play");

  val nameKey: String get() = "meet_chapter_$wire"
  val aboutKey: String get() = "meet_about_$wire"

  /** The three chapters that need a scan. */
  val needsScan: Boolean get() = this == KNOW || this == PROGRESS || this == WORK

  companion object {
    fun of(raw: String?): MeetChapter? = entries.firstOrNull { it.wire == raw }

    /** The chapters the map draws. */
    val DRAWN: Set<MeetChapter> =
      setOf(
        HELLO, STOP, KNOW, PROGRESS, WORK,
        GLASSES, VIDEO, EARBUDS, CALLS, EMAIL, CALENDAR, TIMEBACK, APPS, FINANCE, FITNESS, PEOPLE, SMARTER, AGENTS, PLAY,
      )
  }
}

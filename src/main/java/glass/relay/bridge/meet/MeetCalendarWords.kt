/*
 * The user-facing strings for the calendar thread, extending DayWords. Properties are fixed
 * labels, and the functions build text from an argument: a name, a percentage, a day or an
 * attachment refusal.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.day.DayWords

/**
 * Calendar thread wording.
 */
interface MeetCalendarWords : DayWords {
  val connect: String
  val file: String
  val camera: String
  val contacts: String
  val emptyDay: String
  val photos: String

  fun connectNamed(name: String): String

  val addContacts: String
  val addPhoto: String
  val addFile: String
  val connected: String
  val glasses: String
  val importing: String
  fun importingPercent(percent: Int): String
  val importFailed: String
  val importRetry: String
  fun dayAllDay(day: String): String
  val timeBlock: String
  val routine: String
  val takePhoto: String
  val takePhotoWithGlasses: String
  val event: String
  val talk: String
  val talkItThrough: String
  fun refusal(refusal: AttachmentRefusal): String
}

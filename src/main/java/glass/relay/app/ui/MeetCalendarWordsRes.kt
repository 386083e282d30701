/*
 * Supplies every calendar and attachment phrase through the MeetCalendarWords contract: the
 * all-day, until, from, not-recorded and joining words are forwarded to a DayWordsRes built on the
 * same Resources, and the rest read their own string resources. Each property is a getter, so
 * every read looks the string up again in whatever configuration the Resources holds at that
 * moment. Nothing is cached.
 */
package glass.relay.app.ui

import android.content.res.Resources
import glass.relay.app.R
import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.meet.MeetCalendarWords

/**
 * The calendar's words, from the string resources; the day-related ones
 * come from [DayWordsRes].
 */
class MeetCalendarWordsRes(private val res: Resources) : MeetCalendarWords {

    /**
     * Built once per instance from the same Resources, so forwarded and local phrases always come
     * from one configuration.
     */
    private val day = DayWordsRes(res)

    /**
     * The forwarded day phrases keep their wording in one place, shared with whatever else uses
     * DayWordsRes.
     */
    override val allDay get() = day.allDay
    override val allDayLower get() = day.allDayLower
    override fun until(clock: String) = day.until(clock)
    override fun from(clock: String) = day.from(clock)
    override fun notRecordedUntil(clock: String) = day.notRecordedUntil(clock)
    override fun joined(a: String, b: String) = day.joined(a, b)

    /**
     * A getter rather than a stored value, so a language change picked up by the same Resources
     * shows on the next read.
     */
    override val talk get() = res.getString(R.string.meet_calendar_talk)
    override val connect get() = res.getString(R.string.meet_calendar_connect)
    override val connected get() = res.getString(R.string.meet_calendar_connected)

    override val file get() = res.getString(R.string.meet_calendar_file)
    override val photos get() = res.getString(R.string.meet_calendar_photos)
    override val camera get() = res.getString(R.string.meet_calendar_camera)
    override val glasses get() = res.getString(R.string.meet_calendar_glasses)
    override val contacts get() = res.getString(R.string.meet_calendar_contacts)

    /**
     * The name fills the format argument of the resource string; its placement comes from the
     * translation, not from this code.
     */
    override fun connectNamed(name: String) =
        res.getString(R.string.meet_calendar_connect_named, name)

    override val addFile get() = res.getString(R.string.meet_calendar_add_file)
    override val addPhoto get() = res.getString(R.string.meet_calendar_add_photo)
    override val takePhoto get() = res.getString(R.string.meet_calendar_take_photo)
    override val takePhotoWithGlasses get() =
        res.getString(R.string.meet_calendar_take_photo_glasses)
    override val talkItThrough get() =
        res.getString(R.string.meet_calendar_talk_it_through)
    override val addContacts get() =
        res.getString(R.string.meet_calendar_add_contacts)

    override val importFailed get() = res.getString(R.string.meet_calendar_import_failed)
    override val importing get() = res.getString(R.string.meet_calendar_importing)

    /**
     * The percent is passed through as a formatting argument and is not clamped here, so 150 would
     * read as 150.
     */
    override fun importingPercent(percent: Int) =
        res.getString(R.string.meet_calendar_importing_percent, percent)

    override val importRetry get() = res.getString(R.string.meet_calendar_try_again)
    override val emptyDay get() = res.getString(R.string.meet_calendar_empty_day)

    override val event get() = res.getString(R.string.meet_calendar_event)
    override val routine get() = res.getString(R.string.meet_calendar_routine)
    override val timeBlock get() = res.getString(R.string.meet_calendar_time_block)

    override fun dayAllDay(day: String) =
        res.getString(R.string.meet_calendar_day_all_day, day)

    /**
     * The when is an expression with no else branch, so the compiler requires it to cover every
     * AttachmentRefusal case. Adding a refusal kind will not build until it is mapped to a string
     * here.
     */
    override fun refusal(refusal: AttachmentRefusal): String = res.getString(
        when (refusal) {
            AttachmentRefusal.BadKind -> R.string.attach_refusal_bad_kind
            AttachmentRefusal.TooManyPages -> R.string.attach_refusal_too_many_pages
            AttachmentRefusal.CouldNotOpen -> R.string.attach_refusal_could_not_open
            AttachmentRefusal.SendFailed -> R.string.attach_refusal_send_failed
            AttachmentRefusal.OutOfSpace -> R.string.attach_refusal_out_of_space
            AttachmentRefusal.NeedsUpdate -> R.string.attach_refusal_needs_update
        },
    )
}

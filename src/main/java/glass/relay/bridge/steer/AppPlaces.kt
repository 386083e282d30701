/*
 * Holds a fixed table of named screens, each built as an AppPlace with a screen id, a PlaceKind
 * and further positional values, and answers lookups against it. The list is built when the object
 * is first used. The local set and a map keyed by screen id are derived from it right afterwards,
 * and since all three are vals they are never reassigned. Callers look up an entry by screen id
 * through of. kindOf uses that lookup first and, when no entry matches, derives a PlaceKind from
 * the id's prefix.
 */
package glass.relay.bridge.steer

/**
 * Every named place in the app, keyed by its screen id.
 */
object AppPlaces {

    /**
     * Entries are positional apart from blind, which only some pass by name, so a new entry must
     * follow the constructor's argument order. The fifth argument is either null or another
     * entry's screen id, so it can be followed as a chain, for example sheet.wake.record_name to
     * settings.wake_word to sheet.settings to tab.relay, which has null. Fourth values such as
     * photos_share, attach_files or settings_permissions repeat across entries, so only screen
     * works as a key. Kinds written here override kindOf's prefix rules, which is why
     * cover.day.viewer is a VIEWER.
     */
    val all: List<AppPlace> = listOf(
        AppPlace("tab.relay", PlaceKind.TAB, true, "tab_relay", null, "tab.relay"),
        AppPlace("tab.work", PlaceKind.TAB, true, "tab_work", null, "tab.work"),
        AppPlace("tab.day", PlaceKind.TAB, true, "tab_day", null, "tab.day"),
        AppPlace("tab.goals", PlaceKind.TAB, true, "tab_goals", null, "tab.goals"),
        AppPlace("tab.life", PlaceKind.TAB, true, "tab_life", null, "tab.life"),
        AppPlace("work", PlaceKind.PAGE, false, "tab_work", "tab.work", null),
        AppPlace("work.peek", PlaceKind.SHEET, false, "place_job", "tab.work", null),
        AppPlace("work.earlier", PlaceKind.PAGE, true, "work_earlier", "tab.work", "work.earlier"),
        AppPlace("session", PlaceKind.PAGE, true, "place_job", "tab.work", null),
        AppPlace("work.done_card", PlaceKind.PAGE, true, "place_finished_job", "tab.work", null),
        AppPlace("day.record", PlaceKind.PAGE, true, "tab_day", "tab.day", null),
        AppPlace("tile.calendar", PlaceKind.PAGE, true, "day_lens_calendar", "tab.day", "day.week_and_month"),
        AppPlace("tile.photos", PlaceKind.PAGE, true, "photos_title", "tab.day", "day.all_photos", blind = true),
        AppPlace("tile.footage", PlaceKind.PAGE, true, "footage_title", "tab.day", "day.footage"),
        AppPlace("tile.notes", PlaceKind.PAGE, true, "notes_title", "tab.day", "day.all_notes"),
        AppPlace("progress.score_history", PlaceKind.PAGE, true, "place_score_history", "tab.goals", null),
        AppPlace("growth.goal", PlaceKind.PAGE, true, "card_goal", "tab.goals", null),
        AppPlace("goals.loop", PlaceKind.PAGE, true, "loop_your_days", "tab.goals", "goals.your_days"),
        AppPlace("goals.loop_review", PlaceKind.PAGE, true, "review_title", "tab.goals", "goals.loop_review"),
        AppPlace("goals.teardown_card", PlaceKind.PAGE, true, "card_title", "goals.loop", null),
        AppPlace("loop.floors", PlaceKind.PAGE, true, "floors_title", "goals.loop", null),
        AppPlace("loop.coaching", PlaceKind.PAGE, true, "coaching_notes", "goals.loop", null),
        AppPlace("loop.deletions", PlaceKind.PAGE, true, "deletions_title", "goals.loop", null),
        AppPlace("tile.scratchpad", PlaceKind.PAGE, true, "life_tile_scratchpad", "tab.life", "life.app.open"),
        AppPlace("scratchpad.detail", PlaceKind.PAGE, true, "life_tile_scratchpad", "tile.scratchpad", "life.made_for_you_screen"),
        AppPlace("sheet.store", PlaceKind.PAGE, true, "store_title", "tab.life", "life.apps_circle"),
        AppPlace("tile.projects", PlaceKind.PAGE, true, "life_tile_projects", "tab.life", "life.app.open"),
        AppPlace("projects.project", PlaceKind.PAGE, true, "place_project", "tile.projects", null),
        AppPlace("tile.installed", PlaceKind.PAGE, true, "learn_app", "tab.life", "life.app.open"),
        AppPlace("tile.automations", PlaceKind.PAGE, true, "life_tile_automations", "tab.life", "life.app.open"),
        AppPlace("tile.people", PlaceKind.PAGE, true, "life_tile_people", "tab.life", "life.app.open"),
        AppPlace("people.person", PlaceKind.PAGE, true, "place_person", "tile.people", "people.person"),
        AppPlace("people.call", PlaceKind.PAGE, true, "place_phone_call", "tile.people", "people.recent_call"),
        AppPlace("people.relay_line", PlaceKind.PAGE, true, "people_company_number", "tile.people", "people.company_number"),
        AppPlace("people.dm_thread", PlaceKind.PAGE, true, "place_messages", "people.person", null),
        AppPlace("people.settings", PlaceKind.PAGE, true, "crm_settings", "tile.people", "people.settings"),
        AppPlace("tile.fitness", PlaceKind.PAGE, true, "life_tile_fitness", "tab.life", "life.app.open"),
        AppPlace("tile.finance", PlaceKind.PAGE, true, "life_tile_finance", "tab.life", "life.app.open"),
        AppPlace("tile.growth", PlaceKind.PAGE, true, "life_tile_growth", "tab.life", "life.app.open"),
        AppPlace("finance.moves", PlaceKind.PAGE, false, "finance_section_moves", "tile.finance", null),
        AppPlace("finance.portfolio", PlaceKind.PAGE, false, "finance_portfolio", "tile.finance", null),
        AppPlace("finance.scorecard", PlaceKind.PAGE, false, "finance_scorecard", "tile.finance", null),
        AppPlace("finance.actions", PlaceKind.PAGE, false, "finance_section_actions", "tile.finance", null),
        AppPlace("finance.action", PlaceKind.PAGE, false, "finance_section_actions", "finance.actions", null),
        AppPlace("finance.goals", PlaceKind.PAGE, false, "finance_section_goals", "tile.finance", null),
        AppPlace("finance.revenue", PlaceKind.PAGE, false, "finance_section_revenue", "tile.finance", null),
        AppPlace("finance.trading", PlaceKind.PAGE, false, "finance_section_trading", "tile.finance", null),
        AppPlace("finance.taxes", PlaceKind.PAGE, false, "finance_section_taxes", "tile.finance", null),
        AppPlace("finance.transactions", PlaceKind.PAGE, false, "finance_tx_deposits", "tile.finance", null),
        AppPlace("sheet.settings", PlaceKind.SHEET, true, "settings_title", "tab.relay", "home.menu.settings"),
        AppPlace("sheet.settings.record_consent", PlaceKind.PAGE, false, "settings_record_day", "sheet.settings", "settings.record_day"),
        AppPlace("settings.glasses", PlaceKind.PAGE, true, "settings_glasses", "sheet.settings", "settings.glasses"),
        AppPlace("settings.wake_word", PlaceKind.PAGE, true, "settings_name", "sheet.settings", "settings.wake_word"),
        AppPlace("settings.box", PlaceKind.PAGE, true, "yourai_title", "sheet.settings", "settings.box"),
        AppPlace("settings.personality", PlaceKind.PAGE, true, "settings_personality", "settings.box", "settings.personality"),
        AppPlace("work.settings", PlaceKind.PAGE, true, "work_jobs", "settings.box", "box.jobs"),
        AppPlace("settings.phones", PlaceKind.PAGE, true, "settings_phones", "sheet.settings", "settings.phones"),
        AppPlace("settings.sound", PlaceKind.PAGE, true, "settings_sound", "sheet.settings", "settings.sound"),
        AppPlace("settings.translate", PlaceKind.PAGE, true, "settings_translate", "sheet.settings", "settings.translate"),
        AppPlace("settings.account", PlaceKind.PAGE, true, "settings_my_account", "sheet.settings", "settings.account"),
        AppPlace("settings.mobile_number", PlaceKind.PAGE, true, "number_title", "settings.account", "settings.mobile_number"),
        AppPlace("settings.subscription", PlaceKind.PAGE, true, "billing_subscription", "settings.account", "settings.subscription"),
        AppPlace("settings.credits", PlaceKind.PAGE, true, "billing_credits", "settings.account", "settings.credits"),
        AppPlace("settings.sign_in", PlaceKind.PAGE, false, "settings_sign_in", "settings.account", null),
        AppPlace("settings.accounts", PlaceKind.PAGE, true, "settings_accounts", "sheet.settings", "settings.accounts"),
        AppPlace("connectors.computer", PlaceKind.PAGE, false, "meet_work_your_computer", "settings.accounts", null),
        AppPlace("connectors.add_computer", PlaceKind.PAGE, false, "computers_add", "settings.accounts", null),
        AppPlace("learn.never_look_at", PlaceKind.PAGE, false, "learn_never_look_at", "connectors.computer", null),
        AppPlace("connectors.account", PlaceKind.PAGE, false, "finance_account", "settings.accounts", null),
        AppPlace("connectors.app", PlaceKind.PAGE, false, "learn_app", "settings.accounts", null),
        AppPlace("connectors.site", PlaceKind.PAGE, false, "accounts_website", "settings.accounts", null),
        AppPlace("settings.permissions", PlaceKind.PAGE, true, "settings_permissions", "sheet.settings", "settings.permissions"),
        AppPlace("settings.advanced", PlaceKind.PAGE, true, "settings_advanced", "sheet.settings", "settings.advanced"),
        AppPlace("sheet.settings.bug_report", PlaceKind.SHEET, false, "telemetry_something_wrong", "sheet.settings", null),
        AppPlace("sheet.approvals", PlaceKind.SHEET, false, "approvals_title", null, null),
        AppPlace("sheet.secret", PlaceKind.SHEET, false, "card_open_and_approve", null, null, blind = true),
        AppPlace("sheet.number", PlaceKind.SHEET, false, "number_proposal_title", null, null),
        AppPlace("sheet.drawn", PlaceKind.SHEET, false, "place_from_your_ai", null, null),
        AppPlace("cover.voice", PlaceKind.COVER, false, "yourai_voice", null, null),
        AppPlace("cover.meeting", PlaceKind.COVER, false, "meet_start_title", null, null),
        AppPlace("onboarding.welcome", PlaceKind.COVER, false, "onboarding_title_welcome", null, null),
        AppPlace("onboarding.sign-in", PlaceKind.COVER, false, "onboarding_title_sign_in", null, null),
        AppPlace("onboarding.connect-glasses", PlaceKind.COVER, false, "onboarding_title_connect_glasses", null, null),
        AppPlace("onboarding.redeem", PlaceKind.COVER, false, "onboarding_title_redeem", null, null, blind = true),
        AppPlace("onboarding.finding-order", PlaceKind.COVER, false, "place_finding_order", null, null),
        AppPlace("onboarding.awaiting-box", PlaceKind.COVER, false, "onboarding_title_awaiting_managed", null, null),
        AppPlace("onboarding.meet-agent", PlaceKind.COVER, false, "onboarding_title_meet_agent", null, null),
        AppPlace("onboarding.add-computer", PlaceKind.COVER, false, "onboarding_title_add_computer", null, null),
        AppPlace("onboarding.done", PlaceKind.COVER, false, "place_setup_done", null, null),
        AppPlace("viewer", PlaceKind.VIEWER, true, "place_what_ai_made", "session", null),
        AppPlace("viewer.compare", PlaceKind.VIEWER, false, "viewer_compare", "viewer", null),
        AppPlace("viewer.folder", PlaceKind.VIEWER, false, "place_folder", "viewer", null),
        AppPlace("viewer.mark", PlaceKind.VIEWER, false, "viewer_mark", "viewer", null),
        AppPlace("viewer.versions", PlaceKind.VIEWER, false, "viewer_versions", "viewer", null),
        AppPlace("cover.day.viewer", PlaceKind.VIEWER, false, "photos_photo", "tab.day", null, blind = true),
        AppPlace("cover.photos.viewer", PlaceKind.VIEWER, false, "photos_photo", "tile.photos", null, blind = true),
        AppPlace("cover.fitness.scan", PlaceKind.COVER, false, "fitness_new_scan", "tile.fitness", null, blind = true),
        AppPlace("cover.fitness.scan_guest", PlaceKind.COVER, false, "place_friends_scan", "tile.fitness", null, blind = true),
        AppPlace("sheet.store.install", PlaceKind.SHEET, false, "store_install", "sheet.store", null),
        AppPlace("sheet.store.workshop", PlaceKind.SHEET, false, "workshop_title", "sheet.store", null),
        AppPlace("sheet.accounts.app_connect", PlaceKind.SHEET, false, "meet_apps_connect", "settings.accounts", null),
        AppPlace("sheet.accounts.app_disconnect", PlaceKind.SHEET, false, "accounts_disconnect", "connectors.app", null),
        AppPlace("sheet.accounts.coding_disconnect", PlaceKind.SHEET, false, "accounts_disconnect", "settings.accounts", null),
        AppPlace("sheet.accounts.connect_confirm", PlaceKind.SHEET, false, "meet_apps_connect", "settings.accounts", null),
        AppPlace("sheet.accounts.plan_remove", PlaceKind.SHEET, false, "accounts_remove", "settings.accounts", null),
        AppPlace("sheet.accounts.proposal_connect", PlaceKind.SHEET, false, "meet_apps_connect", "settings.accounts", null),
        AppPlace("sheet.accounts.revoke", PlaceKind.SHEET, false, "accounts_turn_off", "connectors.account", null),
        AppPlace("sheet.accounts.website", PlaceKind.SHEET, false, "accounts_add_website", "settings.accounts", null),
        AppPlace("sheet.accounts.website_change", PlaceKind.SHEET, false, "accounts_change_password", "connectors.site", null),
        AppPlace("sheet.accounts.website_remove", PlaceKind.SHEET, false, "accounts_remove", "connectors.site", null),
        AppPlace("sheet.advanced.software_update", PlaceKind.SHEET, false, "glasses_update_title", "settings.advanced", null),
        AppPlace("sheet.chat.photo_share", PlaceKind.SHEET, false, "chat_photo_share", "tab.relay", null),
        AppPlace("sheet.computer.remove", PlaceKind.SHEET, false, "computer_remove", "connectors.computer", null),
        AppPlace("sheet.computer.turn_off", PlaceKind.SHEET, false, "computers_turn_off", "connectors.computer", null),
        AppPlace("sheet.consent.details", PlaceKind.SHEET, false, "consent_details", null, null),
        AppPlace("sheet.done.transcript", PlaceKind.SHEET, false, "place_finished_job", "work.done_card", null),
        AppPlace("sheet.finance.category", PlaceKind.SHEET, false, "finance_tx_category", "finance.transactions", null),
        AppPlace("sheet.finance.goal_remove", PlaceKind.SHEET, false, "accounts_remove", "finance.goals", null),
        AppPlace("sheet.finance.revenue_remove", PlaceKind.SHEET, false, "accounts_remove", "finance.revenue", null),
        AppPlace("sheet.finance.sheet", PlaceKind.SHEET, false, "life_tile_finance", "tile.finance", null),
        AppPlace("sheet.finance.transaction", PlaceKind.SHEET, false, "finance_tx_title", "finance.transactions", null),
        AppPlace("sheet.fitness.guest_result", PlaceKind.SHEET, false, "place_friends_scan", "tile.fitness", null),
        AppPlace("sheet.fitness.guest_share", PlaceKind.SHEET, false, "photos_share", "tile.fitness", null),
        AppPlace("sheet.fitness.scan_poster_share", PlaceKind.SHEET, false, "photos_share", "tile.fitness", null),
        AppPlace("sheet.fitness.scan_share", PlaceKind.SHEET, false, "photos_share", "tile.fitness", null),
        AppPlace("sheet.fitness.setup", PlaceKind.SHEET, false, "fitness_about_you", "tile.fitness", null),
        AppPlace("sheet.growth.growth_sheet", PlaceKind.SHEET, false, "growth_add", "tile.growth", null),
        AppPlace("sheet.learn.explain", PlaceKind.SHEET, false, "learn_title", "connectors.computer", null),
        AppPlace("sheet.life.remove", PlaceKind.SHEET, false, "life_remove", "tab.life", null),
        AppPlace("sheet.goals.floor_add", PlaceKind.SHEET, false, "floors_add", "loop.floors", null),
        AppPlace("sheet.loop.check_in", PlaceKind.SHEET, false, "loop_check_in", "goals.loop", null),
        AppPlace("sheet.meet.add_computer", PlaceKind.SHEET, false, "computers_add", "cover.meeting", null),
        AppPlace("sheet.meet.app_connect", PlaceKind.SHEET, false, "meet_apps_connect", "cover.meeting", null),
        AppPlace("sheet.meet.calendar_connect", PlaceKind.SHEET, false, "meet_calendar_connect", "cover.meeting", null),
        AppPlace("sheet.meet.calendar_day", PlaceKind.SHEET, false, "tab_day", "cover.meeting", null),
        AppPlace("sheet.meet.calendar_website", PlaceKind.SHEET, false, "accounts_add_website", "cover.meeting", null),
        AppPlace("sheet.meet.people_connect", PlaceKind.SHEET, false, "meet_apps_connect", "cover.meeting", null),
        AppPlace("sheet.meet.record_consent", PlaceKind.SHEET, false, "settings_record_day", "cover.meeting", null),
        AppPlace("sheet.meet.session", PlaceKind.SHEET, false, "meet_start_title", "cover.meeting", null),
        AppPlace("sheet.meet.timeback_connect", PlaceKind.SHEET, false, "meet_apps_connect", "cover.meeting", null),
        AppPlace("sheet.meet.timeback_website", PlaceKind.SHEET, false, "accounts_add_website", "cover.meeting", null),
        AppPlace("sheet.meet.website", PlaceKind.SHEET, false, "accounts_add_website", "cover.meeting", null),
        AppPlace("sheet.meet.work_recording", PlaceKind.SHEET, false, "meet_work_title", "cover.meeting", null),
        AppPlace("sheet.meet.work_result", PlaceKind.SHEET, false, "meet_work_title", "cover.meeting", null),
        AppPlace("sheet.onboarding.credits", PlaceKind.SHEET, false, "meet_see_credits", null, null),
        AppPlace("sheet.people.csv_import", PlaceKind.SHEET, false, "csv_title", "tile.people", "people.import.csv", blind = true),
        AppPlace("sheet.people.purpose", PlaceKind.SHEET, false, "people_action_call_for_me", "tile.people", null),
        AppPlace("sheet.progress.more", PlaceKind.SHEET, false, "place_the_others", "tab.goals", null),
        AppPlace("sheet.report.report_sheet.title", PlaceKind.SHEET, false, "report_title", "tab.relay", null),
        AppPlace("sheet.scratchpad.forget", PlaceKind.SHEET, false, "pad_forget", "scratchpad.detail", null),
        AppPlace("sheet.viewer.changes", PlaceKind.SHEET, false, "viewer_changes", "viewer", null),
        AppPlace("sheet.viewer.film", PlaceKind.SHEET, false, "viewer_watch_test", "viewer", null),
        AppPlace("sheet.viewer.hand_over", PlaceKind.SHEET, false, "viewer_open_in", "viewer", null),
        AppPlace("sheet.viewer.share", PlaceKind.SHEET, false, "viewer_share", "viewer", null),
        AppPlace("sheet.viewer.tray", PlaceKind.SHEET, false, "viewer_all_slides", "viewer", null),
        AppPlace("sheet.viewer.versions", PlaceKind.SHEET, false, "viewer_versions", "viewer", null),
        AppPlace("sheet.voice.route", PlaceKind.SHEET, false, "settings_sound_route", "cover.voice", null),
        AppPlace("sheet.wake.confirm_voice", PlaceKind.SHEET, false, "wake_voice_confirm_title", "settings.wake_word", null),
        AppPlace("sheet.wake.record_name", PlaceKind.SHEET, false, "place_record", "settings.wake_word", null),
        AppPlace("sheet.wake.record_voice", PlaceKind.SHEET, false, "place_recognise_my_voice", "settings.wake_word", null),
        AppPlace("dialog.contacts_choose_title", PlaceKind.ALERT, false, "contacts_choose_title", "tile.people", null, blind = true),
        AppPlace("dialog.link_ask.redeem", PlaceKind.ALERT, false, "onboarding_title_redeem", null, null, blind = true),
        AppPlace("dialog.preview.preview_block.close", PlaceKind.ALERT, false, "place_preview", "tab.relay", null),
        AppPlace("picker.permission", PlaceKind.PICKER, false, "settings_permissions", null, null),
        AppPlace("picker.permission.media_save", PlaceKind.PICKER, false, "settings_permissions", null, null),
        AppPlace("picker.permission.photos", PlaceKind.PICKER, false, "settings_permissions", null, null),
        AppPlace("picker.permission.photos_save", PlaceKind.PICKER, false, "settings_permissions", null, null),
        AppPlace("picker.files.calendar", PlaceKind.PICKER, false, "attach_files", null, null, blind = true),
        AppPlace("picker.files.chat", PlaceKind.PICKER, false, "attach_files", null, null, blind = true),
        AppPlace("picker.files.firmware", PlaceKind.PICKER, false, "glasses_update_title", null, null),
        AppPlace("picker.files.meet_people", PlaceKind.PICKER, false, "attach_files", null, null, blind = true),
        AppPlace("picker.files.people_import", PlaceKind.PICKER, false, "attach_files", null, null, blind = true),
        AppPlace("picker.photos.calendar", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.photos.chat", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.photos.journal", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.photos.meal", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.photos.meet_fitness", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.photos.secret", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.photos.tax", PlaceKind.PICKER, false, "photos_title", null, null, blind = true),
        AppPlace("picker.share.attachment", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.computers", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.finance_csv", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.fitness_list", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.life_app", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.photos", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.place", PlaceKind.PICKER, false, "photos_share", null, null),
        AppPlace("picker.share.setup_desktop", PlaceKind.PICKER, false, "photos_share", null, null),
    )

    /** Screen ids of the places marked local. */
    val local: Set<String> = all.filter { it.blind }.map { it.screen }.toSet()

    /**
     * associateBy fills the map in list order and lets a later entry overwrite an earlier one with
     * the same screen. A duplicate id would therefore make the first entry unreachable through of,
     * while it would still count in all and, if blind, in local. Both this map and local read all
     * while the object initializes, so they must stay declared below it.
     */
    private val byScreen = all.associateBy { it.screen }

    /**
     * An exact, case-sensitive map lookup: "tab.day" returns its entry, while "Tab.day", "tab.day
     * " or any unlisted id returns null. There is no prefix fallback here, so callers that need a
     * kind for an arbitrary id should use kindOf.
     */
    fun of(screen: String): AppPlace? = byScreen[screen]

    /** The kind of a known place, or one guessed from the screen id's prefix. */
    fun kindOf(screen: String): PlaceKind {
        // For a listed screen, the stored kind is returned straight out of kindOf from inside let,
        // so the prefix rules below never run. For example,
        // kindOf("sheet.settings.record_consent") yields PAGE here, even though its sheet. prefix
        // would give SHEET.
        of(screen)?.kind?.let { return it }
        // Only ids that are not in the table reach this point. Branches are tried top to bottom
        // and the first matching prefix wins. None of the prefixes here is a prefix of another, so
        // reordering them changes no result today, but a new prefix that shares a start with an
        // existing one would make the outcome depend on this order.
        return when {
            // An unlisted "tab.extra" becomes TAB here. The dot is part of the prefix, so a bare
            // "tab" or "tabs.x" falls through every branch to PAGE.
            screen.startsWith("tab.") -> PlaceKind.TAB
            // For example, "sheet.unknown_thing" is not in the table, so it reaches this branch
            // and returns SHEET, the same kind as most listed sheet.* entries.
            screen.startsWith("sheet.") -> PlaceKind.SHEET
            // Two prefixes map to COVER, matching how the table files every onboarding.* entry. An
            // unlisted "cover.x.viewer" lands here as COVER, even though the listed
            // cover.day.viewer is a VIEWER, because only table entries carry that exception.
            screen.startsWith("cover.") || screen.startsWith("onboarding.") -> PlaceKind.COVER
            // Any unlisted id starting with "picker." is classed as PICKER, the same kind that
            // every picker.* entry in the table carries.
            screen.startsWith("picker.") -> PlaceKind.PICKER
            // Both "dialog." and "alert." yield ALERT. The table has dialog.* entries, all ALERT,
            // but no alert.* entry, so alert.* ids reach ALERT only through this branch.
            screen.startsWith("dialog.") || screen.startsWith("alert.") -> PlaceKind.ALERT
            // Unlike the other prefixes, this one has no trailing dot. Besides "viewer" and
            // "viewer.x", it also catches ids such as "viewers" or "viewerfoo". Anything matching
            // none of the prefixes, including an empty string, falls to PAGE below.
            screen.startsWith("viewer") -> PlaceKind.VIEWER
            else -> PlaceKind.PAGE
        }
    }
}

/*
 * Maps a raw tool-call name to a display phrase and shortens its target for display. The phrase
 * getter normalizes the tool name through bareName, then walks an ordered list of matchers built
 * from the companion's whole-word helpers, so the first match wins. Names that match nothing fall
 * back to a capitalized, spaced-out form from readable. shownTarget works on its own and keeps
 * only host and path for web links.
 */
package glass.relay.bridge.conversation

import java.net.URI

/**
 * One tool step: the tool that ran, what it worked on, and the job it opened, if any.
 */
data class WorkStep(val tool: String, val target: String = "", val job: String = "") {

    /**
     * A delegate step with no job id counts as not having started a job.
     */
    val opensJob: Boolean get() = job.isNotEmpty()

    // The lowercased tool without its namespace prefix.
    private val bareName: String
        get() {
            // Trimming and lowercasing make matching ignore case and stray spaces, so "
            // Relay__Web_Search " becomes "web_search".
            val name = tool.trim().lowercase()
            return if (name.startsWith("relay__")) name.removePrefix("relay__") else name
        }

    /** The phrase shown for this step, chosen by the kind of tool. */
    val phrase: StepPhrase
        get() {
            val t = bareName
            // These words only count as the whole name or its last underscore-separated word, so
            // "calendar_event_add" is an update but "calendar_add_event" is not.
            val isUpdate = listOf("add", "update", "remove", "edit", "done", "set", "drop", "pause", "confirm")
                .any { hasPhrase(t, it) }
            // Order matters because the first true branch wins, so more specific names must come
            // before broader prefixes.
            return when {
                hasPhrase(t, "agents_delegate") ->
                    if (opensJob) StepPhrase.StartedJob else StepPhrase.CouldNotStartJob
                hasPhrase(t, "agents_jobs") || hasPhrase(t, "agents_read") || hasPhrase(t, "agents_look") || hasPhrase(t, "check_work") ->
                    StepPhrase.CheckingJobs
                hasPhrase(t, "agents_stop") || hasPhrase(t, "stop_work") ->
                    StepPhrase.StoppingJob
                hasPhrase(t, "agents_answer") || hasPhrase(t, "agents_message") || t == "message" || t.startsWith("sessions_send") ->
                    StepPhrase.SendingMessage
                t == "web_search" || t == "search" || hasPhrase(t, "web_search") ->
                    StepPhrase.SearchingWeb
                t == "web_fetch" || hasPhrase(t, "web_fetch") ->
                    StepPhrase.ReadingPage
                t == "browser" || startsPhrase(t, "browser") ->
                    StepPhrase.UsingBrowser
                hasPhrase(t, "glasses_look") ->
                    StepPhrase.LookingGlasses
                hasPhrase(t, "screen_look") ->
                    StepPhrase.LookingScreen
                hasPhrase(t, "screen_type") || hasPhrase(t, "press_keys") ->
                    StepPhrase.TypingComputer
                hasPhrase(t, "camera_look") || hasPhrase(t, "phone_look") || t == "camera" ->
                    StepPhrase.TakingPicture
                t == "exec" || t == "bash" || t == "process" || hasPhrase(t, "computer_run") ->
                    StepPhrase.RunningCommand
                t == "read" -> StepPhrase.ReadingFile
                t == "write" -> StepPhrase.WritingFile
                t == "edit" || t == "apply_patch" -> StepPhrase.EditingFile
                t == "image" -> StepPhrase.LookingPicture
                // This has to stay above the broader memory branch; otherwise "memory_remember"
                // would show as CheckingMemory instead of Remembering.
                hasPhrase(t, "memory_remember") ->
                    StepPhrase.Remembering
                startsPhrase(t, "memory") || hasPhrase(t, "day_recall") ->
                    StepPhrase.CheckingMemory
                hasPhrase(t, "signin_lookup") ->
                    StepPhrase.LookingUpSignIn
                hasPhrase(t, "signin_use") || hasPhrase(t, "totp") || hasPhrase(t, "") ->
                    StepPhrase.SigningIn
                // The same calendar name gives the update or check phrase depending on isUpdate.
                startsPhrase(t, "calendar") ->
                    if (isUpdate) StepPhrase.UpdatingCalendar else StepPhrase.CheckingCalendar
                // Both spellings are listed because whole-word matching of "reminder" does not
                // match inside "reminders_list".
                startsPhrase(t, "reminder") || startsPhrase(t, "reminders") ->
                    if (isUpdate) StepPhrase.UpdatingReminders else StepPhrase.CheckingReminders
                startsPhrase(t, "note") || startsPhrase(t, "notes") ->
                    if (isUpdate) StepPhrase.UpdatingNotes else StepPhrase.CheckingNotes
                startsPhrase(t, "goals") -> if (isUpdate) StepPhrase.UpdatingGoals else StepPhrase.CheckingGoals
                startsPhrase(t, "routine") -> StepPhrase.CheckingRoutines
                t == "email" || startsPhrase(t, "email") || startsPhrase(t, "gmail") ->
                    StepPhrase.CheckingEmail
                startsPhrase(t, "printer") -> StepPhrase.UsingPrinter
                t == "instacart_list" -> StepPhrase.ShoppingList
                t == "instacart_recipe" -> StepPhrase.RecipePage
                t.startsWith("video_") -> StepPhrase.EditingVideo
                t == "publish_prepare" || t == "publish_accounts" -> StepPhrase.PostReady
                else -> StepPhrase.Readable(readable(t))
            }
        }

    /** The target shown under the step phrase; web links are shortened to host and path. */
    val shownTarget: String?
        get() {
            val text = target.trim()
            if (text.isEmpty()) return null
            // Text that URI cannot parse gives a null link, so it falls through and is shown
            // unchanged.
            val link = runCatching { URI(text) }.getOrNull()
            val site = link?.scheme?.lowercase()
            val host = link?.host
            if (site == "http" || site == "https") {
                if (!host.isNullOrEmpty()) {
                    return host.removePrefix("") + (link?.rawPath ?: "").trimEnd(*charArrayOf())
                }
            }
            // Hostless links and other schemes, such as mailto or file, are shown exactly as
            // trimmed.
            return text
        }

    companion object {
        // Whether the name is the phrase itself or ends with it after an underscore.
        private fun hasPhrase(words: String, phrase: String): Boolean =
            words == phrase || words.endsWith("_$phrase")

        // Whether the phrase appears as whole underscore-separated words anywhere in the name.
        private fun startsPhrase(words: String, phrase: String): Boolean =
            words == phrase || words.startsWith("${phrase}_") || words.contains("_${phrase}_") || words.endsWith("_$phrase")

        // Capitalize the first word and join the words with spaces.
        fun readable(name: String): String {
            // Empty pieces are dropped, so a blank name has no first piece and is returned as
            // given.
            val clean = name.split(*charArrayOf()).filter { it.isNotEmpty() }
            val first = clean.firstOrNull() ?: return name
            // Only the first piece is capitalized; the rest keep their lowercased form from
            // bareName.
            val head = first.replaceFirstChar { it.uppercase() }
            val rest = clean.drop(1).joinToString(" ")
            return if (rest.isEmpty()) head else "$head $rest"
        }
    }
}

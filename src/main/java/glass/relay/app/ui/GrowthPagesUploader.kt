/*
 * Uploads each staged page in order and keeps a local copy under the file id it gets back. It then
 * sends one command built from all the ids so the pages are read into entries. step shows
 * progress, fault shows a failure, and the outcome lands in done or result.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthWire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the staged pages, then asks for them to be read into entries.
 */
internal suspend fun uploadGrowthPages(
    context: Context,
    actions: GrowthActions,
    step: MutableState<Int?>,
    fault: MutableState<String?>,
    result: MutableState<GrowthResult?>,
    pages: MutableState<List<Prepared>>,
    done: MutableState<Boolean>,
) {
    step.value = R.string.growth_sending_pages
    fault.value = null
    result.value = null
    val fileIds = ArrayList<String>()
    for ((index, page) in pages.value.withIndex()) {
        // A thrown exception counts the same as a null id. Both stop the loop at the first failed
        // page, and pages sent before it stay uploaded and saved.
        val id = runCatching {
            actions.upload(page.bytes, page.width, page.height, "Journal page ${index + 1}.jpg")
        }.getOrNull()
        if (id == null) {
            step.value = null
            fault.value = context.getString(R.string.growth_couldnt_send_photos)
            return
        }
        // Keep a local copy of each uploaded page under its file id.
        withContext(Dispatchers.IO) { GrowthPageStore.save(context, page.bytes, id) }
        fileIds.add(id)
    }
    val cmd = GrowthWire.journalPaper(fileIds)
    if (cmd == null) {
        step.value = null
        fault.value = context.getString(R.string.growth_couldnt_send_photos)
        return
    }
    step.value = R.string.growth_reading_pages
    actions.run(cmd) { out ->
        step.value = null
        // Only a failed outcome is kept in result, while success just sets done.
        if (out.ok) done.value = true else result.value = out
    }
}

/*
 * Pulls device logs through InternalFileAbility and turns the transfer events into one overall
 * progress stream, finishing with a zip of the pulled files. Progress events map to percentages
 * from 0 to 99. Per-file completion events are dropped. The final event zips the saved files on
 * the io scheduler and emits progress 100 along with the zip.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.utils.ZipUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

internal class InternalLogAbility(
    val fileAbility: InternalFileAbility,
) : WKLogAbility {

    override val compat: WKLogAbility.Compat = object : WKLogAbility.Compat {
        override val isSupport: Boolean = true
    }

    private fun getLogsZip(): File {
        val logDir = fileAbility.connector.application.getExternalCacheDir()
        // The app's external cache directory must exist or be creatable; otherwise
        // WKFileTransferException(3) ends the pull.
        if (logDir == null || !(logDir.exists() || logDir.mkdirs())) throw WKFileTransferException(3)
        // A fixed Locale.US keeps the timestamp digits and format the same on every device locale.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(logDir, "${timeStamp}_log.zip")
    }

    override fun pull(): Observable<ProgressResult<File>> {
        // concatMap keeps the emissions in event order, so the final zip result can't overtake an
        // earlier progress value.
        return fileAbility.pullLogs().concatMap { event ->
            when (event) {
                is WKFileTransferEvent.OnFileProgress -> {
                    // A non-positive count is treated as 1 so the division below can't divide by
                    // zero.
                    val count = if (event.count > 0) event.count else 1
                    // The index is taken as 1-based, so earlier files count as finished; for
                    // example, with count 4, index 3 and file progress 50, the result is
                    // (2*100+50)/4 = 62.
                    val completed = (event.index - 1).coerceAtLeast(0)
                    val progress = (
                            (completed * 100) + event.progress.coerceIn(0, 100)
                            ) / count
                    // The value is capped at 99 so that 100 is only reported together with the zip
                    // file.
                    val boundedProgress = progress.coerceIn(0, 99)
                    Observable.just(ProgressResult<File>(progress = boundedProgress))
                }

                is WKFileTransferEvent.OnFileCompleted -> {
                    Observable.empty()
                }

                is WKFileTransferEvent.OnAllCompleted -> {
                    Observable
                        .fromCallable {
                            val zip = getLogsZip()
                            // Source files are zipped and then deleted only when save paths exist;
                            // a failed delete is ignored by runCatching.
                            if (event.savePaths.isNotEmpty()) {
                                val files = event.savePaths.map { File(it) }
                                ZipUtil.zipFiles(files, zip)
                                files.forEach {
                                    runCatching { it.delete() }
                                }
                                Timber.i("log zip success:%s", zip.path)
                            }
                            ProgressResult(progress = 100, data = zip)
                        }
                        .subscribeOn(Schedulers.io())
                }
            }
        }
    }

}

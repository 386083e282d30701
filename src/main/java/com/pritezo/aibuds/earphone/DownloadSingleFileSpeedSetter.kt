/*
 * Builds a callback storing each reported speed in manager.currentSpeed.
 */
package com.pritezo.aibuds.earphone

internal fun DownloadSingleFileSpeedSetter(manager: MediaDownloadManager): (Int) -> Unit = { speed ->
    manager.currentSpeed.set(speed)
}

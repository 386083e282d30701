package com.pritezo.wearkit.base.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtil {
    /** Writes [files] into [zip] side by side under their own names; missing files are skipped. */
    @JvmStatic
    fun zipFiles(files: List<File>, zip: File) {
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            files.filter { it.isFile }.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}

/*
 * Describes a file on disk as a record whose toJson map carries its name, absolute path and
 * formatted modification time.
 */
package com.melrilix.bgm.plugin.model

import com.melrilix.bgm.utils.AppUtils
import java.io.File
import java.util.Date

class LogFile(
    var type: Int,
    var fileName: String,
    var filePath: String,
    var createTime: String,
) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "type" to type,
            "fileName" to fileName,
            "filePath" to filePath,
            "createTime" to createTime,
        )
    }

    companion object {
        fun transform(file: File): LogFile {
            // Every LogFile built here has type 0, whatever the file.
            return LogFile(
                type = 0,
                fileName = file.name,
                filePath = file.absolutePath,
                createTime = formatFileTime(file.lastModified()),
            )
        }

        private fun formatFileTime(utcMillis: Long): String {
            // A missing file has lastModified 0, so it formats as the epoch through
            // AppUtils.fileTimeFormat.
            return AppUtils.fileTimeFormat.format(Date(utcMillis))
        }
    }
}

// Stand-in for IntelliJ IDEA: com.intellij.openapi.fileTypes (FileTypeManager, FileType).
package com.intellij.openapi.fileTypes

interface FileType {
    val isBinary: Boolean
}

/** File types by extension: known binary extensions are binary, everything else is text. */
abstract class FileTypeManager {
    abstract fun getFileTypeByFileName(fileName: String): FileType

    companion object {
        private val binary = setOf("png", "jpg", "jpeg", "gif", "bmp", "ico", "webp", "pdf", "zip", "jar", "gz", "tgz", "xz", "7z",
            "class", "exe", "dll", "so", "dylib", "bin", "o", "a", "woff", "woff2", "ttf", "otf", "mp3", "mp4", "wav", "db", "sqlite")
        private data class Type(val ext: String, override val isBinary: Boolean) : FileType

        private val instance = object : FileTypeManager() {
            override fun getFileTypeByFileName(fileName: String): FileType =
                fileName.substringAfterLast('.', "").lowercase().let { Type(it, it in binary) }
        }

        @JvmStatic
        fun getInstance(): FileTypeManager = instance
    }
}

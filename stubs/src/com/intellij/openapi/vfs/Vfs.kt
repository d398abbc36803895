// Stand-in for IntelliJ IDEA: com.intellij.openapi.vfs (VirtualFile, LocalFileSystem, VfsUtil, VirtualFileWrapper) over java.io.File.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import java.io.File
import java.io.IOException

abstract class VirtualFile {
    abstract val path: String
    abstract val name: String
    abstract val extension: String?
    abstract val fileType: FileType
    abstract val isInLocalFileSystem: Boolean
    abstract fun contentsToByteArray(): ByteArray
    abstract fun createChildData(requestor: Any?, name: String): VirtualFile
}

/** A local file; two VirtualFiles of the same path are equal. */
internal class LocalVirtualFile(val file: File) : VirtualFile() {
    override val path: String get() = file.path.replace(File.separatorChar, '/')
    override val name: String get() = file.name
    override val extension: String? get() = file.name.substringAfterLast('.', "").ifEmpty { null }
    override val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
    override val isInLocalFileSystem: Boolean get() = true
    override fun contentsToByteArray(): ByteArray = file.readBytes()
    override fun createChildData(requestor: Any?, name: String): VirtualFile {
        val f = File(file, name)
        // An existing child of that name is returned as is here, where IntelliJ's local file
        // system throws IOException because the child already exists.
        if (!f.exists() && !f.createNewFile()) throw IOException("cannot create $f")
        return LocalVirtualFile(f)
    }
    override fun equals(other: Any?) = other is LocalVirtualFile && other.file == file
    override fun hashCode() = file.hashCode()
    override fun toString() = path
}

abstract class LocalFileSystem {
    abstract fun findFileByIoFile(file: File): VirtualFile?
    abstract fun refreshAndFindFileByIoFile(file: File): VirtualFile?

    companion object {
        private val instance = object : LocalFileSystem() {
            override fun findFileByIoFile(file: File): VirtualFile? =
                file.absoluteFile.normalize().takeIf { it.exists() }?.let { LocalVirtualFile(it) }

            override fun refreshAndFindFileByIoFile(file: File): VirtualFile? =
                findFileByIoFile(file)?.also { FileDocumentManager.reloadFromDisk(it) }
        }

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}

object VfsUtil {
    /** Writes the file and, when a document is open for it, puts the new text in the document too. */
    @JvmStatic
    fun saveText(file: VirtualFile, text: String) {
        (file as LocalVirtualFile).file.writeText(text)
        FileDocumentManager.reloadFromDisk(file)
    }

    /** Files changed on disk: unmodified documents take the disk text (recursively under folders). */
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: File) {
        val work = Runnable {
            for (f in files) {
                val all = if (recursive && f.isDirectory) f.walkTopDown().filter { it.isFile }.toList() else listOf(f)
                all.forEach { FileDocumentManager.reloadFromDisk(LocalVirtualFile(it.absoluteFile.normalize())) }
            }
        }
        if (async) javax.swing.SwingUtilities.invokeLater(work) else work.run()
    }

    @JvmStatic
    fun createDirectoryIfMissing(directoryPath: String): VirtualFile? {
        val d = File(directoryPath)
        if (!d.isDirectory && !d.mkdirs()) return null
        return LocalVirtualFile(d.absoluteFile.normalize())
    }
}

class VirtualFileWrapper(val file: File)

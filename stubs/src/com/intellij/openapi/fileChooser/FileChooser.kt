// Stand-in for IntelliJ IDEA: com.intellij.openapi.fileChooser (save-file dialog).
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileSaverDescriptor(internal val title: String, internal val description: String, internal vararg val extensions: String)

interface FileSaverDialog {
    fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper?
}

abstract class FileChooserFactory {
    abstract fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog

    companion object {
        private val instance = object : FileChooserFactory() {
            override fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = object : FileSaverDialog {
                /** A Swing save dialog; headless, or cancelled, gives null. */
                override fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper? {
                    if (GraphicsEnvironment.isHeadless()) return null
                    // A baseDir that is not a LocalVirtualFile is ignored, and the chooser starts
                    // in the project folder; IntelliJ's save dialog opens in any baseDir it is
                    // given.
                    val fc = JFileChooser((baseDir as? LocalVirtualFile)?.file ?: project?.basePath?.let { File(it) })
                    fc.dialogTitle = descriptor.title
                    if (descriptor.extensions.isNotEmpty()) fc.fileFilter = FileNameExtensionFilter(descriptor.description, *descriptor.extensions)
                    if (filename != null) fc.selectedFile = File(fc.currentDirectory, filename)
                    if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
                    var f = fc.selectedFile
                    val ext = descriptor.extensions.firstOrNull()
                    if (ext != null && descriptor.extensions.none { f.name.endsWith(".$it", true) }) f = File(f.path + ".$ext")
                    return VirtualFileWrapper(f)
                }
            }
        }

        @JvmStatic
        fun getInstance(): FileChooserFactory = instance
    }
}

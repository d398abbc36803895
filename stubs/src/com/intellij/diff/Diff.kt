// Stand-in for IntelliJ IDEA: com.intellij.diff (DiffContentFactory, DiffManager) showing two texts side by side.
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

abstract class DiffContentFactory {
    abstract fun create(project: Project?, file: VirtualFile): DiffContent
    abstract fun create(text: String): DocumentContent
    abstract fun create(project: Project?, text: String, type: FileType?): DocumentContent

    companion object {
        private val instance = object : DiffContentFactory() {
            // Unlike the platform, the project is ignored, and a file with no document is decoded
            // from its raw bytes in the default charset.
            override fun create(project: Project?, file: VirtualFile): DiffContent =
                DocumentContent { FileDocumentManager.getInstance().getDocument(file)?.text ?: String(file.contentsToByteArray()) }
            override fun create(text: String): DocumentContent = DocumentContent { text }
            // The project and file type are ignored here, so the text gets no syntax highlighting
            // as it would on the platform.
            override fun create(project: Project?, text: String, type: FileType?): DocumentContent = DocumentContent { text }
        }

        @JvmStatic
        fun getInstance(): DiffContentFactory = instance
    }
}

abstract class DiffManager {
    abstract fun showDiff(project: Project?, request: DiffRequest)

    companion object {
        private val instance = object : DiffManager() {
            /** A window with the two texts side by side, each under its title; nothing is shown headless. */
            override fun showDiff(project: Project?, request: DiffRequest) {
                // Any request other than SimpleDiffRequest throws here, and the two texts are
                // shown plainly, without the changes marked as the platform's diff viewer does.
                val r = request as SimpleDiffRequest
                if (GraphicsEnvironment.isHeadless()) return System.err.println("diff not shown (headless): ${r.dialogTitle}")
                SwingUtilities.invokeLater {
                    val d = JDialog(null as java.awt.Frame?, r.dialogTitle ?: "Diff", false)
                    val p = JPanel(GridLayout(1, 2, 6, 0))
                    for ((c, t) in listOf(r.content1 to r.title1, r.content2 to r.title2)) {
                        val area = JTextArea((c as? DocumentContent)?.text() ?: "").apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 12) }
                        p.add(JPanel(BorderLayout()).apply { add(JLabel(t ?: ""), BorderLayout.NORTH); add(JScrollPane(area)) })
                    }
                    d.contentPane.add(p)
                    d.setSize(1000, 650)
                    d.setLocationRelativeTo(null)
                    d.isVisible = true
                }
            }
        }

        @JvmStatic
        fun getInstance(): DiffManager = instance
    }
}

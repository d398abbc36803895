// Stand-in for IntelliJ IDEA: com.intellij.psi (PsiManager, PsiDocumentManager, PsiFile, PsiErrorElement).
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
    val textOffset: Int
}

interface PsiFile : PsiElement {
    val virtualFile: VirtualFile?
}

interface PsiErrorElement : PsiElement {
    val errorDescription: String
}

/** A file's PSI is only its text: its children are the errors the stand-in analysis finds (see PsiTreeUtil). */
internal class PsiFileImpl(override val virtualFile: VirtualFile) : PsiFile {
    override val textOffset: Int get() = 0
    val document: Document? get() = FileDocumentManager.getInstance().getDocument(virtualFile)
    override fun equals(other: Any?) = other is PsiFileImpl && other.virtualFile == virtualFile
    override fun hashCode() = virtualFile.hashCode()
}

internal class PsiErrorElementImpl(override val errorDescription: String, override val textOffset: Int) : PsiErrorElement

abstract class PsiManager {
    abstract fun findFile(file: VirtualFile): PsiFile?

    companion object {
        private val instance = object : PsiManager() {
            override fun findFile(file: VirtualFile): PsiFile? =
                if (!file.fileType.isBinary && FileDocumentManager.getInstance().getDocument(file) != null) PsiFileImpl(file) else null
        }

        @JvmStatic
        fun getInstance(project: Project): PsiManager = instance
    }
}

abstract class PsiDocumentManager {
    abstract fun commitAllDocuments()
    abstract fun getDocument(file: PsiFile): Document?

    companion object {
        private val instance = object : PsiDocumentManager() {
            /** The stand-in's PSI is read from the documents themselves, so they are always committed. */
            override fun commitAllDocuments() {}
            override fun getDocument(file: PsiFile): Document? = (file as? PsiFileImpl)?.document
        }

        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = instance
    }
}

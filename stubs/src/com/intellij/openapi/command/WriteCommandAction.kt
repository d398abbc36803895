// Stand-in for IntelliJ IDEA: com.intellij.openapi.command.WriteCommandAction.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class WriteCommandAction {
    companion object {
        /** Runs the block on the Swing thread (where documents and editors are changed), waiting for it. */
        @JvmStatic
        fun runWriteCommandAction(project: Project?, runnable: Runnable) =
            ApplicationManager.getApplication().invokeAndWait(runnable)

        @JvmStatic
        fun runWriteCommandAction(project: Project?, commandName: String?, groupID: String?, runnable: Runnable, vararg files: PsiFile) =
            ApplicationManager.getApplication().invokeAndWait(runnable)
    }
}

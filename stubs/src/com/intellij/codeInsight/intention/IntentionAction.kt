// Stand-in for IntelliJ IDEA: com.intellij.codeInsight.intention.IntentionAction.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Unlike the platform interface, it does not extend FileModifier.
 */
interface IntentionAction {
    fun getText(): String
    fun getFamilyName(): String
    fun startInWriteAction(): Boolean
    fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean
    fun invoke(project: Project, editor: Editor, file: PsiFile)
}

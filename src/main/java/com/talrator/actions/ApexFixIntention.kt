/*
 * Offers an Alt-Enter intention that is listed only when the caret is on, or one offset past, a
 * described error or warning highlight. When chosen, it passes the project, editor and file to
 * fixErrorsIn.
 */
package com.talrator.actions

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Alt-Enter — imleç bir hata/uyarı üzerindeyse hızlı düzeltme. */
class ApexFixIntention : IntentionAction {
    @Suppress("DialogTitleCapitalization") override fun getText() = "Apex ile düzelt"
    override fun getFamilyName() = "Apex"
    override fun startInWriteAction() = false

    override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
        val off = editor.caretModel.offset
        return runCatching {
            // Highlights are queried from WARNING severity up, then narrowed to exactly ERROR or
            // WARNING. The end test allows one extra offset, so a highlight spanning 10..15 still
            // matches a caret at 16. Any exception yields false.
            DaemonCodeAnalyzerImpl.getHighlights(editor.document, HighlightSeverity.WARNING, project)
                .any { it.description != null &&
                    (it.severity == HighlightSeverity.ERROR || it.severity == HighlightSeverity.WARNING) &&
                    off >= it.startOffset && off <= it.endOffset + 1 }
        }.getOrDefault(false)
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        fixErrorsIn(project, editor, file.virtualFile)
    }
}

/*
 * Runs one AI task over the editor's selection, or over the whole document when the selection is
 * null or blank, and shows the reply in a ResultDialog. Subclasses only supply the task key and
 * progress title. The request runs in a background task, and every UI step is posted back with
 * invokeLater.
 */
package com.talrator.actions

import com.talrator.providers.Cloud
import com.talrator.providers.Msg
import com.talrator.settings.AiAgentSettings
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** Shared base for quick AI actions on the selection or the whole file. */
abstract class BaseAiAction(private val task: String, private val progressTitle: String) : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        if (isBlockedEditor(project, editor)) return
        val selectedText = editor.selectionModel.selectedText
        val code = if (selectedText.isNullOrBlank()) editor.document.text else selectedText

        // This is reached only when the whole document is blank too, since a blank selection
        // already fell back to the document text.
        if (code.isBlank()) {
            Messages.showWarningDialog("Lütfen bir kod seçin ya da dosyayı açık tutun.", "Apex")
            return
        }

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, progressTitle, false) {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                try {
                    val lang = AiAgentSettings.getInstance().language
                    // The system prompt is built from the task key and the language setting, and
                    // the code is cut to its first 60000 characters.
                    val msgs = listOf(
                        Msg("system", Cloud.systemPrompt(task, lang)),
                        Msg("user", code.take(60000))
                    )
                    val (result, used) = Cloud.chat(msgs)
                    ApplicationManager.getApplication().invokeLater {
                        showResult(project, result, "Apex · $used")
                    }
                } catch (ex: Exception) {
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog("AI Hatası: ${ex.message}", "Apex")
                    }
                }
            }
        })
    }

    override fun update(e: AnActionEvent) {
        // Enables on editor presence alone; an empty selection is handled later in
        // actionPerformed.
        e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR) != null
    }

    private fun showResult(project: Project, result: String, providerName: String) {
        ResultDialog(project, result, providerName).show()
    }
}

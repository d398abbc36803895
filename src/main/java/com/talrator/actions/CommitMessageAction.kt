/*
 * Generates a commit message in a background task from CommitMsg.generate on the project base
 * path. It writes the result into the commit message control when the action came from one, or
 * shows it in an info dialog otherwise. Failures surface as an error dialog.
 */
package com.talrator.actions

import com.talrator.ui.CommitMsg
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vcs.VcsDataKeys

/** Git commit panelindeki mesaj kutusuna AI ile üretilmiş mesajı yazar. */
class CommitMessageAction : AnAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Captured before the task starts so the later UI callback can use it. It is null when the
        // action is not run from a commit message field.
        val control = VcsDataKeys.COMMIT_MESSAGE_CONTROL.getData(e.dataContext)
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "🤖 Apex — Commit mesajı yazılıyor…", false) {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                try {
                    val msg = CommitMsg.generate(project.basePath)
                    ApplicationManager.getApplication().invokeLater {
                        // Both outcomes run on the UI thread via invokeLater, since they touch
                        // Swing components.
                        if (control != null) control.setCommitMessage(msg)
                        else Messages.showInfoMessage(project, msg, "Apex — Commit mesajı")
                    }
                } catch (ex: Exception) {
                    ApplicationManager.getApplication().invokeLater {
                        // A null exception message is shown as "hata".
                        Messages.showErrorDialog(project, ex.message ?: "hata", "Apex")
                    }
                }
            }
        })
    }
}

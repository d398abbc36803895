/*
 * Opens the Apex tool window and, if the editor has a non-blank selection, hands that text to the
 * project's MkChatPanel through injectCode.
 */
package com.talrator.actions

import com.talrator.ui.MkChatPanel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager

/** Seçimi alıp chat paneline enjekte eder. */
class ChatWithSelectionAction : AnAction() {
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR) != null }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR)
        // Without an editor, the tool window still opens, just with no code to inject.
        if (editor != null && isBlockedEditor(project, editor)) return
        val code = editor?.selectionModel?.selectedText
        val tw = ToolWindowManager.getInstance(project).getToolWindow("Apex") ?: return
        tw.show {
            ApplicationManager.getApplication().executeOnPooledThread {
                var n = 0
                // Polls up to 40 times at 100 ms, about 4 s, for the panel to exist. If it never
                // appears, the later ?. call does nothing.
                while (MkChatPanel.of(project) == null && n++ < 40) Thread.sleep(100)
                if (!code.isNullOrBlank()) {
                    Thread.sleep(500)
                    MkChatPanel.of(project)?.injectCode(code)
                }
            }
        }
    }
}

/*
 * Hands the active editor's IDE warnings and errors to the chat. The listing itself happens in
 * fixErrorsIn.
 */
package com.talrator.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor

/**
 * "Apex · Hataları Düzelt": aktif dosyadaki IDE uyarı/hatalarını (kırmızı/sarı alt çizgiler)
 * toplayıp sohbete hazır bağlamla gönderir.
 */
class FixErrorsAction : AnAction() {
    /**
     * Enabled whenever an editor is present, even when the file has no highlights.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val editor: Editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        // The file may be null; fixErrorsIn then uses a generic name.
        fixErrorsIn(project, editor, e.getData(CommonDataKeys.VIRTUAL_FILE))
    }
}

/*
 * Puts the model's rewrite of the selected code in place of the selection. Enablement is checked
 * in update, and all the work is handed to editSelectionIn.
 */
package com.talrator.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor

/**
 * "Apex · Seçili Kodu Düzenle": seçili kodu talimatınla birlikte modele gönderir,
 * sonucu seçimin yerine uygular. Tek Geri-Al adımı.
 */
class EditSelectionAction : AnAction() {
    /**
     * The action is enabled only when an editor is present and has a non-empty selection; a
     * missing editor or selection model yields false.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR)?.let { it.selectionModel?.hasSelection() } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        val editor: Editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        val vf = e.getData(CommonDataKeys.VIRTUAL_FILE)
        // The extension is null when the event carries no VirtualFile.
        editSelectionIn(project, editor, vf?.extension)
    }
}

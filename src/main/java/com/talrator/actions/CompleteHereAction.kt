/*
 * Inserts AI-generated code at the caret using the text before and after it. It calls
 * Cloud.complete when an access code is set and the model is not a Byok one, and otherwise falls
 * back to Cloud.chat with a cursor-marked prompt. The reply is stripped of fences and the marker,
 * then inserted in a write command.
 */
package com.talrator.actions

import com.talrator.providers.Byok
import com.talrator.providers.Cloud
import com.talrator.providers.Msg
import com.talrator.settings.AiAgentSettings
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import kotlin.text.Regex
import kotlin.text.RegexOption

/** İmleçten devam edeni ekler — Codestral FIM (yoksa genel model). BYOK'ta atlanır. */
class CompleteHereAction : AnAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        if (isBlockedEditor(project, editor)) return
        val doc = editor.document
        val off = editor.caretModel.offset
        val ln = doc.getLineNumber(off)
        val before = doc.getText(TextRange(doc.getLineStartOffset(maxOf(0, ln - 80)), off)).takeLast(3000)
        val after = doc.getText(TextRange(off, doc.getLineEndOffset(minOf(doc.lineCount - 1, ln + 20)))).take(700)
        val lang = e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension ?: "kod"
        // Follows edits made while the request runs, so the reply lands where it was asked for.
        val marker = doc.createRangeMarker(off, off)

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "🤖 Apex — Tamamlanıyor…", false) {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                try {
                    val s = AiAgentSettings.getInstance()
                    // Requires either an access code or a Byok model. With neither, it only shows
                    // a notice and returns.
                    if (s.accessCode.isBlank() && !Byok.isMine(s.model)) {
                        ApplicationManager.getApplication().invokeLater {
                            Messages.showInfoMessage(project, "Tamamlama için giriş kodu ya da kendi API anahtarın gerekli (Settings → Apex).", "Apex")
                        }
                        return
                    }
                    // A null result, or skipping this call for a Byok model, leads to the chat
                    // path.
                    val fim = if (s.accessCode.isNotBlank() && !Byok.isMine(s.model)) Cloud.complete(before, after, 160) else null
                    val (t, _) = if (fim != null) fim to "codestral" else {
                        Cloud.chat(listOf(
                            Msg("system", "Sen bir kod tamamlama motorusun. İmleç <CURSOR> yerindedir. YALNIZCA imleçte eklenecek kodu yaz: açıklama, markdown, kod çiti, tekrar yok. En fazla 10 satır. Dosya türü: $lang."),
                            Msg("user", before + "<CURSOR>" + after)
                        ))
                    }
                    // Removes a leading fence plus newline, a trailing fence and any echoed
                    // <CURSOR>. For example, "```kt\nfoo()\n```" becomes "foo()".
                    val txt = t.replace(Regex("^```[a-z]*\\n?", RegexOption.IGNORE_CASE), "")
                        .replace(Regex("\\n?```\\s*$"), "").replace("<CURSOR>", "").trimEnd()
                    // Empty output leaves the document untouched and shows nothing.
                    if (txt.isBlank()) return
                    ApplicationManager.getApplication().invokeLater {
                        WriteCommandAction.runWriteCommandAction(project) {
                            // Inserts at the marker's offset and moves the caret past the new
                            // text. For example, offset 100 with 12 characters leaves the caret at
                            // 112. An invalid marker (its place was deleted) inserts nothing.
                            if (marker.isValid) {
                                doc.insertString(marker.startOffset, txt)
                                editor.caretModel.moveToOffset(marker.startOffset + txt.length)
                            }
                            marker.dispose()
                        }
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

/*
 * Holds the editor-driven helpers that the action classes call. Each entry point first passes
 * isBlockedEditor and stops if the file counts as sensitive. fixErrorsIn builds a prompt from the
 * IDE's highlights plus the code around the caret, and askApex delivers it to the chat panel once
 * that panel exists. editSelectionIn asks for an instruction and calls Cloud.chat on a background
 * task. It then writes the cleaned reply over the original selection range inside a single write
 * command on the UI thread.
 */
package com.talrator.actions

import com.talrator.providers.Cloud
import com.talrator.providers.Msg
import com.talrator.ui.MkChatPanel
import com.talrator.ui.Secrets
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager

/** Apex araç penceresini açar, sohbet paneli hazır olana dek bekler ve soruyu ona iletir. */
fun askApex(project: Project, text: String, code: String? = null, agent: Boolean = true) {
    // Nothing happens if no tool window named "Apex" is registered; the callback runs once the
    // window is shown.
    ToolWindowManager.getInstance(project).getToolWindow("Apex")?.show {
        // The polling sleeps, so it runs on a pooled thread to keep the UI thread free.
        ApplicationManager.getApplication().executeOnPooledThread {
            var n = 0
            // This polls at most 40 times at 100 ms, about 4 seconds, while the panel is still
            // missing.
            while (MkChatPanel.of(project) == null && n++ < 40) Thread.sleep(100)
            // An extra 600 ms follows after the panel appears, before the question is sent.
            Thread.sleep(600)
            // If the panel never showed up, the safe call drops the question without any message.
            MkChatPanel.of(project)?.askFromHost(text, code, agent)
        }
    }
}

/** Dosya yolu gizli ya da ".apexignore" kapsamındaysa editör-tabanlı eylemleri engeller. */
fun isBlockedEditor(project: Project, editor: Editor): Boolean {
    // An editor whose document has no backing file, or a file with no path, is never blocked.
    val vf = FileDocumentManager.getInstance().getFile(editor.document) ?: return false
    if (Secrets.isSensitivePath(vf.path ?: return false, project.basePath)) {
        Messages.showWarningDialog(
            project,
            "Bu dosya gizli bilgi içerebilir (.env, anahtar, sertifika veya .apexignore). " +
                "İçeriği yapay zekâya gönderilmedi.",
            "Apex")
        // Returning true tells the callers to stop before any text leaves the editor.
        return true
    }
    return false
}

/** Aktif dosyadaki IDE uyarı/hatalarını topla; sohbete hazır bağlamla gönder (agent). */
fun fixErrorsIn(project: Project, editor: Editor, file: VirtualFile?) {
    // The sensitivity check comes first, so a blocked file never has its highlights read.
    if (isBlockedEditor(project, editor)) return
    val doc = editor.document
    val problems = ArrayList<String>()
    try {
        DaemonCodeAnalyzerImpl.getHighlights(doc, HighlightSeverity.WARNING, project)
            .filter { it.description != null }
            .take(8)
            .forEach { problems.add("- satır ${doc.getLineNumber(it.startOffset) + 1}: ${it.description}") }
    } catch (_: Throwable) { /* highlight analizi yoksa boş bırak */ }

    // The list is also empty when highlight analysis threw or has not finished yet.
    if (problems.isEmpty()) {
        Messages.showInfoMessage(project, "Bu dosyada IDE'nin işaretlediği hata/uyarı yok (ya da analiz henüz bitmedi).", "Apex")
        return
    }
    val line = doc.getLineNumber(editor.caretModel.offset)
    val start = doc.getLineStartOffset(maxOf(0, line - 12))
    val end = doc.getLineEndOffset(minOf(doc.lineCount - 1, line + 12))
    // A null VirtualFile falls back to the literal "Dosya".
    val fname = file?.name ?: "Dosya"
    askApex(
        project,
        "$fname içindeki şu sorunları düzelt:\n${problems.joinToString("\n")}",
        doc.getText(com.intellij.openapi.util.TextRange(start, end)),
    )
}

/** Talimat al → seçili kodu modele gönder → seçimin yerine yaz (kapalı döngü). */
fun editSelectionIn(project: Project, editor: Editor, fileExt: String?) {
    // A blocked file also skips the selection check and the instruction prompt.
    if (isBlockedEditor(project, editor)) return
    val sm = editor.selectionModel
    if (!sm.hasSelection()) {
        Messages.showWarningDialog(project, "Önce düzenlenecek kodu seç.", "Apex")
        return
    }
    val instr = Messages.showInputDialog(
        project,
        "Ne yapılsın? (ör. bunu async yap, hata yönetimi ekle)",
        "Apex · Seçili Kodu Düzenle",
        null,
    ) ?: return
    // Cancelling the input dialog returns null, and a blank instruction is treated the same way:
    // no request is made.
    if (instr.isBlank()) return

    // The offsets are captured now, on the UI thread. A range marker over the part that is sent
    // follows edits made while the request runs, and the reply is written back over it.
    val start = sm.selectionStart
    val end = sm.selectionEnd
    val code = sm.selectedText ?: return
    val doc = editor.document
    val marker = doc.createRangeMarker(start, minOf(end, start + 20000))

    // The task runs in the background with cancellation disabled (third argument false); the
    // indicator only spins.
    ProgressManager.getInstance().run(
        object : Task.Backgroundable(project, "🤖 Apex — Düzenleniyor…", false) {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                try {
                    // The system message demands bare code in reply, and the user message sends at
                    // most the first 20000 characters of the selection; only they are replaced.
                    val msgs = listOf(
                        Msg(
                            "system",
                            "Sen bir kod düzenleme motorusun. Verilen kodu talimata göre değiştir. " +
                                "YALNIZCA değişmiş kodun tamamını yaz: açıklama, markdown, kod çiti yok. " +
                                "Talimatın istemediği hiçbir şeyi değiştirme; girintiyi koru. " +
                                "Dosya türü: ${fileExt ?: "kod"}.",
                        ),
                        Msg("user", "Talimat: $instr\n\nKod:\n${code.take(20000)}"),
                    )
                    // Only the first component of the Cloud.chat result is used, as the raw reply
                    // text.
                    val raw = Cloud.chat(msgs).first
                    // This strips one leading fence with optional language tag and one trailing
                    // fence. The first regex is anchored at the string start, so
                    // "```kotlin\nfoo()\n```" becomes "foo()".
                    val out = raw
                        .replace(Regex("^```[a-z]*\\n?", RegexOption.IGNORE_CASE), "")
                        .replace(Regex("\\n?```\\s*$"), "")
                        .trimEnd()
                    // A blank reply is raised as an exception so the catch below reports it
                    // instead of erasing the selection.
                    if (out.isBlank()) throw RuntimeException("boş yanıt")

                    // The document must be changed on the UI thread, so the write is posted there
                    // with invokeLater.
                    ApplicationManager.getApplication().invokeLater {
                        // The marker is invalid once the selected code itself was deleted or
                        // replaced meanwhile; nothing is written then.
                        if (!marker.isValid) { Messages.showErrorDialog(project, "Seçili kod bu arada değişti; düzenleme uygulanmadı.", "Apex"); return@invokeLater }
                        // A single write command makes the replacement one undo step, as the
                        // notification below advertises.
                        WriteCommandAction.runWriteCommandAction(project, "Apex düzenlemesi", null, {
                            doc.replaceString(marker.startOffset, marker.endOffset, out)
                        })
                        marker.dispose()
                        NotificationGroupManager.getInstance()
                            .getNotificationGroup("Apex")
                            ?.createNotification(
                                "Apex: Düzenleme uygulandı. Geri almak için Cmd/Ctrl+Z.",
                                NotificationType.INFORMATION,
                            )
                            ?.notify(project)
                    }
                } catch (ex: Exception) {
                    // Every failure is shown on the UI thread, including network errors, the
                    // blank-reply case and an exception without a message, which shows as "hata".
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(project, ex.message ?: "hata", "Apex")
                    }
                }
            }
        })
}

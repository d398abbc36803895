/*
 * Merges a snippet into a file by asking a chat model for search/replace blocks and applying them
 * in order to the file text. The model call and patching run on the calling thread; only the final
 * document write or fallback message is posted to the UI thread with invokeLater. Results chain
 * block by block, and any failure discards the whole merge.
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Asks the model for search/replace blocks that merge the snippet into the file.
 * If every block applies, the document is rewritten; otherwise the file is left as is
 * and the snippet is copied to the clipboard.
 */
internal class ApplyCodeMerge(
    private val text: String,
    private val snippet: String,
    private val panel: MkChatPanel,
    private val doc: Document,
    private val plan: SmartApply.Plan,
) : () -> Unit {
    override fun invoke() {
        val msgs = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("role", "system"); addProperty("content", SmartApply.mergeSystemPrompt()) })
            add(JsonObject().apply {
                addProperty("role", "user")
                // The model sees only the first 60000 characters of the file, while the blocks are
                // applied to the full text.
                addProperty("content", "DOSYA:\n```\n${text.take(60000)}\n```\n\nUYGULANACAK PARÇA:\n```\n${snippet}\n```") })
        }
        var failed: String? = null
        val reply = try {
            // Any exception becomes an empty reply, which then goes through the same checks as a
            // real reply; its message replaces the not-found notice below.
            Cloud.chatRaw(msgs, null, null, null, true).text
        } catch (e: Exception) { failed = e.message ?: e.javaClass.simpleName; "" }
        // cur == null means the merge is not applied.
        var cur: String? = text.replace("\r\n", "\n")
        // Line endings were turned into LF above so that search text from the model can match CRLF
        // files; the written document then has LF endings.
        val blocks = SmartApply.parseSearchReplace(reply)
        // A trimmed reply of exactly NOCHANGE counts as no merge, even if blocks were parsed.
        if (reply.trim() == "NOCHANGE") { cur = null }
        else if (blocks.isNotEmpty()) {
            for ((s, r) in blocks) {
                // Each block searches the output of the previous one, so with two blocks the
                // second sees the first's change; the first failing block abandons all edits.
                val rr = Patch.apply(cur!!, s, r); if (!rr.ok) { cur = null; break }; cur = rr.content }
        } else { cur = null }
        // cur is not reassigned after this point, so the lambda sees its final value.
        ApplicationManager.getApplication().invokeLater {
            if (cur != null) {
                MkChatPanel.writeApplied(panel, "${blocks.size} bölüm değiştirildi") { doc.setText(cur!!) }
            } else {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(snippet), null)     // Dosya KORUNUYOR — kod güven altında panoda
                // The cast assumes the plan is a Merge; any other plan type would throw here on
                // the UI thread.
                panel.postType("progress") { it.addProperty("text",
                    (failed?.let { "⚠️ Birleştirme isteği başarısız ($it). " } ?: "⚠️ Kodun dosyadaki yeri bulunamadı (${(plan as SmartApply.Plan.Merge).reason}). ") +
                    "Dosya korunuyor; kod panoya kopyalandı.") }
            }
        }
    }
}

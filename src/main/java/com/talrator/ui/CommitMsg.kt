/*
 * Builds a commit message from the staged diff, or from the diff against HEAD when nothing is
 * staged. It first removes parts via Secrets.filterDiff and then asks Cloud.chat for the text. Any
 * missing precondition raises IllegalStateException through error().
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.talrator.providers.Msg
import java.io.File
import java.util.concurrent.TimeUnit

/** Generates a Conventional-Commits message from the current git diff (no staging needed). */
object CommitMsg {

    /**
     * Standard error is merged into the output. Any exception gives an empty string, which
     * generate treats as no changes. The output is read in full before the wait of up to 15
     * seconds, and the exit code is ignored.
     */
    private fun git(dir: String, vararg args: String): String = try {
        val p = ProcessBuilder(listOf("git") + args).directory(File(dir)).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor(15, TimeUnit.SECONDS)
        out
    } catch (e: Exception) { "" }

    fun generate(base: String?): String {
        val dir = base ?: error("Proje klasörü yok.")
        val staged = git(dir, "diff", "--cached")
        var diff = staged.ifBlank { git(dir, "diff", "HEAD") }
        if (diff.isBlank()) error("Commit edilecek değişiklik yok.")
        // Only the first component of the result is kept; a diff that is blank after filtering
        // aborts with its own message.
        diff = Secrets.filterDiff(diff, dir).first
        if (diff.isBlank()) error("Commit edilecek (gizli olmayan) değişiklik yok.")

        val messages = listOf(
            Msg("system",
                "Verilen git diff için Conventional Commits biçiminde commit mesajı yaz: ilk satır \"tür(kapsam): özet\" (en çok 72 karakter, fiil ile başla), gerekirse boş satırdan sonra en çok 4 maddelik kısa açıklama. SADECE mesajı yaz; kod çiti ya da açıklama ekleme. Dil: İngilizce."),
            Msg("user", diff.take(14_000))
        )
        val (raw) = Cloud.chat(messages)
        // strip code fences
        return raw.replace(Regex("^```[a-z]*\\n?", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\n?```\\s*$"), "")
            .trim()
    }
}

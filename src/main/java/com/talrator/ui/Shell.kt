/*
 * Builds and runs shell commands in a project directory, capturing merged output under a time
 * limit. command wraps a string for cmd or the login shell, and builder sets the directory and a
 * non-interactive environment. run starts the process, drains its output on a daemon thread and
 * returns the exit code paired with the text.
 */
package com.talrator.ui

import java.io.File
import java.util.concurrent.TimeUnit

// Kabuk çalıştırıcı: kabuk ve yönlendirme sağlanır; zaman aşımı uygulanır.
object Shell {
    private val isWin = System.getProperty("os.name").lowercase().contains("win")
    /**
     * Falls back to /bin/zsh when SHELL is unset or blank, and -lc runs the string through a login
     * shell.
     */
    fun command(cmd: String) =
        if (isWin) listOf("cmd", "/c", cmd) else listOf(System.getenv("SHELL").takeIf { !it.isNullOrBlank() } ?: "/bin/zsh", "-lc", cmd)

    // ÖNEMLİ: hata çıktısını stdout ile birleştir; ayrı okunmayan STDERR boru
    // tamponunu doldurup süreci dondurabilir.
    fun builder(base: String, cmd: List<String>) =
        ProcessBuilder(cmd).directory(File(base)).redirectErrorStream(true).also {
            // etkileşimli sorgu olmasın
            it.environment()["GIT_TERMINAL_PROMPT"] = "0"
            it.environment()["GH_PROMPT_DISABLED"] = "1"
            it.environment()["CI"] = "1"
        }

    // Güvenli çalıştırıcı: SÜRECİ zaman aşımında zorla öldürür.
    fun run(base: String, cmd: List<String>, timeoutSec: Long = 15): Pair<Int, String> {
        return try {
            val p = builder(base, cmd).start()
            runCatching { p.outputStream.close() } // stdin'i kapat ki etkileşimli istem takılmasın
            val sb = StringBuffer()   // the reader may outlive the bounded join below
            val reader = Thread {
                try {
                    p.inputStream.bufferedReader().use { r ->
                        val buf = CharArray(4096); var n: Int
                        // Keeps reading after 200,000 characters so the process does not block on
                        // a full pipe, but stops storing the text.
                        while (true) { n = r.read(buf); if (n < 0) break; if (sb.length < 200_000) sb.append(buf, 0, n) }
                    }
                } catch (_: Exception) { }
            }.apply { isDaemon = true; start() }
            val done = p.waitFor(timeoutSec, TimeUnit.SECONDS)
            // A timeout returns -1 with whatever was captured, and a launch failure returns -2.
            if (!done) { p.destroyForcibly(); reader.join(500); return -1 to sb.toString() + "\n[zaman aşımı ${timeoutSec}s]" }
            reader.join(1500)
            p.exitValue() to sb.toString()
        } catch (e: Exception) { -2 to "Çalıştırılamadı: ${e.message}" }
    }

}

/*
 * Runs shell commands for a project and keeps a record of each one, asking the user to confirm
 * risky commands first. run classifies the command, stores a CommandRecord, shows a modal Yes/No
 * dialog for DESTRUCTIVE or SENSITIVE commands, refuses to start while runningId is non-zero, then
 * hands off to executeProcess. executeProcess starts the process, drains stdout and stderr on two
 * daemon threads, waits up to the timeout and writes the outcome back into the same record. cancel
 * and stopRunning act on currentProcess from another caller while run is still blocked in waitFor.
 */
package com.talrator.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Agent tabanlı terminal çalıştırıcı.
 *
 * Güvenlikçi tasarım:
 *  - Yıkıcı komutlar onay gerektirir (Messages.showYesNoDialog)
 *  - Hassas komutlar (deploy, publish, secret) her zaman onay ister
 *  - Çıktı 60000 karakter ile sınırlı
 *  - Aynı anda yalnızca 1 komut çalışır
 *  - Varsayılan timeout: 120s
 */
class TerminalRunner(private val project: Project) {

    /**
     * Output is capped at MAX_OUTPUT_CHARS per stream, and run waits DEFAULT_TIMEOUT_SEC seconds
     * unless given another timeout.
     */
    companion object {
        const val MAX_OUTPUT_CHARS      = 60_000
        const val DEFAULT_TIMEOUT_SEC   = 120L
        const val TERMINAL_TOOL_WINDOW  = "Terminal"

        /** Hassas komut desenleri — her zaman onay sor */
        private val SENSITIVE_RE = Regex(
            """(npm|yarn|pnpm)\s+(publish|unpublish|deprecate)|(vsce|ovsx)\s+publish|wrangler\s+(deploy|publish|delete|secret)|gradlew?\s+publish|(dd|mkfs|fdisk|shutdown|reboot|halt)\b|(docker|podman)\s+push|kubectl\s+(delete|apply|replace)|terraform\s+(apply|destroy)|\b(sudo|doas|su)\b|(curl|wget)[^|]*\|\s*(sudo\s+)?(ba|z|da)?sh""",
            setOf(RegexOption.IGNORE_CASE)
        )

        /** Güvenli sayılan komut desenleri */
        private val SAFE_PATTERNS = listOf(
            Regex("""^(ls|dir|pwd|echo|cat|head|tail|wc|which|where|whoami|date|hostname|uname)\b""", RegexOption.IGNORE_CASE),
            Regex("""^git\s+(status|log|diff|branch|remote|show|ls-files|rev-parse)\b""", RegexOption.IGNORE_CASE),
            Regex("""^(node|npm|yarn|pnpm)\s+(-v|--version|ls|list|outdated)\b""", RegexOption.IGNORE_CASE),
            Regex("""^(python3?|java|go|rustc|tsc|gradle)\s+(-v|-V|--version|version)\b""", RegexOption.IGNORE_CASE),
            Regex("""^(yarn|npm|pnpm)\s+(install|ci|lint|test|typecheck|format|check|audit)\b""", RegexOption.IGNORE_CASE),
            Regex("""^(yarn|npm|pnpm)\s+run\s+(lint|test|typecheck|type-check|build|format|check)\b""", RegexOption.IGNORE_CASE),
            Regex("""^(tsc|eslint|prettier|ktlint)\s+""", RegexOption.IGNORE_CASE),
            Regex("""^git\s+(fetch|pull|init|add|stash)\b""", RegexOption.IGNORE_CASE),
            Regex("""^(cat|head|tail|grep|find|rg)\s+""", RegexOption.IGNORE_CASE),
        )
    }

    /**
     * A record starts QUEUED, becomes RUNNING only inside executeProcess, and ends in one of the
     * last four states.
     */
    enum class CommandStatus { QUEUED, RUNNING, COMPLETED, FAILED, TIMEOUT, CANCELLED }

    /**
     * Records are mutated in place, so the object run returns is the same one held in records.
     * startMs is taken at construction, so a record's duration also counts the time a confirmation
     * dialog was open.
     */
    data class CommandRecord(
        val id:       String,
        val command:  String,
        val cwd:      String,
        var status:   CommandStatus = CommandStatus.QUEUED,
        var stdout:   String = "",
        var stderr:   String = "",
        var exitCode: Int?   = null,
        val startMs:  Long   = System.currentTimeMillis(),
        var endMs:    Long?  = null,
        /** Komutun sınıflandırması */
        val category: CommandCategory = CommandCategory.SAFE
    )

    /**
     * Komutun risk sınıfı.
     * SAFE: onay istemez; DESTRUCTIVE ve SENSITIVE: onay ister.
     */
    enum class CommandCategory {
        /**
         * run compares categories with maxOf, which uses declaration order, so SENSITIVE outranks
         * DESTRUCTIVE and both outrank SAFE.
         */
        SAFE,
        DESTRUCTIVE,
        SENSITIVE
    }

    /**
     * Records are keyed by the generated id. runningId holds a start-time token while a command
     * runs and 0 when idle.
     */
    private val records = ConcurrentHashMap<String, CommandRecord>()
    private val runningId = AtomicLong(0)
    private var currentProcess: Process? = null

    /**
     * The checks run in order and the first hit wins, so a command that matches both the sensitive
     * and the destructive rules is reported as SENSITIVE.
     */
    fun classify(cmd: String): CommandCategory {
        if (Secrets.commandTouchesSecret(cmd, project.basePath)) return CommandCategory.SENSITIVE
        if (SENSITIVE_RE.containsMatchIn(cmd)) return CommandCategory.SENSITIVE
        if (Policy.isDestructive(cmd)) return CommandCategory.DESTRUCTIVE
        return CommandCategory.SAFE
    }

    /**
     * The command is trimmed because every pattern is anchored with ^. A matching command still
     * fails if Secrets.commandTouchesSecret flags it.
     */
    fun isSafe(cmd: String): Boolean {
        val matched = SAFE_PATTERNS.any { it.containsMatchIn(cmd.trim()) }
        return matched && !Secrets.commandTouchesSecret(cmd, project.basePath)
    }

    /**
     * Komutu çalıştır.
     * Yıkıcı ve hassas komutlarda çalıştırmadan önce onay dialogu gösterilir.
     */
    fun run(
        command:    String,
        cwd:        String? = null,
        category:   CommandCategory? = null,
        timeoutSec: Long = DEFAULT_TIMEOUT_SEC
    ): CommandRecord {
        // The id is the current millis in base 36 plus a random number from 0 to 999.
        val id  = "${System.currentTimeMillis().toString(36)}-${(Math.random() * 1000).toInt()}"
        // The working directory falls back from the given cwd to the project base path, then to
        // the user's home directory.
        val dir = cwd ?: project.basePath ?: System.getProperty("user.home")
        val classified = classify(command)
        // A caller's category can only raise the risk. For example, passing SAFE for a command
        // classified DESTRUCTIVE still gives DESTRUCTIVE.
        val cat = if (category == null) classified else maxOf(category, classified)

        val record = CommandRecord(id, command, dir, category = cat)
        // The record is stored before confirmation, so declined and conflicting commands also
        // appear in recentRecords.
        records[id] = record

        // Onay ihtiyacı — EDT'de (modal dialog)
        if (cat == CommandCategory.DESTRUCTIVE || cat == CommandCategory.SENSITIVE) {
            // This blocks the calling thread until the dialog closes.
            val approved = confirmOnEdt(cat, command, dir)
            if (!approved) {
                record.status = CommandStatus.CANCELLED
                record.endMs  = System.currentTimeMillis()
                return record
            }
        }

        // Eş zamanlı çalıştırma koruması
        if (!runningId.compareAndSet(0L, System.currentTimeMillis())) {
            // The busy check comes after the dialog, so a user can approve a command and still
            // have it refused here.
            record.status = CommandStatus.CANCELLED
            record.stdout = "[Çakışma: başka bir komut çalışıyor (${runningId.get()}). Önce onu bekle veya iptal et.]"
            record.endMs  = System.currentTimeMillis()
            return record
        }

        return executeProcess(record, timeoutSec)
    }

    fun cancel(id: String) {
        // Unknown ids are ignored. Only a RUNNING record is changed, and the process destroyed, with
        // its children, is whatever currentProcess holds at that moment. The record is marked
        // first, so executeProcess sees CANCELLED as soon as the process ends.
        val r = records[id] ?: return
        if (r.status == CommandStatus.RUNNING) {
            r.status = CommandStatus.CANCELLED
            r.endMs  = System.currentTimeMillis()
            currentProcess?.let(::killTree)
        }
    }

    /**
     * Çalışan komutu ve alt süreçlerini öldür; çalışan kayıtları iptal edildi olarak işaretle.
     * Bir süreç durdurulduysa 1, yoksa 0 döner.
     */
    fun stopRunning(): Int {
        val p = currentProcess ?: return 0
        var n = 0
        // Every record still marked RUNNING is cancelled first, so executeProcess sees CANCELLED
        // as soon as the process ends. runningId is cleared by executeProcess once its waitFor
        // returns.
        records.values.filter { it.status == CommandStatus.RUNNING }.forEach {
            it.status = CommandStatus.CANCELLED; it.endMs = System.currentTimeMillis()
        }
        try {
            // Child processes are signalled first because a shell may have started them, and
            // destroying the parent alone could leave them running.
            p.descendants().forEach { it.destroy() }
            p.destroy()
            // If the graceful stop takes more than two seconds, the process is killed forcibly.
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
            n = 1
        } catch (e: Exception) {
            // If stopping throws, a forced kill is tried, and 1 is still returned when it does not
            // throw.
            try { p.destroyForcibly(); n = 1 } catch (_: Exception) {}
        }
        currentProcess = null
        return n
    }

    fun getRecord(id: String): CommandRecord? = records[id]
    fun recentRecords(n: Int = 10): List<CommandRecord> = records.values.sortedBy { it.startMs }.takeLast(n)

    fun formatResult(r: CommandRecord): String {
        // A record that is still running is measured up to now. For example, 1530 ms is shown as
        // 1.53s.
        val ms     = (r.endMs ?: System.currentTimeMillis()) - r.startMs
        val icon   = when (r.status) {
            CommandStatus.COMPLETED -> "✅"
            CommandStatus.FAILED    -> "❌"
            CommandStatus.TIMEOUT   -> "⏱"
            else                    -> "⏹"
        }
        val sb = StringBuilder()
        sb.appendLine("$icon Komut: `${r.command}`")
        // When exitCode is null, as after a timeout or cancellation, the status name is shown
        // instead.
        sb.appendLine("Dizin: ${r.cwd}  |  Süre: ${ms / 1000.0}s  |  Çıkış: ${r.exitCode ?: r.status}")
        val output = (r.stdout + if (r.stderr.isNotBlank()) "\n[stderr]\n${r.stderr}" else "").trim()
        if (output.isNotEmpty()) {
            // Only the last 3000 characters are kept, since the end of the output usually holds
            // the result or the error.
            val preview = if (output.length > 3000) output.takeLast(3000) + "\n…(kısaltıldı)" else output
            sb.appendLine("Çıktı:\n```\n$preview\n```")
        }
        return sb.toString().trim()
    }

    // ── Yürütme ──────────────────────────────────────────────────────────────

    private fun executeProcess(record: CommandRecord, timeoutSec: Long): CommandRecord {
        // Atomik token üret
        val myToken = System.currentTimeMillis()
        // The token is compared in the finally block, so this run clears runningId only if no
        // later run has replaced it.
        runningId.set(myToken)
        record.status = CommandStatus.RUNNING

        showTerminalWindow()

        val isWin  = System.getProperty("os.name").lowercase().contains("win")
        val shell  = if (isWin) listOf("cmd", "/c", record.command)
                     else       listOf("/bin/sh", "-c", record.command)

        val pb = ProcessBuilder(shell)
            .directory(File(record.cwd))
            .redirectErrorStream(false)

        // LS_COLORS is removed from the child process environment before it starts.
        pb.environment().remove("LS_COLORS")

        try {
            val process = pb.start()
            currentProcess = process

            // StringBuffer, because a reader thread may still append after its bounded join.
            val stdoutBuf = StringBuffer()
            val stderrBuf = StringBuffer()

            // Both streams are drained on their own threads so that a full pipe cannot block the
            // child. Lines keep being read after the cap so the child is not stalled, but they are
            // discarded.
            val stdoutThread = Thread {
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (stdoutBuf.length < MAX_OUTPUT_CHARS)
                        // The length is checked before appending, so a buffer can pass the cap by
                        // one line. The take below trims it back.
                        stdoutBuf.appendLine(line)
                }
            }.apply { isDaemon = true; start() }

            val stderrThread = Thread {
                process.errorStream.bufferedReader().forEachLine { line ->
                    if (stderrBuf.length < MAX_OUTPUT_CHARS)
                        stderrBuf.appendLine(line)
                }
            }.apply { isDaemon = true; start() }

            val finished = process.waitFor(timeoutSec, TimeUnit.SECONDS)
            // The joins are bounded so a stream that is still open cannot hang run beyond two more
            // seconds per stream.
            stdoutThread.join(2000)
            stderrThread.join(2000)

            record.stdout = stdoutBuf.toString().take(MAX_OUTPUT_CHARS)
            record.stderr = stderrBuf.toString().take(MAX_OUTPUT_CHARS)

            if (!finished) {
                killTree(process)
                record.status = CommandStatus.TIMEOUT
                // The timeout note is appended after truncation, so stdout can be slightly longer
                // than MAX_OUTPUT_CHARS.
                record.stdout += "\n[${timeoutSec}s zaman aşımı — komut durduruldu]"
            } else {
                record.exitCode = process.exitValue()
                // A command stopped by cancel or stopRunning stays CANCELLED.
                record.status = if (record.status == CommandStatus.CANCELLED) CommandStatus.CANCELLED
                                else if (record.exitCode == 0) CommandStatus.COMPLETED
                                else CommandStatus.FAILED
            }
        } catch (e: Exception) {
            // An interrupted wait would leave the process running, so it is killed and the
            // interrupt kept.
            if (e is InterruptedException) { currentProcess?.let(::killTree); Thread.currentThread().interrupt() }
            record.status = CommandStatus.FAILED
            // If starting or waiting throws, exitCode stays null and any captured stderr is
            // replaced by this message.
            record.stderr = "ProcessBuilder hatası: ${e.message}"
        } finally {
            record.endMs  = System.currentTimeMillis()
            currentProcess = null
            // Atomik temizleme — sadece kendi token'ımız hala bizimkiyse sıfırla
            runningId.compareAndSet(myToken, 0)
        }
        return record
    }

    // ── Yardımcılar ──────────────────────────────────────────────────────────

    /** Kills the process's children first, since a shell's children outlive it, then the process. */
    private fun killTree(p: Process) {
        p.descendants().forEach { it.destroyForcibly() }
        p.destroyForcibly()
    }

    private fun showTerminalWindow() {
        // invokeLater is asynchronous, so execution does not wait for the window, and any failure
        // to show it is ignored.
        ApplicationManager.getApplication().invokeLater {
            try {
                val tw = ToolWindowManager.getInstance(project)
                    .getToolWindow(TERMINAL_TOOL_WINDOW)
                if (tw != null && !tw.isVisible) tw.show()
            } catch (_: Exception) {}
        }
    }

    private fun confirmOnEdt(cat: CommandCategory, cmd: String, cwd: String): Boolean {
        // The result defaults to NO, so the command counts as declined unless the dialog returns
        // YES. An AtomicInteger carries the value out of the EDT lambda.
        val result = AtomicInteger(Messages.NO)
        val title = if (cat == CommandCategory.SENSITIVE) "Apex — Hassas Komut" else "Apex — Yıkıcı Komut"
        val detail = if (cat == CommandCategory.SENSITIVE)
            "Bu komut geri alınamaz veya dışarıyı etkiler (deploy, publish, secret…).\n\nKomut: $cmd\nDizin: $cwd"
        else
            "Bu komut dosya silme, sıfırlama veya kalıcı değişiklik yapabilir.\n\nKomut: $cmd\nDizin: $cwd"

        // invokeAndWait shows the modal dialog on the EDT and blocks the caller until the user
        // answers.
        ApplicationManager.getApplication().invokeAndWait {
            result.set(Messages.showYesNoDialog(
                project, detail, title,
                "Çalıştır", "İptal",
                Messages.getWarningIcon()
            ))
        }
        return result.get() == Messages.YES
    }
}

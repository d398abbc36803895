/*
 * Runs read-only git commands through Shell.run in a base folder, each with a timeout in seconds,
 * and turns the exit code and output into short text replies. tool is the entry point: it checks
 * for a work tree, defaults and validates the revision, builds an optional path filter and then
 * dispatches on action. Output is cut to its first 6000 characters.
 */
package com.talrator.ui

object Git {

  /**
   * The whole string must be word characters or ./^~@- so values like HEAD~2 pass, while spaces or
   * colons fail.
   */
  private val REV = Regex("^[\\w./^~@-]+$")

  fun isRepo(base: String): Boolean {
    val (c, o) = Shell.run(base, listOf("git", "rev-parse", "--is-inside-work-tree"), 5)
    return c == 0 && o.trim() == "true"
  }

  /** git show <rev>:<rel> — o revizyondaki dosya içeriği; yoksa null. */
  fun show(base: String, rev: String, rel: String): String? {
    val (c, o) = Shell.run(base, listOf("git", "show", "$rev:${rel.replace('\\', '/')}"), 8)
    return if (c == 0) o else null
  }

  /** Apex'ın git görünümü (salt-okunur). action: status|diff|log|show|history. */
  fun tool(base: String, action: String, rel: String?, rev: String?): String {
    if (!isRepo(base)) return "(bu klasör git deposu değil — \"son çalışan sürüm\" farkı için [ONARIM BİLGİSİ] bölümüne, ayrıca problems ve read_file araçlarına bak.)"
    val r = rev?.takeIf { it.isNotBlank() } ?: "HEAD"
    if (!REV.matches(r)) return "(geçersiz rev)"
    // The -- separator makes git read the value as a file path, not a revision, and backslashes
    // become slashes.
    val pathArgs = if (rel.isNullOrBlank()) emptyList() else listOf("--", rel.replace('\\', '/'))
    return when (action) {
      "status" -> Shell.run(base, listOf("git", "status", "--short"), 10).second.ifBlank { "(çalışma ağacı temiz)" }.take(6000)
      "diff" -> run(base, listOf("diff", "HEAD") + pathArgs, "(HEAD'e göre fark yok)")
      "log" -> run(base, listOf("log", "-n", "8", "--format=%h %ad %s", "--date=short") + pathArgs, "(commit yok)")
      "history" -> run(base, listOf("log", "-p", "-n", "3", "--format=--- %h %s") + pathArgs, "(geçmiş yok)")
      "show" -> {
        if (rel.isNullOrBlank()) return "(path gerekli)"
        show(base, r, rel)?.take(6000) ?: "(bu revizyonda dosya yok)"
      }
      else -> "(bilinmeyen action: $action)"
    }
  }

  private fun run(base: String, args: List<String>, empty: String): String {
    val (c, o) = Shell.run(base, listOf("git") + args, 10)
    // Blank output on success maps to the caller's empty text, and a failure shows only the first
    // 300 characters.
    return when { c == 0 && o.isNotBlank() -> o.take(6000); c == 0 -> empty; else -> "(git hatası) ${o.take(300)}" }
  }
}

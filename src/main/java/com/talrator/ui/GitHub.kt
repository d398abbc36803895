/*
 * Wraps the GitHub CLI to read repo, issue, pull request and Actions data and to open a pull
 * request, all through Shell.run in the base folder. Both entry points first resolve the gh binary
 * through gh(). That lookup stores the found path in ghPath for later calls and makes them return
 * MISSING when nothing is found. read maps each action to fixed gh arguments, checks numeric ids
 * and keeps the last 6000 characters of output.
 */
package com.talrator.ui

import java.io.File

/** GitHub CLI (gh) sarmalayıcı — repo, issue/PR, Actions, başarısız run logu okuması (salt-okunur) + PR oluşturma.
 *  gh yüklü değilse kur yönlendirmesi döner. */
object GitHub {
  const val MISSING = "GitHub CLI (gh) kurulu değil. macOS: `brew install gh`, sonra `gh auth login`."

  private var ghPath: String? = null
  /**
   * Accepts one to seven digits, so an id cannot carry flags or text.
   */
  private val NUM = Regex("^\\d{1,7}$")

  private fun gh(base: String): String? {
    ghPath?.let { return it }
    val (c, out) = Shell.run(base, Shell.command("command -v gh"), 8)
    val p = out.trim().lines().lastOrNull { it.isNotBlank() }
    // Only a successful lookup whose file exists is cached. A miss returns null, so the shell is
    // asked again on the next call.
    return if (c == 0 && p != null && File(p).exists()) { ghPath = p; p } else null
  }

  fun read(base: String, action: String, number: String?): String {
    val g = gh(base) ?: return MISSING
    val args: List<String> = when (action) {
      "status" -> listOf("auth", "status")
      "repo" -> listOf("repo", "view", "--json", "name,description,url,defaultBranchRef,isPrivate")
      "pr_list" -> listOf("pr", "list", "--limit", "15")
      "pr_view" -> { if (number.isNullOrEmpty() || !NUM.matches(number)) return "(pr numarası gerekli)"; listOf("pr", "view", number, "--comments") }
      "issue_list" -> listOf("issue", "list", "--limit", "15")
      "issue_view" -> { if (number.isNullOrEmpty() || !NUM.matches(number)) return "(issue numarası gerekli)"; listOf("issue", "view", number, "--comments") }
      "run_list" -> listOf("run", "list", "--limit", "10")
      "run_failed" -> { if (number.isNullOrEmpty() || !NUM.matches(number)) return "(run numarası gerekli)"; listOf("run", "view", number, "--log-failed") }
      "pr_checks" -> { if (number.isNullOrEmpty() || !NUM.matches(number)) return "(pr numarası gerekli)"; listOf("pr", "checks", number) }
      else -> return "(bilinmeyen GitHub işlemi: $action)"
    }
    val (c, out) = Shell.run(base, listOf(g) + args, 25)
    val txt = out.trim().ifBlank { "(boş)" }
    // takeLast keeps the end of long output, so a 9000-character failed-run log loses its first
    // 3000 characters.
    return (if (c == 0) txt else "gh hatası (kod $c): $txt").takeLast(6000)
  }

  /** Geçerli branch'ten PR aç. Gövde stdin'den değil argümanla verilir. */
  fun createPr(base: String, title: String, body: String, baseBranch: String?): String {
    val g = gh(base) ?: return MISSING
    if (title.isBlank()) return "(başlık gerekli)"
    val args = mutableListOf(g, "pr", "create", "--title", title.take(200), "--body", body.take(8000))
    // A base branch with any other characters is dropped without a message.
    if (!baseBranch.isNullOrBlank() && baseBranch.matches(Regex("^[\\w./-]+$"))) { args.add("--base"); args.add(baseBranch) }
    val (c, out) = Shell.run(base, args, 60)
    return if (c == 0) "PR açıldı: ${out.trim().lines().lastOrNull { it.startsWith("http") }}"
           else "gh hatası (kod $c): ${out.trim().take(1500)}"
  }
}

/*
 * Keeps a per-project permission mode in the IDE's project properties and turns each tool request
 * into ALLOW, ASK or DENY. A caller reads `mode`, checks a shell command with `isDestructive`, and
 * passes that result with the request's kind and flags to `decide`. `hint` and `denyMsg` give the
 * matching mode text to show the model.
 */
package com.talrator.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project

/** İzin kipleri + akıllı onay.
 *  Varsayılan Agent: geri alınabilir işlerde DOĞRUDAN uygula (Cmd+Z), tehlikeli işlerde onay iste. */
object Policy {
    /**
     * The single property key that both `mode` and `setMode` read and write.
     */
    private const val KEY = "apex.mode"

    /**
     * `parse` maps a missing or unknown stored value to AGENT, so a project that has never been
     * set behaves as AGENT.
     */
    fun mode(project: Project): Mode = Mode.parse(PropertiesComponent.getInstance(project).getValue(KEY))
    fun setMode(project: Project, m: Mode) {
        // AGENT is passed as the default, so choosing AGENT removes the stored value instead of
        // writing it, and `mode` still reads AGENT back through `parse`.
        PropertiesComponent.getInstance(project).setValue(KEY, m.id, Mode.AGENT.id)
    }

    /** Tehlikeli/geri alınamaz komut mu → kipten bağımsız ONAY. */
    private val DESTRUCTIVE: List<Regex> = listOf(
        """(^|[\s;&|])(rm|rmdir|shred|unlink)\b""",
        """(^|[\s;&|])(sudo|doas|su)\b""",
        """\bgit\s+(push|reset\s+--hard|clean\s+-[a-z]*[fd]|checkout\s+--\s|rebase|filter-branch|branch\s+-D)\b""",
        """\b(npm|yarn|pnpm)\s+(publish|unpublish|deprecate)\b""",
        """\b(vsce|ovsx)\s+publish\b""",
        """\bwrangler\s+(deploy|publish|delete|secret)\b""",
        """\b(gradlew?|\./gradlew)\s+publish""",
        """\bchmod\s+(-R\s+)?[0-7]*7[0-7]*7\b|\bchmod\s+-R\b|\bchown\b""",
        """\b(curl|wget)\b[^|]*\|\s*(sudo\s+)?(ba|z|da)?sh\b""",
        """\b(dd|mkfs[.\w]*|fdisk|shutdown|reboot|halt)\b""",
        """>\s*/dev/(sd|disk|nvme)""",
        """\b(docker|podman)\s+(push|rm|rmi|system\s+prune)\b""",
        """\bkubectl\s+(delete|apply|replace)\b""",
        """\bterraform\s+(apply|destroy)\b""",
        """\b(killall|pkill)\b|\bkill\s+-9\b""",
        """\b(drop|truncate)\s+(table|database)\b"""
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * Any substring match counts: for example, "ls; rm x" matches through the `;` alternative
     * before `rm`, and text is matched without regard to case.
     */
    fun isDestructive(cmd: String): Boolean = DESTRUCTIVE.any { it.containsMatchIn(cmd) }

    enum class Mode { ASK, AGENT, AUTO;
        val id get() = name.lowercase()
        /**
         * Matching is exact and case-sensitive, so "ASK" in capitals parses as AGENT.
         */
        companion object { fun parse(v: String?) = when (v) { "ask" -> ASK; "auto" -> AUTO; else -> AGENT } } }
    enum class Kind { READ, WRITE, EDIT, COMMAND, MCP, NETWORK }
    enum class Decision { ALLOW, ASK, DENY }

    /** ASK hariç her modda düzenlemeler DİSKE İNER (disk-önce). */
    fun appliesDirectly(mode: Mode) = mode != Mode.ASK

    /**
     * The checks run in a fixed order that decides which flag wins. For example, in AGENT mode a
     * COMMAND inside the project that is neither safe nor granted gives ASK, while the same
     * request in AUTO gives ALLOW. A destructive command gives ASK even when it is granted or the
     * mode is AUTO.
     */
    fun decide(kind: Kind, mode: Mode, insideProject: Boolean, secret: Boolean, destructive: Boolean = false, safeCommand: Boolean = false, granted: Boolean = false): Decision {
        if (secret) return Decision.DENY
        // ASK mode ignores `destructive` and `safeCommand`: reads are allowed inside the project
        // or when granted, network is allowed, and every other kind is denied.
        if (mode == Mode.ASK) return when (kind) { Kind.READ -> if (insideProject || granted) Decision.ALLOW else Decision.ASK; Kind.NETWORK -> Decision.ALLOW; else -> Decision.DENY }
        // Network is allowed before the project-location check, so it never asks for
        // out-of-project access.
        if (kind == Kind.NETWORK) return Decision.ALLOW
        if (!insideProject && !granted) return Decision.ASK          // proje dışı: erişim izni iste
        if (destructive) return Decision.ASK                          // tehlikeli: geri alınamaz
        return when (kind) {
            Kind.NETWORK -> Decision.ALLOW
            Kind.READ, Kind.WRITE, Kind.EDIT -> Decision.ALLOW       // geri alınabilir → serbest
            Kind.COMMAND -> if (safeCommand || granted || mode == Mode.AUTO) Decision.ALLOW else Decision.ASK
            // MCP calls need an explicit grant in every mode, AUTO included.
            Kind.MCP -> if (granted) Decision.ALLOW else Decision.ASK
        }
    }

    /** Kipe göre eklenecek kural metni. */
    fun hint(mode: Mode): String = when (mode) {
        // Each text begins with a newline so it starts on its own line when added to other text.
        Mode.ASK -> "\n[KİP: ASK] Dosya değiştirme, komut çalıştırma yok. Sadece oku, araştır, öner; değişikliği kod bloğu olarak göster."
        Mode.AUTO -> "\n[KİP: AUTO] Güvenli ve proje içi işleri onay beklemeden yap. Geri alınamaz/riskli işlem (silme, push, deploy) onay ister."
        Mode.AGENT -> "\n[KİP: AGENT] Dosya değişikliklerini DOĞRUDAN yaz (Uygula butonu bekleme; Cmd+Z ve /geri ile geri alınır). Komutlar ve riskli işlemler onay ister."
    }

    /**
     * Only "command" and "mcp" get their own wording; any other value, including an empty one,
     * gets the file-change message.
     */
    fun denyMsg(what: String): String = "ASK kipi: " +
        (when (what) { "command" -> "komut çalıştırılamaz"; "mcp" -> "MCP aracı çağrılamaz"; else -> "dosya değiştirilemez" }) +
        ". Kullanıcı Agent kipine geçince yapabilirsin; şimdilik önerini kod bloğu olarak yaz ve kullanıcıya kipi değiştirmesini söyle."

    const val AUTO_MAX_FILES = 20
    const val AUTO_MAX_BYTES = 2_000_000
}

/*
 * Decides whether MCP server configs found under a project root may be run, asking the user when
 * needed. `allow` skips files outside the root, hashes the file's text and checks two stores: a
 * persisted per-path content hash and in-memory session sets. Otherwise it summarises the servers
 * via `describe` and shows a modal dialog. A key combines canonical path and content hash, so any
 * edit invalidates earlier approvals or refusals.
 */
package com.talrator.ui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.io.File
import java.security.MessageDigest

object McpTrust {
    private val sessionOk = HashSet<String>()
    private val declined = HashSet<String>()

    /**
     * Returns the SHA-256 of the string's UTF-8 bytes as 64 lowercase hex characters.
     */
    fun fingerprint(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }

    /** True when the file lives strictly under the given root → needs consent before spawning. */
    fun isUnderRoot(file: File, root: String?): Boolean {
        if (root == null) return false
        val r = File(root).canonicalFile
        val f = file.canonicalFile
        // Appending the separator stops a sibling such as "/proj2" matching root "/proj"; the root
        // path itself is excluded.
        return f != r && f.path.startsWith(r.path + File.separator)
    }

    /** Human-readable description of what the servers would run. */
    fun describe(raw: String): List<String> {
        val out = ArrayList<String>()
        val root: JsonObject = try {
            JsonParser.parseString(raw).asJsonObject
        } catch (_: Exception) {
            return out
        }
        // "mcpServers" wins over "servers"; unparsable JSON or neither key yields an empty list.
        val servers = root.getAsJsonObject("mcpServers") ?: root.getAsJsonObject("servers") ?: return out
        for ((name, v) in servers.entrySet()) {
            if (!v.isJsonObject) continue
            val o = v.asJsonObject
            val url = (o.get("url") ?: o.get("serverUrl"))?.takeIf { it.isJsonPrimitive }?.asString
            if (url != null) {
                out.add("$name → uzak sunucu: $url")
                continue
            }
            // Entries with neither a URL nor a command are skipped; command lines are cut to 200
            // characters.
            val cmd = o.get("command")?.asString ?: continue
            val args = o.getAsJsonArray("args")?.joinToString(" ") { it.asString } ?: ""
            out.add("$name → komut: ${"$cmd $args".trim().take(200)}")
        }
        return out
    }

    /** Blocks (EDT) until the user allows or declines. Trusting a file pins its fingerprint, so any
     *  later change to it re-prompts. Files outside the root are allowed without a prompt. */
    fun allow(file: File, base: String?): Boolean {
        if (!isUnderRoot(file, base)) return true
        val raw = try { file.readText() } catch (_: Exception) { return false }
        val sha = fingerprint(raw)
        val key = file.canonicalPath + "|" + sha
        val props = PropertiesComponent.getInstance()
        // The property name uses 24 hex characters of the path hash, and its value is the content
        // hash.
        val pk = "apex.mcp.trust." + fingerprint(file.canonicalPath).take(24)
        if (props.getValue(pk) == sha || key in sessionOk) return true
        if (key in declined) return false
        val servers = describe(raw)
        // A config with nothing describable is refused without prompting.
        if (servers.isEmpty()) return false
        var choice = -1
        val noProject: Project? = null
        ApplicationManager.getApplication().invokeAndWait {
            choice = Messages.showDialog(noProject,
                "Bu proje MCP sunucuları çalıştırmak istiyor (${file.name}):\n\n" +
                    servers.joinToString("\n") +
                    "\n\nYalnızca güvendiğin projelerde izin ver; bu komutlar bilgisayarında çalışır.",
                "Apex · MCP güven onayı",
                arrayOf("Güven ve çalıştır", "Bu oturumda bir kez", "Reddet"), 2, Messages.getWarningIcon())
        }
        // Any index other than 0 or 1 records a decline for this exact content until restart.
        return when (choice) {
            0 -> { props.setValue(pk, sha); true }
            1 -> { sessionOk.add(key); true }
            else -> { declined.add(key); false }
        }
    }
}

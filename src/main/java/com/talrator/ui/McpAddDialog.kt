/*
 * Shows a dialog where the user ticks preset MCP servers, optionally adds a custom command-line
 * server and a remote HTTP server, and merges these into the mcpServers object of mcp.json under
 * the home .apex folder. doValidate blocks OK until at least one server is given and a ticked
 * Figma preset has a token. doOKAction then reads the existing file, adds or replaces entries by
 * key, writes it back and passes the path to onSaved. Both steps pair checkboxes with presets by
 * index.
 */
package com.talrator.ui

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import java.net.URI
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Hazır MCP sunucularını işaretleyerek ekler; özel ve uzak sunucu da girilebilir.
 * Yapılandırma ~/.apex/mcp.json'a yazılır.
 */
class McpAddDialog(
    private val project: Project?,
    private val onSaved: (String) -> Unit
) : DialogWrapper(project) {

    /**
     * One preset: name becomes the key under mcpServers, label and desc only feed the checkbox
     * text, and command plus args form the launch line written to the file.
     */
    private data class Preset(val name: String, val label: String, val desc: String, val command: String, val args: List<String>)

    /**
     * Last argument of the filesystem preset: the project base path, or the user's home when there
     * is no project or no base path.
     */
    private val root = project?.basePath ?: System.getProperty("user.home")
    private val presets = listOf(
        Preset("filesystem", "Dosya sistemi", "Proje/klasör dosyalarını okuma-yazma", "npx", listOf("-y", "@modelcontextprotocol/server-filesystem", root)),
        Preset("memory", "Hafıza (bilgi grafı)", "Kalıcı varlık/ilişki hafızası", "npx", listOf("-y", "@modelcontextprotocol/server-memory")),
        Preset("sequential-thinking", "Adım adım düşünme", "Karmaşık sorunları parçalara ayırır", "npx", listOf("-y", "@modelcontextprotocol/server-sequential-thinking")),
        Preset("playwright", "Tarayıcı (Playwright)", "Web sayfalarını açar, tıklar, okur", "npx", listOf("-y", "@playwright/mcp@latest")),
        Preset("repomix", "Tüm projeyi paketle (Repomix)", "Repo yapısını sıkıştırıp okur/arar", "npx", listOf("-y", "repomix", "--mcp")),
        Preset("context7", "Güncel kütüphane dokümanı (Context7)", "Kütüphanelerin güncel dokümanı", "npx", listOf("-y", "@upstash/context7-mcp")),
        Preset("figma", "Figma (tasarım dosyaları)", "Figma linkinden tasarımı okur; kişisel erişim token'ı gerekir", "npx", listOf("-y", "figma-developer-mcp", "--stdio")),
        Preset("semgrep", "Güvenlik taraması (Semgrep)", "Statik analiz; semgrep kurulu olmalı", "semgrep", listOf("mcp"))
    )

    /**
     * One checkbox per preset in the same order, so checks[i] always belongs to presets[i].
     */
    private val checks = presets.map { JCheckBox("${it.label} — ${it.desc}") }
    private val nameField = JBTextField()
    private val cmdField = JBTextField() // özel: "komut arg1 arg2"
    private val remoteUrlField = JBTextField() // uzak HTTP sunucu (opsiyonel)
    private val remoteToken = JBPasswordField()
    private val figmaToken = JBPasswordField()

    /**
     * init() builds the UI through createCenterPanel, so it must stay after the field initializers
     * above, which would otherwise not yet be set.
     */
    init {
        title = "Apex · MCP Sunucusu Bağla"
        init()
    }

    override fun createCenterPanel(): JComponent {
        val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); checks.forEach { add(it) } }
        val scroll = JBScrollPane(list).apply { preferredSize = Dimension(520, 190) }
        val form = FormBuilder.createFormBuilder()
            .addComponent(JBLabel("<html>Eklenecek sunucuları işaretle (Node.js gerekir). Yapılandırma <b>~/.apex/mcp.json</b> dosyasına yazılır.</html>"))
            .addComponent(scroll)
            .addSeparator()
            .addLabeledComponent("Figma token (Figma işaretliyse):", figmaToken)
            .addComponent(JBLabel("Uzak sunucu (HTTP, isteğe bağlı) — OAuth desteklenmez, token ile çalışanlar desteklenir:"))
            .addLabeledComponent("https adresi:", remoteUrlField)
            .addLabeledComponent("Erişim token'ı (varsa):", remoteToken)
            .addComponent(JBLabel("Özel sunucu (isteğe bağlı):"))
            .addLabeledComponent("Ad:", nameField)
            .addLabeledComponent("Komut ve argümanlar:", cmdField)
            .panel
        return JPanel(BorderLayout()).apply { add(form, BorderLayout.NORTH); preferredSize = Dimension(560, 470) }
    }

    override fun doValidate(): ValidationInfo? {
        // A blank URL is ignored, but a non-blank one that McpHub.remoteUrl rejects fails before
        // any other check.
        if (remoteUrlField.text.isNotBlank() && McpHub.remoteUrl(remoteUrlField.text) == null)
            return ValidationInfo("Adres geçersiz (https gerekir)", remoteUrlField)
        val anyPreset = checks.any { it.isSelected }
        val anyCustom = nameField.text.isNotBlank() && cmdField.text.isNotBlank()
        val anyRemote = remoteUrlField.text.isNotBlank()
        var figmaNeeded = -1
        // figmaNeeded stays -1 unless the figma preset is ticked, and then holds its index.
        presets.forEachIndexed { i, p -> if (p.name == "figma" && checks[i].isSelected) figmaNeeded = i }
        val tokenMissing = figmaNeeded >= 0 && String(figmaToken.password).isBlank()
        // Any one server is enough: a ticked preset, a custom server with both name and command,
        // or a remote URL. Even then, a ticked Figma preset with a blank token blocks OK.
        return when { anyPreset || anyCustom || anyRemote -> if (tokenMissing) ValidationInfo("Figma için erişim token'ı gerekli", figmaToken) else null; else -> ValidationInfo("En az bir sunucu işaretle ya da özel sunucu gir", nameField) }
    }

    override fun doOKAction() {
        val file = File(System.getProperty("user.home"), ".apex/mcp.json")
        // A missing file yields a fresh object. An unreadable or non-object file stops here with an
        // error, so the write below never replaces the servers it holds.
        val root = try { if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject() }
            catch (e: Exception) { Messages.showErrorDialog(project, "${file.path} okunamadı: ${e.message}", "Apex · MCP"); return }
        val servers = root.getAsJsonObject("mcpServers") ?: JsonObject().also { root.add("mcpServers", it) }
        presets.forEachIndexed { i, p ->
            if (checks[i].isSelected) {
                putServer(servers, p.name, p.command, p.args)
                // The env block is attached after putServer because putServer builds a new entry
                // and would drop anything added earlier.
                if (p.name == "figma") servers.getAsJsonObject("figma").add("env", JsonObject().also { e -> e.addProperty("FIGMA_API_KEY", String(figmaToken.password).trim()) })
            }
        }
        if (nameField.text.isNotBlank() && cmdField.text.isNotBlank()) {
            // Runs of whitespace separate the parts, so "python -m srv" gives command "python" and
            // args ["-m", "srv"].
            val parts = cmdField.text.trim().split(Regex("\\s+"))
            putServer(servers, nameField.text.trim(), parts.first(), parts.drop(1))
        }
        val remote = McpHub.remoteUrl(remoteUrlField.text)
        if (remote != null) {
            // A name typed without a command names the remote entry. Otherwise the host's first
            // label is used, so host a.b.c gives "a", and "uzak" is used when the URI has no host.
            val rname = if (nameField.text.isNotBlank() && cmdField.text.isBlank()) nameField.text.trim() else (URI(remote).host ?: "uzak").substringBefore('.')
            val token = String(remoteToken.password).trim()
            val entry = JsonObject().apply {
                addProperty("url", remote)
                if (token.isNotEmpty()) add("headers", JsonObject().apply { addProperty("Authorization", "Bearer $token") })
            }
            // Adding under an existing key replaces that entry, so a remote name equal to a preset
            // or custom name overwrites it.
            servers.add(rname, entry)
        }
        // Creates the .apex folder if needed so a first save does not fail.
        file.parentFile.mkdirs()
        file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(root))
        try {
            // Clearing read and write for everyone, then granting them to the owner only, leaves
            // the file owner-accessible. Failures are ignored and the save still completes.
            file.setReadable(false, false); file.setReadable(true, true)
            file.setWritable(false, false); file.setWritable(true, true)
        } catch (_: Exception) {}
        onSaved(file.path)
        super.doOKAction()
    }

    /**
     * Builds a command/args entry and stores it under name, replacing any entry already there.
     */
    private fun putServer(servers: JsonObject, name: String, command: String, args: List<String>) {
        val entry = JsonObject().apply {
            addProperty("command", command)
            add("args", JsonArray().also { arr -> args.forEach { arr.add(it) } })
        }
        servers.add(name, entry)
    }
}

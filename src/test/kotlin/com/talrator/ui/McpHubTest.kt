/*
 * Tests McpHub's config loading, the tools it exposes, consent, and shutdown, with user.home and
 * idea.config.path moved into a temporary directory, so home/.apex/mcp.json serves as the user
 * config. The first test starts one working and one broken server and reaches them through
 * AgentTools, IntentRouter and McpHub; it is skipped when node or the filesystem server is
 * missing. tearDown shuts the hub down and restores user.home, so no servers or changed home leak
 * into the next test.
 */
package com.talrator.ui

import com.google.gson.JsonObject
import com.talrator.OK
import com.talrator.answerNextDialog
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

/** Needs `npm install @modelcontextprotocol/server-filesystem` in /opt/mcp (or MCP_DIR) and node on the PATH. */
class McpHubTest {
    @TempDir lateinit var dir: File
    private val home = System.getProperty("user.home")
    private val fsServer = File(System.getenv("MCP_DIR") ?: "/opt/mcp",
        "node_modules/@modelcontextprotocol/server-filesystem/dist/index.js")

    @BeforeEach
    fun setUp() {
        // The real home is kept in a field, and tearDown puts it back.
        System.setProperty("user.home", File(dir, "home").path)
        System.setProperty("idea.config.path", File(dir, "config").path)
    }

    @AfterEach
    fun tearDown() { McpHub.shutdown(); System.setProperty("user.home", home) }

    /**
     * If node cannot be started for any reason, it counts as missing.
     */
    private fun hasNode() = try { ProcessBuilder("node", "--version").start().waitFor() == 0 } catch (_: Exception) { false }

    @Test
    fun agentUsesTheConfiguredFilesystemServer() {
        assumeTrue(fsServer.isFile && hasNode(), "filesystem MCP server or node missing")
        val root = File(dir, "proj").apply { mkdirs() }
        File(root, "a.txt").writeText("merhaba mcp")
        File(dir, "home/.apex").mkdirs()
        // "fs" can start, but "bozuk" points at a file that does not exist, so the status counts 1
        // of 2 servers and reports bozuk as an error.
        File(dir, "home/.apex/mcp.json").writeText("""{"mcpServers":{
            "fs":{"command":"node","args":["${fsServer.path}","${root.path}"]},
            "bozuk":{"command":"${File(dir, "yok").path}"}}}""")
        val project = projectAt(root)
        val tools = AgentTools(project)

        val status = tools.exec("mcp_status", JsonObject())
        assertTrue(status.startsWith("MCP: 1/2 sunucu bağlı") && status.contains("read_text_file")
            && status.contains("bozuk: hata"), status)
        // Hub tools appear among the TASK tools named mcp__server__tool, with the server's input
        // schema as their parameters.
        val fn = IntentRouter.toolsFor(Intent.TASK, true)!!.map { it.asJsonObject.getAsJsonObject("function") }
            .first { it["name"].asString == "mcp__fs__read_text_file" }
        assertEquals("string", fn.getAsJsonObject("parameters").getAsJsonObject("properties").getAsJsonObject("path")["type"].asString)
        assertEquals("fs", McpHub.serverOf("mcp__fs__read_text_file"))
        val args = JsonObject().apply { addProperty("path", File(root, "a.txt").path) }
        assertEquals("merhaba mcp", McpHub.call("mcp__fs__read_text_file", args))

        // The agent routes mcp__ names to the hub, under the MCP policy: ASK mode refuses them.
        Policy.setMode(project, Policy.Mode.ASK)
        // With the project in ASK mode, the same call returns the MCP deny message and does not
        // reach the server.
        assertEquals(Policy.denyMsg("mcp"), tools.exec("mcp__fs__read_text_file", args))

        McpHub.ensureLoaded(root.path)                       // started once: nothing is added
        // The status text is unchanged after the second ensureLoaded call.
        assertEquals(status, McpHub.info)
        McpHub.shutdown()
        assertFalse(McpHub.owns("mcp__fs__read_text_file"))
        assertEquals("Bağlı MCP sunucusu yok.", McpHub.getInfo())
    }

    @Test
    fun remoteUrlTakesHttpsAddressesOnly() {
        // Surrounding spaces are trimmed. Plain http, a space inside the address, and an address
        // with no scheme all give null.
        assertEquals("https://mcp.example.com/mcp", McpHub.remoteUrl("  https://mcp.example.com/mcp "))
        assertNull(McpHub.remoteUrl("http://mcp.example.com/mcp"))
        assertNull(McpHub.remoteUrl("https:// bozuk"))
        assertNull(McpHub.remoteUrl("mcp.example.com"))
    }

    @Test
    fun projectServersAreAllShownBeforeConsentAndAnUnreadableUserConfigIsKept() {
        val root = File(dir, "proj").apply { mkdirs() }
        File(root, ".apex").mkdirs()
        // Builds a project config with nine servers, s1 to s9, running komut1 to komut9.
        File(root, ".apex/mcp.json").writeText((1..9).joinToString(",", "{\"mcpServers\":{", "}}") { "\"s$it\":{\"command\":\"komut$it\"}" })
        val asked = answerNextDialog("Reddet")
        McpHub.ensureLoaded(root.path)
        // The consent text must list all nine servers. After "Reddet" is chosen, no server is
        // connected.
        assertTrue((1..9).all { "s$it → komut: komut$it" in asked.get() }, asked.get())
        assertEquals("Bağlı MCP sunucusu yok.", McpHub.getInfo())

        // The trailing comma makes this user config unreadable JSON.
        val config = File(dir, "home/.apex/mcp.json").apply { parentFile.mkdirs(); writeText("{\"mcpServers\":{\"fs\":{\"command\":\"node\"},}") }
        val error = answerNextDialog(OK)
        SwingUtilities.invokeAndWait {
            // doOKAction is not public, so it is made accessible and called by reflection on the
            // Swing thread.
            McpAddDialog(projectAt(root)) {}.let { d -> McpAddDialog::class.java.getDeclaredMethod("doOKAction").apply { isAccessible = true }.invoke(d) }
        }
        assertTrue(error.get().contains("okunamadı"))
        // The unreadable file is left exactly as it was.
        assertEquals("{\"mcpServers\":{\"fs\":{\"command\":\"node\"},}", config.readText())
    }
}

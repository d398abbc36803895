/*
 * Joins the agent to the MCP servers the user configured. configFiles finds the configs: the
 * user's ~/.apex/mcp.json (written by McpAddDialog) and the project's .apex/mcp.json and
 * .vscode/mcp.json, each {"mcpServers" | "servers": {name: {command, args, env} | {url |
 * serverUrl, headers}}}. ensureLoaded starts every server not started yet through McpServer, once
 * (a failed one keeps its error until shutdown); a project file must pass McpTrust.allow first.
 * Each tool is offered to the model as the function mcp__<server>__<tool> with its input schema,
 * and owns/serverOf/call route such a call back to its server.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI

object McpHub {
    private class Route(val server: McpServer, val tool: String, val spec: JsonObject)

    /** Started (or failed) servers in config order, and the exposed tool names; replaced whole. */
    @Volatile private var servers: List<McpServer> = emptyList()
    @Volatile private var routes: Map<String, Route> = emptyMap()

    fun configFiles(basePath: String?): List<File> =
        (listOf(File(System.getProperty("user.home"), ".apex/mcp.json")) +
            (basePath?.let { b -> listOf(".apex/mcp.json", ".vscode/mcp.json").map { File(b, it) } } ?: emptyList()))
            .filter { it.isFile }

    @Synchronized
    fun ensureLoaded(basePath: String?) {
        val all = servers.toMutableList()
        val rt = LinkedHashMap(routes)
        for (f in configFiles(basePath)) {
            val root = try { JsonParser.parseString(f.readText()).asJsonObject } catch (_: Exception) { continue }
            val entries = (root.get("mcpServers") ?: root.get("servers"))?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val fresh = entries.entrySet().filter { (name, v) -> v.isJsonObject && all.none { it.name == name } }
            // Nothing new in this file: no consent is asked for servers already running.
            if (fresh.isEmpty() || !McpTrust.allow(f, basePath)) continue
            for ((name, v) in fresh) {
                val o = v.asJsonObject
                val url = (o.get("url") ?: o.get("serverUrl"))?.takeIf { it.isJsonPrimitive }?.asString
                val cmd = o.get("command")?.takeIf { it.isJsonPrimitive }?.asString
                if (url == null && cmd == null) continue
                val s = McpServer(name, listOfNotNull(cmd) + (o.getAsJsonArray("args")?.map { it.asString } ?: emptyList()),
                    strings(o, "env"), basePath?.let { File(it) }, url, strings(o, "headers"))
                s.start()
                all += s
                for (t in s.tools) {
                    val tool = t.get("name")?.asString ?: continue
                    rt[exposed(name, tool)] = Route(s, tool, t)
                }
            }
        }
        servers = all
        routes = rt
    }

    /** Function names may hold only letters, digits, _ and -, up to 64 characters. */
    private fun exposed(server: String, tool: String): String =
        "mcp__${server}__$tool".replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)

    private fun strings(o: JsonObject, key: String): Map<String, String> =
        o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
            ?.filter { it.value.isJsonPrimitive }?.associate { it.key to it.value.asString } ?: emptyMap()

    fun toolsJson(): JsonArray = JsonArray().apply {
        for ((name, r) in routes) add(JsonObject().apply {
            addProperty("type", "function")
            add("function", JsonObject().apply {
                addProperty("name", name)
                addProperty("description", r.spec.get("description")?.takeIf { it.isJsonPrimitive }?.asString ?: r.tool)
                add("parameters", r.spec.get("inputSchema")?.takeIf { it.isJsonObject }
                    ?: JsonObject().apply { addProperty("type", "object"); add("properties", JsonObject()) })
            })
        })
    }

    fun owns(name: String): Boolean = name in routes

    fun serverOf(name: String): String? = routes[name]?.server?.name

    fun call(name: String, args: JsonObject): String {
        val r = routes[name] ?: return "MCP aracı bulunamadı: $name"
        return r.server.call(r.tool, args)
    }

    /** Servers, their tools and errors, as text. */
    fun getInfo(): String {
        val all = servers
        if (all.isEmpty()) return "Bağlı MCP sunucusu yok."
        return "MCP: ${all.count { it.error == null }}/${all.size} sunucu bağlı, ${routes.size} araç." +
            all.joinToString("") { s ->
                "\n• ${s.name}: " + (s.error?.let { "hata — $it" }
                    ?: "${s.tools.size} araç (${s.tools.mapNotNull { it.get("name")?.asString }.joinToString(", ")})")
            }
    }

    val info: String
        @JvmName("infoText") get() = getInfo()

    @Synchronized
    fun shutdown() {
        servers.forEach { it.stop() }
        servers = emptyList()
        routes = emptyMap()
    }

    /** The https address McpAddDialog may store, or null. */
    fun remoteUrl(text: String): String? {
        val t = text.trim()
        val u = try { URI(t) } catch (_: Exception) { return null }
        return t.takeIf { u.scheme.equals("https", true) && !u.host.isNullOrBlank() }
    }
}

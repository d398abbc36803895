/*
 * Shuts the MCP hub down, reloads it for the project's base path, and only then posts an "info"
 * message naming the saved path.
 */
package com.talrator.ui

/** MCP kayıt işlemini arka planda yapar. */
internal class McpSaveAction(private val panel: MkChatPanel, private val path: String) : () -> Unit {
    override fun invoke() {
        McpHub.shutdown()
        McpHub.ensureLoaded(panel.project.basePath)
        panel.postType("info", McpSavedText(path))
    }
}

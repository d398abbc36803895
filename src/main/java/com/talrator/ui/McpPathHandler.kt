/*
 * Passes a saved MCP path to the panel's bg runner, wrapped in an McpSaveAction.
 */
package com.talrator.ui

/** MCP yol işleyicisi. */
internal class McpPathHandler(private val panel: MkChatPanel) : (String) -> Unit {
    override fun invoke(path: String) {
        panel.bg(McpSaveAction(panel, path))
    }
}

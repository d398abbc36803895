/*
 * Restores the chat whose label was picked, so labels and all must be in the same order.
 */
package com.talrator.ui

internal class HistoryPick(private val labels: List<String>, private val panel: MkChatPanel, private val all: List<StoredChat>) : (String) -> Unit {
    override fun invoke(label: String) {
        val idx = labels.indexOf(label)
        // An unknown label gives -1 and leaves the current chat as it is.
        if (idx >= 0) {
            panel.chat = all[idx]
            panel.restore()
        }
    }
}

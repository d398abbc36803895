/*
 * Requests the model list by passing a built getModels message to the panel's onMessage.
 */
package com.talrator.ui

/** Modelleri istemek için panel üzerinden onMessage yapar. */
private class RequestModelsAction(private val panel: MkChatPanel) : () -> Unit {
    override fun invoke() {
        panel.onMessage("{\"type\":\"getModels\"}")
    }
}

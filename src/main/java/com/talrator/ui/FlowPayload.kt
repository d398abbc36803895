/*
 * Builds the JSON for a reply message from four parts: the current shown text, the provider,
 * optional flow details from a Cloud reply, and every staged edit as a path/content object. Shown
 * text and the flow reply are read through refs only when the payload is invoked, so any later
 * updates to them are included.
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal class FlowPayload(private val shown: Ref.ObjectRef<String>, private val provider: String, private val flowReply: Ref.ObjectRef<Cloud.Reply>, private val panel: MkChatPanel) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", shown.element)
        json.addProperty("provider", provider)
        // The flow object is added only when a reply exists; otherwise the key is left out.
        flowReply.element?.let {
            val flow = JsonObject()
            flow.addProperty("via", it.via)
            flow.addProperty("provider", it.provider)
            flow.addProperty("data", it.data)
            json.add("flow", flow)
        }
        val edits = JsonArray()
        for ((path, content) in panel.tools.staged) {
            val e = JsonObject()
            e.addProperty("path", path)
            e.addProperty("content", content)
            edits.add(e)
        }
        // The edits key is always present, as an empty array when nothing is staged.
        json.add("edits", edits)
    }
}

/*
 * Names the route a reply took under the settings' routing (Cloud.chatRaw's order: own key, then
 * the local endpoint, then the cloud): "yerel" for the local endpoint, "kendi anahtar" for the
 * selected own-key provider, "bulut (yedek)" when the cloud answered in place of either,
 * "otomatik" when no model is chosen and the server picked one; "" for the chosen cloud model.
 */
package com.talrator.ui

import com.talrator.providers.Byok
import com.talrator.settings.AiAgentSettings

object RoutingKeys {
    fun effectiveRole(model: String): String {
        val s = AiAgentSettings.getInstance()
        val own = Byok.parseModelId(s.model)
        return when {
            model.startsWith("yerel/") -> "yerel"
            own != null && model.startsWith(own.first + "/") -> "kendi anahtar"
            own != null || s.localEndpoint.isNotBlank() -> "bulut (yedek)"
            s.model.isBlank() -> "otomatik"
            else -> ""
        }
    }
}

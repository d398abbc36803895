/*
 * Keeps the plugin's configuration as an application-level service persisted in apexAi.xml.
 * getState returns the object itself, so its public var properties are serialized directly.
 * loadState copies a loaded instance's values into this one. getInstance hands the same object to
 * every caller, including the settings page.
 */
package com.talrator.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "ApexAiSettings", storages = [Storage("apexAi.xml")])
@Service
class AiAgentSettings : PersistentStateComponent<AiAgentSettings> {
    var cloudUrl: String = "https://apex-proxy.example"
    var accessCode: String = ""
    var model: String = ""
    var language: String = "tr"
    /**
     * YEREL uç — kendi bilgisayarındaki OpenAI uyumlu hizmet. Boşsa her şey buluta gider.
     */
    var localEndpoint: String = ""
    var localModel: String = ""
    var localKey: String = ""
    /** Yerel uç hata verirse isteği buluta düşür. Kapalıysa düşmez → veri kaçmaz. */
    var localFallback: Boolean = false
    /** Kullanıcının kendi API anahtarı ekledikleri — JSON. */
    var myProviders: String = "[]"
    var byokFallback: Boolean = true
    var autoSwitch: Boolean = true

    override fun getState() = this

    companion object {
        fun getInstance(): AiAgentSettings =
            ApplicationManager.getApplication().getService(AiAgentSettings::class.java)
        @get:JvmName("instance") val instance: AiAgentSettings get() = getInstance()
    }

    /**
     * The values are copied into the existing instance rather than replacing it, so references
     * already obtained from getInstance see the loaded values.
     */
    override fun loadState(state: AiAgentSettings) = XmlSerializerUtil.copyBean(state, this)
}

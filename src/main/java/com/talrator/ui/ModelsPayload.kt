/*
 * Fills the model picker message. The "models" list starts with "__fast__", then the user's own
 * ids, then the other models sorted by context cap. It also sets a "labels" map, the current
 * choice, the failing providers and two flags.
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.talrator.settings.AiAgentSettings
import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class ModelsPayload(private val meta: Cloud.ModelsMeta?, private val mine: List<Pair<String, String>>, private val models: List<String>, private val labels: LinkedHashMap<String, String>) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        val arr = JsonArray()
        arr.add("__fast__")                                         // tek tıkla Hızlı seçimi
        for (pair in mine) { arr.add(pair.first) }                  // kendi modellerin başta
        // Bilinen bağlamlara göre artan sıralanır.
        for (m in models.sortedWith(ModelCapComparator(meta))) { arr.add(m) }
        // Duplicates are never removed, so an id that appears in both mine and models is listed
        // twice. For example, with caps a=8000, b=4000 and c unknown, the sorted part is b, a, c.
        json.add("models", arr)

        val lab = JsonObject()
        // labels is a LinkedHashMap, so the labels object keeps the insertion order.
        for ((k, v) in labels) { lab.addProperty(k, v) }
        json.add("labels", lab)

        val cur: String = AiAgentSettings.getInstance().model
        // A blank saved model is shown as "__fast__", so the picker always has a current entry.
        json.addProperty("current", if (cur.isBlank()) "__fast__" else cur)

        // Şu an hataya düşen sağlayıcılar.
        val down = JsonArray()
        meta?.down?.forEach { down.add(it) }
        json.add("down", down)
        // When meta is null, "down" is an empty array and imageGen is false.
        json.addProperty("imageGen", meta?.imageGen ?: false)
        json.addProperty("autoSwitch", AiAgentSettings.getInstance().autoSwitch)
    }
}

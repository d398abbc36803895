// Stand-in for IntelliJ IDEA: com.intellij.ide.plugins (PluginManagerCore, IdeaPluginDescriptor).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import javax.xml.parsers.DocumentBuilderFactory

interface IdeaPluginDescriptor {
    val version: String?
}

/** Knows the plug-ins whose META-INF/plugin.xml is on the classpath, by their <id> and <version>. */
object PluginManagerCore {
    private val plugins: Map<String, IdeaPluginDescriptor> by lazy {
        val out = HashMap<String, IdeaPluginDescriptor>()
        for (url in PluginManagerCore::class.java.classLoader.getResources("META-INF/plugin.xml")) {
            try {
                val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
                // Takes the first element with that tag anywhere in the file, not only a direct
                // child of the root.
                fun child(n: String) = root.getElementsByTagName(n).let { if (it.length > 0) it.item(0).textContent.trim() else null }
                val id = child("id") ?: child("name") ?: continue
                val v = child("version")
                out[id] = object : IdeaPluginDescriptor { override val version: String? = v }
            } catch (e: Exception) {
                // A file that fails to parse is skipped, so its plug-in is unknown to getPlugin.
                System.err.println("plugin.xml not read from $url: $e")
            }
        }
        out
    }

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = id?.let { plugins[it.idString] }
}

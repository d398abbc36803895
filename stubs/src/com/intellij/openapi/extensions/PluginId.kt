// Stand-in for IntelliJ IDEA: com.intellij.openapi.extensions.PluginId.
package com.intellij.openapi.extensions

class PluginId private constructor(val idString: String) {
    override fun equals(other: Any?) = other is PluginId && other.idString == idString
    override fun hashCode() = idString.hashCode()
    override fun toString() = idString

    companion object {
        /**
         * Each call makes a new object, where IntelliJ hands back one shared instance per id;
         * equals still matches by the id string.
         */
        @JvmStatic
        fun getId(idString: String): PluginId = PluginId(idString)
    }
}

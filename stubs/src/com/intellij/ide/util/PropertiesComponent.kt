// Stand-in for IntelliJ IDEA: com.intellij.ide.util.PropertiesComponent (key/value store saved under the config path).
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.io.File
import java.util.Properties

abstract class PropertiesComponent {
    abstract fun getValue(name: String): String?
    abstract fun setValue(name: String, value: String?)
    abstract fun setValue(name: String, value: String?, defaultValue: String?)
    abstract fun setValue(name: String, value: Int, defaultValue: Int)
    abstract fun setValue(name: String, value: Boolean, defaultValue: Boolean)
    abstract fun getInt(name: String, defaultValue: Int): Int
    abstract fun getBoolean(name: String, defaultValue: Boolean): Boolean

    companion object {
        private val app by lazy { Store(File(PathManager.getConfigPath(), "options/properties.properties")) }

        @JvmStatic
        fun getInstance(): PropertiesComponent = app

        /** Per project: a file named after the project folder (and its path's hash) under the config path. */
        @JvmStatic
        fun getInstance(project: Project): PropertiesComponent = project.service(PropertiesComponent::class.java) {
            // Projects without a base path share the file named after "default".
            val base = File(project.basePath ?: "default")
            // Project values go under the config path, not into the project's workspace file as on
            // the platform; two folders with equal names and equal path hashes would share one
            // file.
            Store(File(PathManager.getConfigPath(), "projects/${base.name}-${Integer.toHexString(base.absolutePath.hashCode())}.properties"))
        }
    }

    /** Setting a value equal to its default removes it, as the platform does. Every change is written at once. */
    private class Store(private val file: File) : PropertiesComponent() {
        private val props = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

        private fun put(name: String, value: String?) = synchronized(props) {
            if (value == null) props.remove(name) else props.setProperty(name, value)
            file.parentFile.mkdirs()
            file.outputStream().use { props.store(it, null) }
        }

        override fun getValue(name: String): String? = synchronized(props) { props.getProperty(name) }
        override fun setValue(name: String, value: String?) = put(name, value)
        override fun setValue(name: String, value: String?, defaultValue: String?) = put(name, value.takeIf { it != defaultValue })
        override fun setValue(name: String, value: Int, defaultValue: Int) = put(name, value.takeIf { it != defaultValue }?.toString())
        override fun setValue(name: String, value: Boolean, defaultValue: Boolean) = put(name, value.takeIf { it != defaultValue }?.toString())
        override fun getInt(name: String, defaultValue: Int): Int = getValue(name)?.toIntOrNull() ?: defaultValue
        override fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBooleanStrictOrNull() ?: defaultValue
    }
}

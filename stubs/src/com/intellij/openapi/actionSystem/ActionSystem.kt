// Stand-in for IntelliJ IDEA: com.intellij.openapi.actionSystem (AnAction, AnActionEvent, DataKey, DataContext…).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

abstract class AnAction() {
    internal var templateText: String? = null
    internal var templateDescription: String? = null
    internal var templateIcon: Icon? = null

    constructor(text: String?, description: String?, icon: Icon?) : this() {
        templateText = text; templateDescription = description; templateIcon = icon
    }

    abstract fun actionPerformed(e: AnActionEvent)
    open fun update(e: AnActionEvent) {}
}

class Presentation {
    var isEnabled: Boolean = true
}

/** What an action may ask for; the host builds it from the window's current editor, file and dialogs. */
fun interface DataContext {
    fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    companion object {
        // Each call makes a new key in this stub, whereas IntelliJ keeps one key per name and
        // returns that same instance on later calls.
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation = Presentation()) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)
    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

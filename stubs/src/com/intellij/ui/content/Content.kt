// Stand-in for IntelliJ IDEA: com.intellij.ui.content (ContentFactory, Content, ContentManager).
package com.intellij.ui.content

import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Content

interface ContentManager {
    fun addContent(content: Content)
}

internal class ContentImpl(val component: JComponent?, val displayName: String?) : Content

/** Keeps a tool window's contents; the host shows them and is told of each new one. */
internal class ContentManagerImpl : ContentManager {
    val contents = CopyOnWriteArrayList<ContentImpl>()
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    override fun addContent(content: Content) {
        contents += content as ContentImpl
        listeners.forEach { it() }
    }
}

abstract class ContentFactory {
    abstract fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content

    companion object {
        private val instance = object : ContentFactory() {
            override fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content = ContentImpl(component, displayName)
        }

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}

// Stand-in for IntelliJ IDEA: com.intellij.openapi.wm (status bar, its widgets, tool windows, their managers).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerImpl
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

interface StatusBar {
    fun updateWidget(id: String)
}

interface StatusBarWidget : Disposable {
    fun ID(): String
    fun getPresentation(): WidgetPresentation?
    fun install(statusBar: StatusBar)

    interface WidgetPresentation {
        fun getTooltipText(): String?
        fun getClickConsumer(): com.intellij.util.Consumer<MouseEvent>?
    }

    interface TextPresentation : WidgetPresentation {
        fun getText(): String
        fun getAlignment(): Float
    }
}

/**
 * Every method must be implemented here; the platform interface gives isAvailable, disposeWidget
 * and canBeEnabledOn default bodies.
 */
interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun isAvailable(project: Project): Boolean
    fun createWidget(project: Project): StatusBarWidget
    fun disposeWidget(widget: StatusBarWidget)
    fun canBeEnabledOn(statusBar: StatusBar): Boolean
}

/**
 * Only these members exist here; the platform tool window also has activate, hide, setTitle and
 * more.
 */
interface ToolWindow {
    val disposable: Disposable
    val contentManager: ContentManager
    val isVisible: Boolean
    fun setTitleActions(actions: List<AnAction>)
    fun show(runnable: Runnable? = null)
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window; the host shows its contents and title actions, and is told when it should become visible. */
internal class ToolWindowImpl(val id: String) : ToolWindow {
    override val disposable: Disposable = object : Disposable { override fun dispose() {} }
    override val contentManager = ContentManagerImpl()
    @Volatile override var isVisible: Boolean = false
    val titleActions = CopyOnWriteArrayList<AnAction>()
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    override fun setTitleActions(actions: List<AnAction>) {
        titleActions.clear(); titleActions.addAll(actions)
        listeners.forEach { it() }
    }

    override fun show(runnable: Runnable?) {
        SwingUtilities.invokeLater {
            isVisible = true
            listeners.forEach { it() }
            runnable?.run()
        }
    }

    fun hide() { isVisible = false; listeners.forEach { it() } }

    fun dispose() = Disposer.dispose(disposable)
}

abstract class ToolWindowManager {
    abstract fun getToolWindow(id: String): ToolWindow?

    internal class Impl : ToolWindowManager() {
        val windows = ConcurrentHashMap<String, ToolWindowImpl>()
        override fun getToolWindow(id: String): ToolWindow? = windows[id]
        fun register(id: String): ToolWindowImpl = windows.getOrPut(id) { ToolWindowImpl(id) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = impl(project)

        internal fun impl(project: Project): Impl = project.service(ToolWindowManager::class.java) { Impl() } as Impl
    }
}

abstract class WindowManager {
    abstract fun getStatusBar(project: Project): StatusBar?

    companion object {
        /** The host puts each project's status bar here when its window opens. */
        internal val statusBars = ConcurrentHashMap<Project, StatusBar>()
        private val instance = object : WindowManager() {
            override fun getStatusBar(project: Project): StatusBar? = statusBars[project]
        }

        @JvmStatic
        fun getInstance(): WindowManager = instance
    }
}

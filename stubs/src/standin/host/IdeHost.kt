// Stand-in for the IntelliJ IDEA host: opens a project folder, loads META-INF/plugin.xml and creates what it registers.
package standin.host

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.onEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.psi.PsiManager
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/**
 * The host: `IdeHost.start(folder, window)` opens the folder as the project, reads every META-INF/plugin.xml
 * on the classpath and creates what it registers — notification groups, editor action handlers (first in
 * their chains), intentions, actions in their groups, configurables, status-bar widgets, tool windows —
 * opens the window (unless headless) and then runs the post-startup activities on pooled threads.
 * `main` takes the project folder and, optionally, files to open.
 */
class IdeHost private constructor(val project: Project, val plugins: List<PluginXml>) {
    val actions = LinkedHashMap<String, AnAction>()
    val intentions = ArrayList<IntentionAction>()
    val configurables = ArrayList<() -> Configurable>()
    val widgets = ArrayList<StatusBarWidget>()
    internal val toolWindows = LinkedHashMap<String, ToolWindowImpl>()
    /** Completes when every post-startup activity has run. */
    val startup = CompletableFuture<Unit>()
    /** Notifications shown while the host runs, as "group: content" (the window also shows them). */
    val notices = CopyOnWriteArrayList<String>()
    /** Ids passed to StatusBar.updateWidget, in order (the window also repaints the widget). */
    val widgetUpdates = CopyOnWriteArrayList<String>()
    private val widgetListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val factories = ArrayList<Pair<String, ToolWindowFactory>>()
    internal var window: HostWindow? = null
    val disposable = object : Disposable { override fun dispose() {} }

    val statusBar: StatusBar = object : StatusBar {
        override fun updateWidget(id: String) {
            widgetUpdates += id
            widgetListeners.forEach { it(id) }
        }
    }

    internal fun onWidgetUpdate(l: (String) -> Unit) { widgetListeners += l }

    private fun <T> make(className: String): T {
        @Suppress("UNCHECKED_CAST")
        return Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T
    }

    private fun load() {
        NotificationGroupManager.listeners += { n -> notices += "${n.groupId}: ${n.content}" }
        for (p in plugins) {
            p.extensions("notificationGroup").forEach { NotificationGroupManager.register(it["id"]!!) }
            for (e in p.extensions("editorActionHandler")) {
                val cls = Class.forName(e["implementationClass"]!!)
                EditorActionHandler.installFirst(e["action"]!!) { orig ->
                    runCatching { cls.getConstructor(EditorActionHandler::class.java).newInstance(orig) }
                        .getOrElse { cls.getDeclaredConstructor().newInstance() } as EditorActionHandler
                }
            }
            p.extensions("intentionAction").forEach { intentions += make<IntentionAction>(it["className"]!!) }
            p.actions.values.forEach { a ->
                actions[a.id] = make<AnAction>(a.className).also { it.templateText = a.text; it.templateDescription = a.description }
            }
            for (e in p.extensions("applicationConfigurable")) {
                configurables += { make<Configurable>(e["instance"]!!) }
            }
            for (e in p.extensions("statusBarWidgetFactory")) {
                val f = make<StatusBarWidgetFactory>(e["implementation"]!!)
                if (f.isAvailable(project) && f.canBeEnabledOn(statusBar)) widgets += f.createWidget(project).also { it.install(statusBar) }
            }
            for (e in p.extensions("toolWindow")) {
                toolWindows[e["id"]!!] = ToolWindowManager.impl(project).register(e["id"]!!)
                factories += e["id"]!! to make<ToolWindowFactory>(e["factoryClass"]!!)
            }
        }
        ShowSettingsUtil.configurables.addAll(configurables)
        WindowManager.statusBars[project] = statusBar
    }

    /** Fills the tool windows from their factories (on the Swing thread, as the platform does). */
    fun createToolWindowContents() = onEdt {
        for ((id, f) in factories) {
            val tw = toolWindows.getValue(id)
            if (tw.contentManager.contents.isEmpty()) f.createToolWindowContent(project, tw)
        }
    }

    private fun runStartupActivities() {
        val all = plugins.flatMap { it.extensions("postStartupActivity") }
            .map { make<StartupActivity>(it["implementation"]!!) }
        CompletableFuture.allOf(*all.map { a ->
            CompletableFuture.runAsync { try { a.runActivity(project) } catch (t: Throwable) { System.err.println("startup activity ${a.javaClass.name} failed: $t") } }
        }.toTypedArray()).whenComplete { _, _ -> startup.complete(Unit) }
    }

    // ---- what the window (and tests) do with the registrations ----

    /** Data for an action or handler: the project, the editor and its file, and any extra entries (e.g. COMMIT_MESSAGE_CONTROL). */
    fun dataContext(editor: Editor?, extra: Map<String, Any?> = emptyMap()): DataContext = DataContext { id ->
        if (id in extra) extra[id] else when (id) {
            "project" -> project
            "editor" -> editor
            "virtualFile" -> editor?.virtualFile
            else -> null
        }
    }

    /** The actions of a group, nested groups flattened. */
    fun actionsIn(groupId: String): List<AnAction> = plugins.flatMap { it.groups[groupId].orEmpty() }.flatMap {
        when (it) {
            is PluginXml.Item.Action -> listOfNotNull(actions[it.id])
            is PluginXml.Item.Group -> actionsIn(it.id)
            else -> emptyList()
        }
    }

    /** Runs update() and tells whether the action is enabled. */
    fun isEnabled(action: AnAction, ctx: DataContext): Boolean =
        Presentation().also { p -> onEdt { action.update(AnActionEvent(ctx, p)) } }.isEnabled

    fun perform(action: AnAction, ctx: DataContext) = onEdt { action.actionPerformed(AnActionEvent(ctx)) }

    fun openFile(file: File): Editor {
        val vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) ?: error("no such file: $file")
        FileEditorManager.getInstance(project).openFile(vf, true)
        return FileEditorManager.getInstance(project).selectedTextEditor!!
    }

    /** The intentions whose isAvailable holds at the editor's caret. */
    fun availableIntentions(editor: Editor): List<IntentionAction> {
        val psi = editor.virtualFile?.let { PsiManager.getInstance(project).findFile(it) } ?: return emptyList()
        return intentions.filter { runCatching { it.isAvailable(project, editor, psi) }.getOrDefault(false) }
    }

    fun invokeIntention(i: IntentionAction, editor: Editor) {
        val psi = editor.virtualFile?.let { PsiManager.getInstance(project).findFile(it) } ?: return
        onEdt { if (i.startInWriteAction()) WriteCommandAction.runWriteCommandAction(project) { i.invoke(project, editor, psi) } else i.invoke(project, editor, psi) }
    }

    /** Presses an editor action key (EditorTab, EditorEscape): the chain's head decides, as the keys in the editor do. */
    fun editorAction(actionId: String, editor: Editor) = onEdt {
        (editor as EditorImpl).let { it.runAction(actionId, it.dataContext ?: dataContext(it)) }
    }

    fun dispose() {
        ProjectManager.close(project)
        WindowManager.statusBars.remove(project)
        widgets.forEach { it.dispose() }
        toolWindows.values.forEach { it.dispose() }
        com.intellij.openapi.util.Disposer.dispose(disposable)
        window?.close()
    }

    companion object {
        /** Opens `dir` as the project; with `window` (and a display) the IDE window is shown. */
        @JvmStatic
        fun start(dir: File, window: Boolean = !GraphicsEnvironment.isHeadless()): IdeHost {
            val loader = IdeHost::class.java.classLoader
            val plugins = loader.getResources("META-INF/plugin.xml").toList().map { u -> u.openStream().use { PluginXml(it) } }
            val host = IdeHost(ProjectManager.open(dir), plugins)
            host.load()
            if (window) {
                host.createToolWindowContents()
                host.window = onEdt { HostWindow(host).also { it.show() } }
            }
            host.runStartupActivities()
            return host
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.firstOrNull() ?: ".").absoluteFile
            require(dir.isDirectory) { "not a folder: $dir" }
            val host = start(dir, window = true)
            args.drop(1).forEach { f -> SwingUtilities.invokeLater { host.openFile(File(dir, f).takeIf { it.exists() } ?: File(f)) } }
        }
    }
}

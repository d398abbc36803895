// Stand-in for the IntelliJ IDEA host: the IDE window (editor tabs, tool windows, menus, status bar, notifications).
package standin.host

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerImpl
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vcs.ui.CommitMessageI
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ToolWindowImpl
import com.intellij.ui.content.ContentImpl
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JToolBar
import javax.swing.KeyStroke
import javax.swing.MenuElement
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities
import javax.swing.Timer

internal class HostWindow(private val host: IdeHost) {
    private val project = host.project
    private val fem = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    val frame = JFrame("${File(project.basePath!!).name} — IDE stand-in host")
    private val tabs = JTabbedPane()
    private val tabOf = HashMap<FileEditorManagerImpl.Opened, Component>()
    private val tools = JTabbedPane()
    private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, tools)
    private val status = JLabel(" ")
    private val notice = JLabel()
    private val noticeBar = JPanel(BorderLayout())
    private val widgetLabels = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()
    private var lastNotice = ""
    private val saveTimer = Timer(1000) { FileDocumentManager.saveAll() }.apply { isRepeats = false }

    init {
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent?) { FileDocumentManager.saveAll(); ApplicationManager.saveSettings(); System.exit(0) }
            override fun windowDeactivated(e: WindowEvent?) = FileDocumentManager.saveAll()
        })
        frame.jMenuBar = menus()
        noticeBar.border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
        noticeBar.add(notice)
        noticeBar.add(JButton("×").apply { isBorderPainted = false; addActionListener { noticeBar.isVisible = false } }, BorderLayout.EAST)
        noticeBar.isVisible = false
        split.resizeWeight = 0.6
        tabs.addChangeListener { fem.selected = fem.opened.firstOrNull { tabOf[it] === tabs.selectedComponent } ?: fem.selected }
        frame.contentPane.add(noticeBar, BorderLayout.NORTH)
        frame.contentPane.add(split)
        frame.contentPane.add(statusBar(), BorderLayout.SOUTH)
        host.toolWindows.values.forEach { addToolWindow(it) }
        tools.isVisible = host.toolWindows.values.any { it.isVisible }

        fem.opened.forEach { addTab(it, true) }
        fem.openListeners += { o, focus -> SwingUtilities.invokeLater { addTab(o, focus) } }
        fem.closeListeners += { o -> SwingUtilities.invokeLater { tabOf.remove(o)?.let { tabs.remove(it) } } }
        NotificationGroupManager.listeners += { n -> SwingUtilities.invokeLater { showNotification(n) } }
        ProgressManager.listeners += { SwingUtilities.invokeLater { refreshStatus() } }
        host.onWidgetUpdate { id -> SwingUtilities.invokeLater { refreshWidget(id) } }
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) = SwingUtilities.invokeLater { saveTimer.restart() }
        }, host.disposable)
    }

    fun show() {
        frame.setSize(1400, 900)
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
        split.dividerLocation = 760
    }

    fun close() = frame.dispose()

    private fun item(text: String, key: String? = null, run: () -> Unit) = JMenuItem(text).apply {
        key?.let { accelerator = KeyStroke.getKeyStroke(it) }
        addActionListener { run() }
    }

    private fun ctx(extra: Map<String, Any?> = emptyMap()): DataContext = host.dataContext(fem.selectedTextEditor, extra)

    private fun menus() = JMenuBar().apply {
        add(JMenu("File").apply {
            add(item("Open…", "control O") { openChooser() })
            add(item("Close Tab", "control W") { fem.opened.firstOrNull { tabOf[it] === tabs.selectedComponent }?.let { fem.close(it) } })
            add(item("Save All", "control S") { FileDocumentManager.saveAll() })
            add(item("Settings…", "control alt S") { showSettings() })
            addSeparator()
            add(item("Exit") { frame.dispose() })
        })
        add(JMenu("Tools").apply {
            addMenuListener(object : javax.swing.event.MenuListener {
                override fun menuSelected(e: javax.swing.event.MenuEvent?) {
                    removeAll()
                    fill(this@apply.popupMenu, "ToolsMenu", ctx())
                    if (componentCount > 0) addSeparator()
                    add(item("Settings…") { showSettings() })
                }
                override fun menuDeselected(e: javax.swing.event.MenuEvent?) {}
                override fun menuCanceled(e: javax.swing.event.MenuEvent?) {}
            })
        })
        add(JMenu("VCS").apply { add(item("Commit…", "control K") { commitDialog() }) })
        add(JMenu("Window").apply {
            host.toolWindows.values.forEach { tw -> add(item(tw.id) { if (tw.isVisible) tw.hide() else tw.show() }) }
        })
    }

    /**
     * Only the first registered configurable is opened here, where IntelliJ's Settings dialog
     * shows every configurable in one tree.
     */
    private fun showSettings() = host.configurables.firstOrNull()?.let { ShowSettingsUtil.getInstance().showSettingsDialog(project, it().getDisplayName()) }

    private fun openChooser() {
        val fc = JFileChooser(project.basePath)
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) host.openFile(fc.selectedFile)
    }

    /** Adds a group's actions to a menu (update() decides enabled); nested popup groups become submenus. */
    private fun fill(menu: JComponent, groupId: String, ctx: DataContext) {
        for (it in host.plugins.flatMap { p -> p.groups[groupId].orEmpty() }) when (it) {
            is PluginXml.Item.Separator -> if (menu is JPopupMenu) menu.addSeparator() else menu.add(JPopupMenu.Separator())
            is PluginXml.Item.Group -> if (it.popup) menu.add(JMenu(it.text ?: it.id).also { sub -> fill(sub.popupMenu, it.id, ctx) }) else fill(menu, it.id, ctx)
            is PluginXml.Item.Action -> host.actions[it.id]?.let { a -> menu.add(actionItem(a, ctx)) }
        }
    }

    private fun actionItem(a: AnAction, ctx: DataContext) = JMenuItem(a.templateText ?: a.javaClass.simpleName, a.templateIcon).apply {
        toolTipText = a.templateDescription
        isEnabled = runCatching { host.isEnabled(a, ctx) }.getOrDefault(false)
        addActionListener { host.perform(a, ctx) }
    }

    private fun addTab(o: FileEditorManagerImpl.Opened, focus: Boolean) {
        val c = tabOf.getOrPut(o) {
            installEditorKeys(o.editor)
            JScrollPane(o.component).also { tabs.addTab(o.file.name, null, it, o.file.path) }
        }
        if (focus) { tabs.selectedComponent = c; o.editor.area.requestFocusInWindow() }
    }

    /** The editor's right-click menu (EditorPopupMenu) and Alt+Enter (intentions available at the caret). */
    private fun installEditorKeys(ed: EditorImpl) {
        ed.dataContext = host.dataContext(ed)
        ed.area.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = popup(e)
            override fun mouseReleased(e: MouseEvent) = popup(e)
            private fun popup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val m = JPopupMenu()
                fill(m, "EditorPopupMenu", host.dataContext(ed))
                m.add(item("Show Intentions… (Alt+Enter)") { intentions(ed) })
                m.show(e.component, e.x, e.y)
            }
        })
        ed.area.inputMap.put(KeyStroke.getKeyStroke("alt ENTER"), "intentions")
        ed.area.actionMap.put("intentions", object : AbstractAction() { override fun actionPerformed(e: ActionEvent?) = intentions(ed) })
    }

    private fun intentions(ed: EditorImpl) {
        val m = JPopupMenu()
        val list = host.availableIntentions(ed)
        list.forEach { i -> m.add(item(i.getText()) { host.invokeIntention(i, ed) }) }
        if (list.isEmpty()) m.add(JMenuItem("No intentions here").apply { isEnabled = false })
        val r = runCatching { ed.area.modelToView2D(ed.area.caretPosition).bounds }.getOrNull()
        m.show(ed.area, r?.x ?: 0, (r?.y ?: 0) + (r?.height ?: 0))
        if (list.isNotEmpty()) MenuSelectionManager.defaultManager().selectedPath = arrayOf<MenuElement>(m, m.getComponent(0) as MenuElement)
    }

    /** A tool window tab: its title actions as buttons above its content. */
    private fun addToolWindow(tw: ToolWindowImpl) {
        val panel = JPanel(BorderLayout())
        val bar = JToolBar().apply { isFloatable = false }
        fun render() {
            bar.removeAll()
            tw.titleActions.forEach { a ->
                bar.add(JButton(a.templateIcon).apply {
                    if (a.templateIcon == null) text = a.templateText
                    toolTipText = a.templateText
                    addActionListener { host.perform(a, ctx()) }
                })
            }
            bar.add(JButton("—").apply { toolTipText = "Hide"; addActionListener { tw.hide() } })
            if (panel.componentCount > 1) panel.remove(1)
            val cs = tw.contentManager.contents
            val body: Component = if (cs.size == 1) cs[0].component ?: JPanel()
                else JTabbedPane().apply { cs.forEach { c: ContentImpl -> addTab(c.displayName ?: "", c.component) } }
            panel.add(body, BorderLayout.CENTER)
            tools.isVisible = host.toolWindows.values.any { it.isVisible }
            if (tw.isVisible) tools.selectedComponent = panel
            split.resetToPreferredSizes(); split.dividerLocation = if (tools.isVisible) maxOf(split.dividerLocation, 300) else split.width
            panel.revalidate(); panel.repaint()
        }
        panel.add(bar, BorderLayout.NORTH)
        tools.addTab(tw.id, panel)
        tw.isVisible = true
        render()
        val rerender = { SwingUtilities.invokeLater { render() } }
        tw.listeners += rerender
        tw.contentManager.listeners += rerender
    }

    private fun statusBar(): JComponent {
        val right = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0))
        for (w in host.widgets) {
            val label = JLabel()
            label.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) { w.getPresentation()?.getClickConsumer()?.consume(e) }
            })
            widgetLabels[w.ID()] = w to label
            right.add(label)
            refreshWidget(w.ID())
        }
        return JPanel(BorderLayout()).apply {
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(2, 8, 2, 8))
            add(status, BorderLayout.CENTER)
            add(right, BorderLayout.EAST)
        }
    }

    private fun refreshWidget(id: String) {
        val (w, label) = widgetLabels[id] ?: return
        val p = w.getPresentation()
        label.text = (p as? StatusBarWidget.TextPresentation)?.getText() ?: id
        label.toolTipText = p?.getTooltipText()?.let { "<html>" + it.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>" }
        label.repaint()
    }

    private fun refreshStatus() {
        val running = ProgressManager.running.toList()
        status.text = if (running.isNotEmpty()) "⏳ " + running.joinToString(" · ") else lastNotice.ifEmpty { " " }
    }

    private fun showNotification(n: Notification) {
        noticeBar.background = Color(0xD9, 0xED, 0xF7)
        notice.text = n.content
        noticeBar.isVisible = true
        lastNotice = "[${n.groupId}] ${n.content}"
        refreshStatus()
    }

    /** The commit dialog: its message field is the COMMIT_MESSAGE_CONTROL of the Vcs.MessageActionGroup actions; Commit runs git commit. */
    private fun commitDialog() {
        val d = JDialog(frame, "Commit", false)
        val message = JTextArea(8, 60).apply { lineWrap = true; font = Font(Font.MONOSPACED, Font.PLAIN, 13) }
        val control = object : CommitMessageI { override fun setCommitMessage(currentDescription: String?) { message.text = currentDescription ?: "" } }
        val dctx = ctx(mapOf("COMMIT_MESSAGE_CONTROL" to control))
        val bar = JToolBar().apply { isFloatable = false }
        host.actionsIn("Vcs.MessageActionGroup").forEach { a ->
            bar.add(JButton(a.templateText ?: a.javaClass.simpleName, a.templateIcon).apply {
                isEnabled = runCatching { host.isEnabled(a, dctx) }.getOrDefault(false)
                addActionListener { host.perform(a, dctx) }
            })
        }
        val changes = JTextArea(git("status", "--short").second, 8, 60).apply { isEditable = false }
        val commit = JButton("Commit").apply {
            addActionListener {
                // This commits only what git already has staged, where IntelliJ's commit dialog by
                // default commits the files ticked in its change list, staged or not.
                val (code, out) = git("commit", "-m", message.text)
                JOptionPane.showMessageDialog(d, out.ifBlank { "git exited with $code" }, "Commit", if (code == 0) JOptionPane.INFORMATION_MESSAGE else JOptionPane.ERROR_MESSAGE)
                if (code == 0) d.dispose()
            }
        }
        d.contentPane.add(JPanel(BorderLayout(0, 6)).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            add(JPanel(BorderLayout()).apply { add(JLabel("Changes (git status):"), BorderLayout.NORTH); add(JScrollPane(changes)) }, BorderLayout.NORTH)
            add(JPanel(BorderLayout()).apply { add(bar, BorderLayout.NORTH); add(JScrollPane(message)) })
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(commit); add(JButton("Cancel").apply { addActionListener { d.dispose() } }) }, BorderLayout.SOUTH)
        })
        d.minimumSize = Dimension(600, 420)
        d.pack()
        d.setLocationRelativeTo(frame)
        d.isVisible = true
    }

    private fun git(vararg args: String): Pair<Int, String> = try {
        val p = ProcessBuilder(listOf("git") + args).directory(File(project.basePath!!)).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor() to out
    } catch (e: Exception) { -1 to e.toString() }
}

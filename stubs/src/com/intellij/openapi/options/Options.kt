// Stand-in for IntelliJ IDEA: com.intellij.openapi.options (Configurable, ShowSettingsUtil with a settings dialog).
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.Scrollable

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset()
}

/**
 * The settings dialog: new instances of the registered pages at each opening, listed on the left, the chosen
 * one on the right; each page's component is made once per dialog and reset() fills it. OK and Apply call
 * apply() on modified pages, then save the settings; Cancel drops the edits.
 */
abstract class ShowSettingsUtil {
    abstract fun showSettingsDialog(project: Project?, nameToSelect: String)

    companion object {
        internal val configurables = CopyOnWriteArrayList<() -> Configurable>()

        private val instance = object : ShowSettingsUtil() {
            override fun showSettingsDialog(project: Project?, nameToSelect: String) {
                val run = Runnable { show(nameToSelect) }
                // Called off the Swing thread, the dialog is queued, so this returns before the
                // dialog is shown.
                if (javax.swing.SwingUtilities.isEventDispatchThread()) run.run() else javax.swing.SwingUtilities.invokeLater(run)
            }
        }

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = instance

        private fun show(nameToSelect: String) {
            if (GraphicsEnvironment.isHeadless()) return System.err.println("settings dialog not shown: headless")
            val pages = configurables.map { it() }
            val d = JDialog(null as java.awt.Frame?, "Settings", true)
            val cards = CardLayout()
            val right = JPanel(cards)
            val made = HashMap<Configurable, JComponent>()
            fun page(c: Configurable): JComponent = made.getOrPut(c) {
                val comp = try { c.createComponent() } catch (t: Throwable) { JLabel("Error: $t") } ?: JLabel("(empty)")
                try { c.reset() } catch (t: Throwable) { System.err.println("reset failed: $t") }
                // The page keeps the dialog's width and scrolls only vertically.
                val page = object : JPanel(BorderLayout()), Scrollable {
                    override fun getPreferredScrollableViewportSize() = preferredSize
                    override fun getScrollableUnitIncrement(r: Rectangle?, o: Int, d: Int) = 16
                    override fun getScrollableBlockIncrement(r: Rectangle?, o: Int, d: Int) = 160
                    override fun getScrollableTracksViewportWidth() = true
                    override fun getScrollableTracksViewportHeight() = false
                }.apply { add(comp, BorderLayout.NORTH) }
                JPanel(BorderLayout()).apply { border = BorderFactory.createEmptyBorder(8, 8, 8, 8); add(JScrollPane(page)) }.also { right.add(it, c.getDisplayName()) }
            }
            val list = JList(pages.map { it.getDisplayName() }.toTypedArray()).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
            list.addListSelectionListener { pages.getOrNull(list.selectedIndex)?.let { page(it); cards.show(right, it.getDisplayName()) } }
            list.selectedIndex = pages.indexOfFirst { it.getDisplayName() == nameToSelect }.coerceAtLeast(0)
            fun apply(): Boolean = try {
                made.keys.filter { it.isModified() }.forEach { it.apply() }
                ApplicationManager.saveSettings()
                true
            } catch (t: Throwable) { Messages.showErrorDialog(t.message ?: t.toString(), "Settings"); false }
            val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                // OK and Cancel only dispose the window; IntelliJ's settings dialog also calls
                // disposeUIResources on every page that made a component, and this Configurable
                // has no such method.
                add(JButton("OK").apply { addActionListener { if (apply()) d.dispose() } })
                add(JButton("Cancel").apply { addActionListener { d.dispose() } })
                add(JButton("Apply").apply { addActionListener { apply() } })
            }
            d.contentPane.add(JScrollPane(list).apply { preferredSize = java.awt.Dimension(180, 400) }, BorderLayout.WEST)
            d.contentPane.add(right)
            d.contentPane.add(buttons, BorderLayout.SOUTH)
            d.setSize(900, 650)
            d.setLocationRelativeTo(null)
            d.isVisible = true
        }
    }
}

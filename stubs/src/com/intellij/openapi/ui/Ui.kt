// Stand-in for IntelliJ IDEA: com.intellij.openapi.ui (DialogWrapper, ValidationInfo, Messages) as Swing dialogs.
package com.intellij.openapi.ui

import com.intellij.icons.GlyphIcon
import com.intellij.openapi.application.onEdt
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.UIManager
import javax.swing.WindowConstants

class ValidationInfo(val message: String, val component: JComponent?)

/**
 * A modal JDialog: createCenterPanel's component above a row of buttons from createActions (OK and Cancel
 * by default). OK runs doValidate and, when it passes, doOKAction, which closes the dialog.
 * Headless, init() still builds the panel but show() shows nothing.
 */
abstract class DialogWrapper(project: Project?) {
    private var dialog: JDialog? = null
    private val errorLabel = JLabel().apply { foreground = Color(0xC0, 0x30, 0x30) }
    var title: String? = null
        set(v) { field = v; dialog?.title = v }

    val okAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent?) {
            val v = doValidate()
            if (v != null) {
                errorLabel.text = v.message
                v.component?.requestFocusInWindow()
                dialog?.pack()
                return
            }
            errorLabel.text = ""
            doOKAction()
        }
    }

    private val cancelAction: Action = object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent?) = close()
    }

    protected abstract fun createCenterPanel(): JComponent?
    protected open fun doValidate(): ValidationInfo? = null
    /**
     * Closing only disposes the window; IntelliJ's doOKAction also sets the OK exit code.
     */
    protected open fun doOKAction() = close()
    protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)

    protected fun init() {
        val center = createCenterPanel()
        val actions = createActions()
        if (GraphicsEnvironment.isHeadless()) return
        val d = JDialog(null as java.awt.Frame?, title, true)
        d.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        d.addWindowListener(object : WindowAdapter() { override fun windowClosing(e: WindowEvent?) = close() })
        val south = JPanel(BorderLayout())
        south.add(errorLabel, BorderLayout.WEST)
        south.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { actions.forEach { add(JButton(it)) } }, BorderLayout.EAST)
        val root = JPanel(BorderLayout(0, 8)).apply { border = BorderFactory.createEmptyBorder(10, 10, 10, 10) }
        center?.let { root.add(it, BorderLayout.CENTER) }
        root.add(south, BorderLayout.SOUTH)
        d.contentPane = root
        d.rootPane.defaultButton = (south.getComponent(1) as JPanel).components.filterIsInstance<JButton>().firstOrNull { it.action === okAction }
        dialog = d
    }

    /**
     * This returns nothing and keeps no exit code, so a caller cannot tell OK from Cancel the way
     * IntelliJ's showAndGet or getExitCode allow.
     */
    fun show() {
        val d = dialog ?: return
        d.pack()
        d.setLocationRelativeTo(null)
        d.isVisible = true
    }

    private fun close() {
        dialog?.dispose()
    }

    abstract inner class DialogWrapperAction(name: String) : AbstractAction(name) {
        override fun actionPerformed(e: ActionEvent?) = doAction(e)
        protected abstract fun doAction(e: ActionEvent?)
    }
}

/** Swing option panes, always shown on the Swing thread. Headless, nothing is shown and the answer is no/cancel. */
object Messages {
    const val YES = 0
    const val NO = 1

    private val headless get() = GraphicsEnvironment.isHeadless()

    private fun message(message: String, title: String, type: Int) {
        if (headless) return System.err.println("[$title] $message")
        onEdt { JOptionPane.showMessageDialog(null, message, title, type) }
    }

    @JvmStatic fun getWarningIcon(): Icon = UIManager.getIcon("OptionPane.warningIcon") ?: GlyphIcon("!", Color.ORANGE)
    @JvmStatic fun getQuestionIcon(): Icon = UIManager.getIcon("OptionPane.questionIcon") ?: GlyphIcon("?", Color.BLUE)

    @JvmStatic fun showWarningDialog(project: Project?, message: String, title: String) = message(message, title, JOptionPane.WARNING_MESSAGE)
    @JvmStatic fun showWarningDialog(message: String, title: String) = message(message, title, JOptionPane.WARNING_MESSAGE)
    @JvmStatic fun showInfoMessage(project: Project?, message: String, title: String) = message(message, title, JOptionPane.INFORMATION_MESSAGE)
    @JvmStatic fun showErrorDialog(project: Project?, message: String, title: String) = message(message, title, JOptionPane.ERROR_MESSAGE)
    @JvmStatic fun showErrorDialog(message: String, title: String) = message(message, title, JOptionPane.ERROR_MESSAGE)

    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?): String? =
        if (headless) null else onEdt { JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null) as String? }

    @JvmStatic
    fun showPasswordDialog(project: Project?, message: String, title: String, icon: Icon?): String? {
        if (headless) return null
        return onEdt {
            val field = JPasswordField(24)
            val panel = JPanel(BorderLayout(0, 6)).apply { add(JLabel("<html>" + message.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>"), BorderLayout.NORTH); add(field) }
            val pane = JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, icon)
            val d = pane.createDialog(null, title)
            d.addWindowFocusListener(object : WindowAdapter() { override fun windowGainedFocus(e: WindowEvent?) { field.requestFocusInWindow() } })
            d.isVisible = true
            d.dispose()
            if (pane.value == JOptionPane.OK_OPTION) String(field.password) else null
        }
    }

    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int {
        if (headless) return NO
        val r = onEdt { JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon, arrayOf(yesText, noText), yesText) }
        return if (r == 0) YES else NO
    }

    /** The index of the chosen option; -1 when the dialog is closed (or headless). */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        if (headless) return -1
        return onEdt { JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options.getOrNull(defaultOptionIndex)) }
    }
}

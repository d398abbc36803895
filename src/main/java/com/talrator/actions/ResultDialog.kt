/*
 * Shows an AI result as read-only text in a modal dialog. The provider name appears above the
 * text, and a copy button sits beside OK. DialogWrapper builds the content through
 * createCenterPanel and the buttons through createActions, once init() has been called.
 */
package com.talrator.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.Action
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class ResultDialog(
    project: Project,
    val result: String,
    private val providerName: String
) : DialogWrapper(project) {

    init {
        title = "🤖 Apex — Sonuç"
        // init() must run after the title is set; it triggers createCenterPanel and createActions.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel()
        // The vertical box stacks the provider label, an 8-pixel gap and the scrollable text.
        panel.layout = javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS)

        val providerLbl = JLabel("  ⚡ $providerName")
        providerLbl.font = providerLbl.font.deriveFont(11f)
        panel.add(providerLbl)

        panel.add(Box.createVerticalStrut(8))

        val textArea = JBTextArea(result)
        textArea.isEditable = false
        textArea.lineWrap = true
        textArea.wrapStyleWord = true
        textArea.font = java.awt.Font("Monospaced", java.awt.Font.PLAIN, 13)

        val scroll = JBScrollPane(textArea)
        // The preferred size sets the dialog's starting size; long lines wrap at word boundaries
        // instead of scrolling sideways.
        scroll.preferredSize = Dimension(700, 450)
        panel.add(scroll)

        return panel
    }

    /**
     * This replaces the default OK/Cancel pair, so there is no Cancel button.
     */
    override fun createActions(): Array<Action> {
        val copyAction = object : DialogWrapperAction("Kopyala") {
            override fun doAction(e: java.awt.event.ActionEvent?) {
                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                // Copying puts the whole result on the system clipboard and leaves the dialog
                // open.
                clipboard.setContents(StringSelection(result), null)
            }
        }
        return arrayOf(copyAction, okAction)
    }
}

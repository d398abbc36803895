// Stand-in for IntelliJ IDEA: com.intellij.ui.components (plain Swing components under their platform names).
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField

open class JBLabel(text: String) : JLabel(text)
open class JBPasswordField : JPasswordField()
open class JBScrollPane(view: Component) : JScrollPane(view)
open class JBTextField : JTextField()

open class JBTextArea : JTextArea {
    constructor(text: String) : super(text)
    constructor(rows: Int, columns: Int) : super(rows, columns)
}

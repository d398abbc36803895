// Stand-in for IntelliJ IDEA: com.intellij.util.ui (FormBuilder, UIUtil).
package com.intellij.util.ui

import java.awt.Color
import java.awt.Container
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.UIManager

/** Builds a two-column form: labels on the left, components stretched on the right, one row each at its preferred height. */
class FormBuilder private constructor() {
    private val rows = ArrayList<(JPanel, Int) -> Unit>()

    private fun gbc(x: Int, y: Int, w: Int = 1, fillV: Boolean = false, gap: Int = 4) = GridBagConstraints().apply {
        gridx = x; gridy = y; gridwidth = w; anchor = GridBagConstraints.NORTHWEST
        fill = if (fillV) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
        weightx = if (x == 0 && w == 1) 0.0 else 1.0; weighty = if (fillV) 1.0 else 0.0
        insets = Insets(gap, 0, 0, if (x == 0 && w == 1) 8 else 0)
    }

    fun addLabeledComponent(labelText: String, component: JComponent): FormBuilder = apply {
        rows += { p, y -> p.add(JLabel(labelText), gbc(0, y)); p.add(component, gbc(1, y)) }
    }

    fun addComponent(component: JComponent): FormBuilder = apply { rows += { p, y -> p.add(component, gbc(0, y, 2)) } }
    fun addSeparator(): FormBuilder = apply { rows += { p, y -> p.add(JSeparator(), gbc(0, y, 2, gap = 8)) } }
    fun addComponentToRightColumn(component: JComponent): FormBuilder = apply { rows += { p, y -> p.add(component, gbc(1, y)) } }
    fun addComponentFillVertically(component: JComponent, verticalGap: Int): FormBuilder =
        apply { rows += { p, y -> p.add(component, gbc(0, y, 2, fillV = true, gap = verticalGap)) } }

    val panel: JPanel
        get() = JPanel(object : GridBagLayout() {
            override fun getLayoutInfo(parent: Container, sizeflag: Int) = super.getLayoutInfo(parent, PREFERREDSIZE)
        }).also { p ->
            rows.forEachIndexed { y, r -> r(p, y) }
            if (rows.isNotEmpty()) p.add(JPanel(), gbc(0, rows.size, 2).apply { weighty = 0.0 })
        }

    companion object {
        @JvmStatic
        fun createFormBuilder(): FormBuilder = FormBuilder()
    }
}

object UIUtil {
    /**
     * These give a plain colour read at call time, while IntelliJ's UIUtil gives the label
     * foreground and panel background as JBColor values that follow the theme.
     */
    @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xEE, 0xEE, 0xEE)
    @JvmStatic fun getTextFieldBackground(): Color = UIManager.getColor("TextField.background") ?: Color.WHITE
    @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)
}

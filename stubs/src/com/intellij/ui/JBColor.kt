// Stand-in for IntelliJ IDEA: com.intellij.ui.JBColor.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

/**
 * One fixed colour here, while IntelliJ's JBColor holds light and dark variants.
 */
open class JBColor(rgb: Int) : Color(rgb) {
    companion object {
        @JvmField val GRAY: JBColor = JBColor(0x808080)

        @JvmStatic
        fun border(): Color = UIManager.getColor("Separator.foreground") ?: Color(0xC4, 0xC4, 0xC4)
    }
}

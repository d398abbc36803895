// Stand-in for IntelliJ IDEA: com.intellij.icons.AllIcons (small drawn glyph icons).
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A 16×16 icon that draws one glyph. */
internal class GlyphIcon(private val glyph: String, private val color: Color = Color(0x6E, 0x6E, 0x6E)) : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    /**
     * Draws a text glyph in one fixed gray, unlike the platform's image icons, which follow the
     * theme and scale.
     */
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.color = color
        g2.font = Font(Font.DIALOG, Font.BOLD, 13)
        val fm = g2.fontMetrics
        g2.drawString(glyph, x + (16 - fm.stringWidth(glyph)) / 2, y + (16 - fm.height) / 2 + fm.ascent)
        g2.dispose()
    }
}

object AllIcons {
    object General {
        @JvmField val Add: Icon = GlyphIcon("+")
        @JvmField val GearPlain: Icon = GlyphIcon("⚙")
    }

    object Vcs {
        @JvmField val History: Icon = GlyphIcon("☰")
    }

    object Actions {
        @JvmField val Rollback: Icon = GlyphIcon("↶")
    }
}

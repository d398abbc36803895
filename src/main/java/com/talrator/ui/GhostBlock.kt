/*
 * Draws a list of text lines as a gray block inlay in the editor's plain scheme font. The block is
 * as wide as the widest line and one editor line tall per entry. paint puts each entry on its own
 * row of that height.
 */
package com.talrator.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

/** Hayalet (ghost) tamamlama satırlarını gri olarak çizen blok. */
internal class GhostBlock(private val lines: List<String>) : EditorCustomElementRenderer {
    private fun font(ed: Editor): Font =
        ed.colorsScheme.getFont(EditorFontType.PLAIN)

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        val fm = inlay.editor.contentComponent.getFontMetrics(font(inlay.editor))
        // An empty list gives zero width.
        return lines.maxOfOrNull { fm.stringWidth(it) } ?: 0
    }

    /**
     * Three lines at a 17 px line height give 51 px.
     */
    override fun calcHeightInPixels(inlay: Inlay<*>): Int = lines.size * inlay.editor.lineHeight

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        g.color = JBColor.GRAY
        g.font = font(inlay.editor)
        val fm = g.getFontMetrics(g.font)
        val lh = inlay.editor.lineHeight
        // Baseline = row top + ascent + half the spare row space, e.g. lh 20 and font height 16
        // add 2 px. Negative spare is clamped to 0.
        lines.forEachIndexed { i, l ->
            g.drawString(l, targetRegion.x, targetRegion.y + i * lh + fm.ascent + maxOf(0, (lh - fm.height) / 2))
        }
    }
}

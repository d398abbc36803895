/*
 * Draws a fixed string as grey inlay text in the editor's plain font. calcWidthInPixels and paint
 * both read that font from the colour scheme, so the width reserved for the inlay matches the text
 * that is drawn.
 */
package com.talrator.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import java.awt.Graphics
import java.awt.Rectangle
import kotlin.math.max

internal class GhostInline(private val text: String) : EditorCustomElementRenderer {
    private fun font(ed: Editor) = ed.colorsScheme.getFont(EditorFontType.PLAIN)

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        val ed = inlay.editor
        return ed.contentComponent.getFontMetrics(font(ed)).stringWidth(text)
    }

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        g.color = JBColor.GRAY
        g.font = font(inlay.editor)
        val fm = g.getFontMetrics(g.font)
        // The baseline is the region top plus ascent, moved down by half of any extra height to
        // centre the text; max stops it rising when the font is taller.
        g.drawString(text, targetRegion.x, targetRegion.y + fm.ascent + max(0, (targetRegion.height - fm.height) / 2))
    }
}

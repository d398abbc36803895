// Stand-in for IntelliJ IDEA: com.intellij.openapi.editor.colors (EditorFontType, EditorColorsScheme).
package com.intellij.openapi.editor.colors

import java.awt.Font

enum class EditorFontType { PLAIN }

interface EditorColorsScheme {
    fun getFont(key: EditorFontType): Font
}

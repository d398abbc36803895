// Stand-in for IntelliJ IDEA: com.intellij.openapi.editor.markup (TextAttributes, MarkupModel, RangeHighlighter).
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.RangeMarker
import java.awt.Color

class TextAttributes

interface MarkupModel {
    val allHighlighters: Array<RangeHighlighter>
}

interface RangeHighlighter : RangeMarker {
    val errorStripeTooltip: Any?
    val errorStripeMarkColor: Color?
}

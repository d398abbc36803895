// Stand-in for IntelliJ IDEA: com.intellij.openapi.editor.impl.DocumentMarkupModel (error marks of a document).
package com.intellij.openapi.editor.impl

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import java.awt.Color

object DocumentMarkupModel {
    /** The highlighters are the stand-in analysis' errors for the document's current text, red in the error stripe. */
    @JvmStatic
    fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? = object : MarkupModel {
        override val allHighlighters: Array<RangeHighlighter>
            get() = DaemonCodeAnalyzerImpl.analyze(document).map { h ->
                object : RangeHighlighter {
                    override val document: Document = document
                    override val startOffset: Int = h.startOffset
                    override val errorStripeTooltip: Any? = h.description
                    override val errorStripeMarkColor: Color? = Color.RED
                }
            }.toTypedArray()
    }
}

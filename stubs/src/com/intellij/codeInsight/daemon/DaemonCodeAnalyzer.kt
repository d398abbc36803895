// Stand-in for IntelliJ IDEA: com.intellij.codeInsight.daemon.DaemonCodeAnalyzer.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project

abstract class DaemonCodeAnalyzer {
    abstract fun restart()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.service(DaemonCodeAnalyzer::class.java) {
            object : DaemonCodeAnalyzer() {
                /** The analysis runs on the current text whenever it is asked for; restarting repaints the open editors. */
                override fun restart() = EditorFactory.impl.editors.filter { it.project === project }.forEach { it.area.repaint() }
            }
        }
    }
}

// Stand-in for IntelliJ IDEA: com.intellij.openapi.command.undo.UndoManager.
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project

/** The stand-in editor's Ctrl+Z reverts document edits one by one; the flag is up while it does. */
abstract class UndoManager {
    abstract val isUndoInProgress: Boolean
    abstract val isRedoInProgress: Boolean

    companion object {
        @Volatile internal var undoing = false
        private val instance = object : UndoManager() {
            override val isUndoInProgress: Boolean get() = undoing
            override val isRedoInProgress: Boolean get() = false
        }

        @JvmStatic
        fun getInstance(project: Project): UndoManager = instance
    }
}

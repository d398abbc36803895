// Stand-in for IntelliJ IDEA: com.intellij.codeInsight.lookup (LookupManager, LookupEx).
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor

/** A completion popup; the stand-in editor has none. */
interface LookupEx

object LookupManager {
    /** The stand-in editor never opens a completion popup, so no lookup is ever active. */
    @JvmStatic
    fun getActiveLookup(editor: Editor?): LookupEx? = null
}

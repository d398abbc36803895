// Stand-in for IntelliJ IDEA: com.intellij.lang.annotation.HighlightSeverity.
package com.intellij.lang.annotation

/**
 * Only WARNING and ERROR exist here; the platform defines more severities and a public
 * constructor.
 */
class HighlightSeverity private constructor(private val myName: String, internal val myVal: Int) {
    override fun toString() = myName

    companion object {
        @JvmField val WARNING = HighlightSeverity("WARNING", 200)
        @JvmField val ERROR = HighlightSeverity("ERROR", 400)
    }
}

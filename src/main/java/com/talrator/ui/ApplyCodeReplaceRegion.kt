/*
 * Wraps a replacement of a fixed offset range as a deferred no-argument function.
 */
package com.talrator.ui

import com.intellij.openapi.editor.Document

/** Replaces the located region [start, end) with the plan's replacement text. */
internal class ApplyCodeReplaceRegion(
    private val doc: Document,
    private val start: Int,
    private val end: Int,
    private val plan: SmartApply.Plan,
) : () -> Unit {
    /**
     * Offsets are fixed at construction and must still fit the document when this runs; the cast
     * throws unless the plan is a Region.
     */
    override fun invoke() { doc.replaceString(start, end, (plan as SmartApply.Plan.Region).replacement) }
}

/*
 * Wraps a whole-document overwrite as a deferred no-argument function.
 */
package com.talrator.ui

import com.intellij.openapi.editor.Document

/** Replaces the whole document with the plan's full content. */
internal class ApplyCodeSetFull(private val doc: Document, private val plan: SmartApply.Plan) : () -> Unit {
    /**
     * The cast throws unless the given plan is a Full plan.
     */
    override fun invoke() { doc.setText((plan as SmartApply.Plan.Full).content) }
}

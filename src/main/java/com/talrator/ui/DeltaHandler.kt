/*
 * Handles each streamed chunk in order: it first marks that streaming happened, then posts the
 * chunk to the panel as a delta message.
 */
package com.talrator.ui

import kotlin.jvm.internal.Ref

internal class DeltaHandler(private val streamed: Ref.BooleanRef, private val panel: MkChatPanel) : (String) -> Unit {
    override fun invoke(t: String) {
        streamed.element = true
        panel.postType("delta", DeltaText(t))
    }
}

/*
 * Forwards each text delta to onDelta after setting the shared emitted flag, so callers can tell
 * streaming produced output.
 */
package com.talrator.providers

import kotlin.jvm.internal.Ref

internal class ChatDeltaListener(
    private val emitted: Ref.BooleanRef,
    private val onDelta: (String) -> Unit
) : (String) -> Unit {
    /** onDelta marker — stream olup olmadığını takip etmek. */
    override fun invoke(delta: String) {
        emitted.element = true
        onDelta(delta)
    }
}

/*
 * Implements Disposable with an empty dispose, so disposing it frees nothing itself.
 */
package com.talrator.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/** Disposable service with nothing of its own to release. */
@Service
class GhostHost : Disposable {
    override fun dispose() {}
}

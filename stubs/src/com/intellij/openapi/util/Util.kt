// Stand-in for IntelliJ IDEA: com.intellij.openapi.util (Disposer, TextRange, ThrowableComputable).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/** Parent/child tree of disposables: disposing a parent disposes its children first, last registered first. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        val late = synchronized(this) {
            if (parent in disposed) true else { children.getOrPut(parent) { ArrayList() }.add(child); false }
        }
        // A child registered under a parent that is already disposed is disposed at once here,
        // where IntelliJ's Disposer throws instead.
        if (late) dispose(child)
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.values.forEach { it.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}

class TextRange(val startOffset: Int, val endOffset: Int)

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}

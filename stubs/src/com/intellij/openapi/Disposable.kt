// Stand-in for IntelliJ IDEA: com.intellij.openapi.Disposable.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}

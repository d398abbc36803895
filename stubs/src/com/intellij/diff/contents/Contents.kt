// Stand-in for IntelliJ IDEA: com.intellij.diff.contents (DiffContent, DocumentContent).
package com.intellij.diff.contents

interface DiffContent

fun interface DocumentContent : DiffContent {
    fun text(): String
}

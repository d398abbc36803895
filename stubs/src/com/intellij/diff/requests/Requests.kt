// Stand-in for IntelliJ IDEA: com.intellij.diff.requests (DiffRequest, SimpleDiffRequest).
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

abstract class DiffRequest

/**
 * Its fields are internal here; the platform class has public getters for title, contents and
 * content titles.
 */
class SimpleDiffRequest(
    internal val dialogTitle: String?, internal val content1: DiffContent, internal val content2: DiffContent,
    internal val title1: String?, internal val title2: String?,
) : DiffRequest()

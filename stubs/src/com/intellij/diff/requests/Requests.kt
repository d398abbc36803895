// Stand-in for IntelliJ IDEA: com.intellij.diff.requests (DiffRequest, SimpleDiffRequest).
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

abstract class DiffRequest

class SimpleDiffRequest(val dialogTitle: String?, val content1: DiffContent, val content2: DiffContent, val title1: String?, val title2: String?) : DiffRequest()

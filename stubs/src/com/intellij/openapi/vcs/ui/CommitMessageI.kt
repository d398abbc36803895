// Stand-in for IntelliJ IDEA: com.intellij.openapi.vcs.ui.CommitMessageI.
package com.intellij.openapi.vcs.ui

interface CommitMessageI {
    fun setCommitMessage(currentDescription: String?)
}

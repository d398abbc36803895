// Stand-in for IntelliJ IDEA: com.intellij.openapi.vcs.VcsDataKeys.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.vcs.ui.CommitMessageI

/**
 * Only the commit-message key is defined here.
 */
object VcsDataKeys {
    @JvmField val COMMIT_MESSAGE_CONTROL: DataKey<CommitMessageI> = DataKey.create("COMMIT_MESSAGE_CONTROL")
}

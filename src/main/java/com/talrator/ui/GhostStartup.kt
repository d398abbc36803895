/*
 * Calls Ghost.install for each project opened, even during indexing, since it is DumbAware.
 */
package com.talrator.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

class GhostStartup : StartupActivity.DumbAware {
    override fun runActivity(project: Project) {
        Ghost.install()
    }
}

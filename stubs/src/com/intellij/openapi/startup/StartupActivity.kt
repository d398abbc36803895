// Stand-in for IntelliJ IDEA: com.intellij.openapi.startup.StartupActivity.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
    fun runActivity(project: Project)

    interface DumbAware : StartupActivity
}

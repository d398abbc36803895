/*
 * Supplies the status-bar widget: every project and status bar qualifies, each createWidget call
 * builds a new GhostWidget, and disposeWidget just disposes it.
 */
package com.talrator.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class GhostStatusFactory : StatusBarWidgetFactory {
    override fun getId() = "MkizilAI.Ghost"
    override fun getDisplayName() = "Apex AI Code"
    override fun isAvailable(project: Project) = true
    override fun createWidget(project: Project): StatusBarWidget = GhostWidget()
    override fun disposeWidget(widget: StatusBarWidget) { widget.dispose() }
    override fun canBeEnabledOn(statusBar: StatusBar) = true
}

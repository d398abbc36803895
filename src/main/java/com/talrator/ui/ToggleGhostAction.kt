/*
 * Flips Ghost mode and shows an informational notification describing the new state, so
 * Ghost.toggle must run before enabled is read. If the Apex notification group is not found, no
 * notification appears.
 */
package com.talrator.ui

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class ToggleGhostAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        Ghost.toggle()
        NotificationGroupManager.getInstance().getNotificationGroup("Apex")
            ?.createNotification(
                if (Ghost.enabled()) "👻 Hayalet mod AÇIK — yazarken gri öneri çıkar (Tab = kabul, Esc = vazgeç)"
                else "👻 Hayalet mod kapalı",
                NotificationType.INFORMATION
            )?.notify(e.project)
    }
}

// Stand-in for IntelliJ IDEA: com.intellij.notification (NotificationGroupManager, NotificationGroup, Notification, NotificationType).
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION }

class NotificationGroup internal constructor(internal val id: String) {
    fun createNotification(content: String, type: NotificationType): Notification = Notification(id, content, type)
}

/** A shown notification is printed to stderr and handed to the listeners (the host shows it in its window). */
class Notification internal constructor(internal val groupId: String, internal val content: String, internal val type: NotificationType) {
    fun notify(project: Project?) {
        System.err.println("[$groupId] $type: $content")
        NotificationGroupManager.listeners.forEach { it(this) }
    }
}

/** Knows the groups the plug-in registers (the host registers plugin.xml's notificationGroup entries). */
abstract class NotificationGroupManager {
    abstract fun getNotificationGroup(groupId: String): NotificationGroup?

    companion object {
        private val groups = ConcurrentHashMap<String, NotificationGroup>()
        internal val listeners = CopyOnWriteArrayList<(Notification) -> Unit>()
        private val instance = object : NotificationGroupManager() {
            override fun getNotificationGroup(groupId: String): NotificationGroup? = groups[groupId]
        }

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance

        internal fun register(id: String) { groups.getOrPut(id) { NotificationGroup(id) } }
    }
}

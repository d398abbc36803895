/*
 * Reads the packaged META-INF/plugin.xml through PluginXml and checks its registrations against
 * the code. registrationsMeetRealClasses loads each class named under the listed extension tags
 * and under actions and checks its type; idsAgreeWithTheCode checks that the plug-in, tool window,
 * notification group, widget and configurable ids and the group contents match what the classes
 * report and what HostJobsTest looks up.
 */
package com.talrator

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.talrator.ui.GhostWidget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.PluginXml

/** plugin.xml's registrations meet real classes of the right kind, under the ids the code looks up. */
class PluginXmlTest {
    /**
     * The !! makes construction fail at once when the resource is not on the test classpath.
     */
    private val xml = PluginXml(javaClass.getResourceAsStream("/META-INF/plugin.xml")!!)

    /**
     * A null attribute fails at !!, and a class that does not exist throws from Class.forName
     * instead of failing the assertion.
     */
    private fun assertKind(className: String?, kind: Class<*>) =
        assertTrue(kind.isAssignableFrom(Class.forName(className!!)), "$className is no ${kind.simpleName}")

    @Test
    fun registrationsMeetRealClasses() {
        // Each extension tag maps to the attribute that holds its class name and the type that
        // class must implement.
        val kinds = mapOf(
            "toolWindow" to ("factoryClass" to ToolWindowFactory::class.java),
            "applicationConfigurable" to ("instance" to Configurable::class.java),
            "postStartupActivity" to ("implementation" to StartupActivity::class.java),
            "statusBarWidgetFactory" to ("implementation" to StatusBarWidgetFactory::class.java),
            "editorActionHandler" to ("implementationClass" to EditorActionHandler::class.java),
            "intentionAction" to ("className" to IntentionAction::class.java),
        )
        for ((tag, ak) in kinds) {
            val found = xml.extensions(tag)
            // Every tag must have at least one registration, so a missing tag is not passed over.
            assertTrue(found.isNotEmpty(), tag)
            found.forEach { assertKind(it[ak.first], ak.second) }
        }
        xml.actions.values.forEach { assertKind(it.className, AnAction::class.java) }
        // Exactly these two editor actions get handlers, the ones HostJobsTest presses.
        assertEquals(setOf("EditorTab", "EditorEscape"), xml.extensions("editorActionHandler").map { it["action"] }.toSet())
        // The intention's description.html must be packaged alongside the intention registration.
        assertNotNull(javaClass.getResource("/intentionDescriptions/ApexFixIntention/description.html"))
    }

    @Test
    fun idsAgreeWithTheCode() {
        // The plug-in must be loaded under this id in the running platform.
        assertNotNull(PluginManagerCore.getPlugin(PluginId.getId("com.talrator.apex")))
        assertEquals(listOf("Apex"), xml.extensions("toolWindow").map { it["id"] })
        assertEquals(listOf("Apex"), xml.extensions("notificationGroup").map { it["id"] })
        val factory = xml.extensions("statusBarWidgetFactory").single()
        // The widget id must agree three ways: GhostWidget's ID, the factory's id attribute, and
        // the factory's getId.
        assertEquals(GhostWidget().ID(), factory["id"])
        assertEquals(factory["id"], (Class.forName(factory["implementation"]!!).getDeclaredConstructor().newInstance() as StatusBarWidgetFactory).getId())
        val configurable = Class.forName(xml.extensions("applicationConfigurable").single()["instance"]!!).getDeclaredConstructor().newInstance() as Configurable
        // The settings page's displayName in plugin.xml must equal what the class returns.
        assertEquals(xml.extensions("applicationConfigurable").single()["displayName"], configurable.getDisplayName())
        // Ten actions, as HostJobsTest sees in the editor popup.
        assertEquals(10, xml.groups["Apex.EditorPopup"]!!.filterIsInstance<PluginXml.Item.Action>().size)
        assertTrue(xml.groups["EditorPopupMenu"]!!.any { it is PluginXml.Item.Group && it.id == "Apex.EditorPopup" })
        assertEquals(listOf("Apex.CommitMessage"), xml.groups["Vcs.MessageActionGroup"]!!.map { (it as PluginXml.Item.Action).id })
        assertEquals(listOf("Apex.ToggleGhost"), xml.groups["ToolsMenu"]!!.map { (it as PluginXml.Item.Action).id })
    }
}

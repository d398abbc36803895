// Stand-in for the IntelliJ IDEA host: reads a plug-in's META-INF/plugin.xml (extensions and actions).
package standin.host

import org.w3c.dom.Element
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/** What plugin.xml registers: each extension as its tag with attributes (and child elements' text), and the action tree. */
class PluginXml(input: InputStream) {
    class Extension(val tag: String, val attrs: Map<String, String>) {
        operator fun get(name: String): String? = attrs[name]
    }

    sealed class Item {
        class Action(val id: String, val className: String, val text: String?, val description: String?) : Item()
        class Group(val id: String, val text: String?, val popup: Boolean) : Item()
        object Separator : Item()
    }

    val extensions = ArrayList<Extension>()
    /** Group id → its items in order (actions, nested groups, separators); platform groups such as EditorPopupMenu included. */
    val groups = LinkedHashMap<String, MutableList<Item>>()
    val actions = LinkedHashMap<String, Item.Action>()

    init {
        val root = input.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        for (ext in children(root, "extensions")) for (e in children(ext)) {
            val attrs = LinkedHashMap<String, String>()
            for (i in 0 until e.attributes.length) e.attributes.item(i).let { attrs[it.nodeName] = it.nodeValue }
            children(e).forEach { attrs.putIfAbsent(it.tagName, it.textContent.trim()) }
            extensions += Extension(e.tagName, attrs)
        }
        for (a in children(root, "actions")) readItems(a, null)
    }

    fun extensions(tag: String) = extensions.filter { it.tag == tag }

    private fun children(e: Element, tag: String? = null): List<Element> =
        (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun add(groupId: String, item: Item, anchor: String?) {
        val l = groups.getOrPut(groupId) { ArrayList() }
        // Only the anchor "first" is honoured; "before" and "after" append at the end, whereas
        // IntelliJ places the item next to its relative-to-action.
        if (anchor == "first") l.add(0, item) else l.add(item)
    }

    private fun readItems(parent: Element, groupId: String?) {
        for (e in children(parent)) {
            // Other tags, such as reference, are skipped, unlike IntelliJ, which adds the
            // referenced action to the group.
            val item: Item = when (e.tagName) {
                "action" -> Item.Action(e.getAttribute("id"), e.getAttribute("class"), e.getAttribute("text").ifEmpty { null }, e.getAttribute("description").ifEmpty { null })
                    .also { actions[it.id] = it }
                "group" -> Item.Group(e.getAttribute("id"), e.getAttribute("text").ifEmpty { null }, e.getAttribute("popup") == "true")
                    .also { groups.getOrPut(it.id) { ArrayList() }; readItems(e, it.id) }
                "separator" -> Item.Separator
                else -> continue
            }
            if (groupId != null) add(groupId, item, null)
            for (g in children(e, "add-to-group")) add(g.getAttribute("group-id"), item, g.getAttribute("anchor"))
        }
    }
}

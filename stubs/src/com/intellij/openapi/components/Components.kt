// Stand-in for IntelliJ IDEA: com.intellij.openapi.components (PersistentStateComponent, @Service, @State, @Storage).
package com.intellij.openapi.components

import com.intellij.openapi.application.PathManager
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import javax.xml.parsers.DocumentBuilderFactory

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")

/**
 * Saves a @State component's simple fields (strings, numbers, booleans) as
 * <application><component name="…"><option name="…" value="…"/></component></application>
 * in <config>/options/<storage file>, and loads them back into a fresh state object handed to loadState.
 */
internal object StateStore {
    private fun fileOf(c: Any): Pair<State, File>? {
        val st = c.javaClass.getAnnotation(State::class.java) ?: return null
        if (c !is PersistentStateComponent<*>) return null
        val name = st.storages.firstOrNull()?.value?.ifEmpty { null } ?: "other.xml"
        return st to File(PathManager.getConfigPath(), "options/$name")
    }

    /**
     * Private fields are stored too in this stub, whereas IntelliJ's serializer takes public
     * fields and bean properties, and private fields only when annotated.
     */
    private fun fields(cls: Class<*>) = generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && isSimple(it.type) }
        .onEach { it.isAccessible = true }.toList()

    /**
     * Only strings, primitives, boxed numbers and booleans are saved and loaded here, and fields
     * of other types are silently dropped; IntelliJ's XML serializer also handles enums,
     * collections, maps and nested beans.
     */
    private fun isSimple(t: Class<*>) = t == String::class.java || t.isPrimitive || Number::class.java.isAssignableFrom(t) || t == java.lang.Boolean::class.java

    private fun stateClass(c: Any): Class<*>? = generateSequence(c.javaClass as Class<*>) { it.superclass }
        .flatMap { it.genericInterfaces.asSequence() }
        .filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == PersistentStateComponent::class.java }
        ?.actualTypeArguments?.firstOrNull() as? Class<*>

    fun save(c: Any) {
        val (st, file) = fileOf(c) ?: return
        val state = (c as PersistentStateComponent<*>).getState() ?: return
        val esc = { s: String -> s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "&#10;") }
        val body = fields(state.javaClass).joinToString("") { f ->
            "    <option name=\"${esc(f.name)}\" value=\"${esc(f.get(state)?.toString() ?: "")}\" />\n"
        }
        file.parentFile.mkdirs()
        // Every simple field is written, defaults included, whereas IntelliJ leaves out options
        // whose values equal the state's defaults.
        file.writeText("<application>\n  <component name=\"${esc(st.name)}\">\n$body  </component>\n</application>\n")
    }

    @Suppress("UNCHECKED_CAST")
    fun load(c: Any) {
        val (st, file) = fileOf(c) ?: return
        if (!file.isFile) return
        val cls = stateClass(c) ?: return
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        val comps = doc.getElementsByTagName("component")
        val comp = (0 until comps.length).map { comps.item(it) as org.w3c.dom.Element }.firstOrNull { it.getAttribute("name") == st.name } ?: return
        val values = comp.getElementsByTagName("option").let { l -> (0 until l.length).associate { (l.item(it) as org.w3c.dom.Element).let { e -> e.getAttribute("name") to e.getAttribute("value") } } }
        val state = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (f in fields(cls)) {
            val v = values[f.name] ?: continue
            f.set(state, when (f.type) {
                String::class.java -> v
                Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> v.toBoolean()
                Int::class.javaPrimitiveType, Integer::class.java -> v.toIntOrNull() ?: continue
                Long::class.javaPrimitiveType, java.lang.Long::class.java -> v.toLongOrNull() ?: continue
                Double::class.javaPrimitiveType, java.lang.Double::class.java -> v.toDoubleOrNull() ?: continue
                Float::class.javaPrimitiveType, java.lang.Float::class.java -> v.toFloatOrNull() ?: continue
                else -> continue
            })
        }
        (c as PersistentStateComponent<Any>).loadState(state)
    }
}

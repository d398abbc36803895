// Stand-in for IntelliJ IDEA: com.intellij.util.xmlb.XmlSerializerUtil.
package com.intellij.util.xmlb

import java.lang.reflect.Modifier

object XmlSerializerUtil {
    /** Copies every non-static field of `from` into `to` (same class hierarchy). */
    @JvmStatic
    fun <T : Any> copyBean(from: T, to: T) {
        generateSequence(from.javaClass as Class<*>) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(to, it.get(from)) }
    }
}

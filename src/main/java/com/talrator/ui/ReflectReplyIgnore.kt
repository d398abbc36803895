/*
 * No-op stream callback; the reflection reply is read only from the returned result.
 */
package com.talrator.ui

/** reflect (up/down): yansıma çağrısındaki akış göz ardı edilir. */
internal object ReflectReplyIgnore : Function1<String, Unit> {
    override fun invoke(it: String) {}
}

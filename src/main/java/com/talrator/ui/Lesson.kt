/*
 * Mutable lesson record; every field has a default, so it can be built without arguments.
 */
package com.talrator.ui

data class Lesson(
    var id: String = "",
    var text: String = "",
    var kind: String = "kural",
    var project: String? = null,
    var score: Double = 0.0,
    var uses: Int = 0,
    var created: Long = 0,
)

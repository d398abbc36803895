/*
 * Checks Patch.apply: an exact match, a match that ignores whitespace differences (mode "fuzzy"),
 * and refusals that leave the text unchanged.
 */
package com.talrator.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class PatchTest {
    private val src = "fun a() {\n    call(1)\n}\nfun b() {\n    call(2)\n}"

    @Test
    fun exactAndWhitespaceTolerantMatches() {
        val r = Patch.apply(src, "call(1)", "call(10)")
        assertEquals("exact" to src.replace("call(1)", "call(10)"), r.mode to r.content)
        // The search uses double spaces and a tab where the source has single spaces, yet it
        // matches fun b's first two lines.
        val f = Patch.apply(src, "fun b()  {\n\tcall(2)\n", "fun b() {\n    call(20)\n")
        assertEquals("fuzzy" to "fun a() {\n    call(1)\n}\nfun b() {\n    call(20)\n}", f.mode to f.content)
    }

    @Test
    fun ambiguousOrMissingSearchLeavesTextUnchanged() {
        // "call(" occurs twice, blank text matches nowhere useful, and the third text is not in
        // the source, so each apply fails and returns the source unchanged.
        for (search in listOf("call(", "  ", "fun a()\n  call(1)\nx")) {
            val r = Patch.apply(src, search, "X")
            assertFalse(r.ok, search)
            assertEquals(src, r.content)
        }
        // Two whitespace-equal windows are ambiguous too.
        assertFalse(Patch.apply("a  b\nc\na\tb", "a   b", "z").ok)
    }
}

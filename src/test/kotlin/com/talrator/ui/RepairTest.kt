package com.talrator.ui

import com.talrator.ui.Repair.Hunk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RepairTest {
    @Test
    fun hunksCarryTheChangedLines() {
        assertEquals(listOf(Hunk(1, listOf("b"), 1, listOf("X"))), Repair.diffHunks("a\nb\nc\nd", "a\nX\nc\nd"))
        assertEquals(listOf(Hunk(1, emptyList(), 1, listOf("new"))), Repair.diffHunks("a\nc", "a\nnew\nc"))
        // Two separate edits inside one differing region give two hunks, each with its own lines.
        assertEquals(
            listOf(Hunk(1, listOf("b"), 1, listOf("B")), Hunk(3, listOf("d"), 3, listOf("D1", "D2"))),
            Repair.diffHunks("a\nb\nc\nd\ne", "a\nB\nc\nD1\nD2\ne"))
        assertTrue(Repair.diffHunks("same", "same").isEmpty())
    }

    @Test
    fun restoreRevertsOnlyHunksAtErrorLines() {
        val base = "fun a() {\n  one()\n}\nfun b() {\n  two()\n}"
        val cur = "fun a() {\n  one(\n}\nfun b() {\n  three()\n}"
        val plan = Repair.planRestore(cur, listOf(2), listOf(Repair.Baseline("git HEAD", base)))!!
        assertEquals("fun a() {\n  one()\n}\nfun b() {\n  three()\n}", plan.content)
        assertEquals("git HEAD", plan.baseline.label)
        assertNull(Repair.planRestore(cur, emptyList(), listOf(Repair.Baseline("x", base))))
        // A baseline whose differences lie away from the error line gives no plan.
        assertNull(Repair.planRestore(cur, listOf(5), listOf(Repair.Baseline("x", "fun a() {\n  one(\n}\nfun b() {\n  three()\n}\n// tail"))))
        val text = Repair.describeHunks("git HEAD", plan.hunks)
        assertTrue(text.contains("ŞİMDİ  :   one(") && text.contains("ESKİDEN:   one()"), text)
    }

    @Test
    fun archivePathsMapToLiveFiles() {
        assertTrue(Repair.isArchivePath("proje/_to_delete/src/content.js"))
        assertFalse(Repair.isArchivePath("src/a.bak"))
        assertEquals(listOf("src/content.js", "src/src/content.js", "content.js"),
            Repair.liveCandidates("proje/_to_delete/src/content.js"))
    }
}

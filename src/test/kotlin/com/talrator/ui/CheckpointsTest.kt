package com.talrator.ui

import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** An open project on the folder, as the host gives the plug-in. */
internal fun projectAt(dir: File): Project = object : Project() {
    override fun getBasePath() = dir.path
    override val isDisposed = false
}

class CheckpointsTest {
    @TempDir lateinit var dir: File
    private lateinit var project: Project

    @BeforeEach
    fun setUp() {
        System.setProperty("idea.config.path", File(dir, "config").path)
        project = projectAt(File(dir, "proj").apply { mkdirs() })
    }

    private fun file(name: String) = File(project.basePath, name)

    /** Writes as the panel does: the old text (null = new file) goes to the checkpoint first. */
    private fun write(cp: Checkpoints, name: String, text: String) {
        val f = file(name)
        cp.save(f.path, if (f.exists()) f.readText() else null)
        f.writeText(text)
    }

    @Test
    fun undoOfATurnDeletesCreatedAndRestoresChangedFilesEvenAfterRestart() {
        file("a.kt").writeText("v1")
        val cp = Checkpoints(project)
        val id = cp.begin("turn")
        write(cp, "a.kt", "v2")
        write(cp, "a.kt", "v3")            // only the text before the first change is kept
        write(cp, "new.kt", "x")
        cp.end()

        val (n, text) = Checkpoints(project).revertIds(listOf(id))   // a fresh instance reads the ledger
        assertEquals(2, n)
        assertEquals("v1", file("a.kt").readText())
        assertFalse(file("new.kt").exists())
        assertTrue(text.contains("new.kt") && text.contains("a.kt"), text)
        assertEquals(0, cp.revertIds(listOf(id)).first)                 // undone steps leave the ledger
    }

    @Test
    fun revertCountsStepsThatChangedFilesNewestFirst() {
        file("a.kt").writeText("v1")
        val cp = Checkpoints(project)
        cp.begin("t1"); write(cp, "a.kt", "v2"); write(cp, "b.kt", "b"); cp.end()
        cp.begin("t2"); write(cp, "a.kt", "v3"); cp.end()
        cp.begin("t3"); cp.end()                                         // no change: not a step
        write(cp, "a.kt", "v4")                                          // an applied edit outside a turn is a step

        cp.revert(1)
        assertEquals("v3", file("a.kt").readText())
        cp.revert(1)                                                     // reverted twice
        assertEquals("v2", file("a.kt").readText())
        assertTrue(file("b.kt").exists())
        cp.begin("t4"); write(cp, "b.kt", "b2"); cp.end()
        cp.revert(0)                                                     // 0 = all
        assertEquals("v1", file("a.kt").readText())
        assertFalse(file("b.kt").exists())
        assertEquals("Geri alınacak değişiklik yok.", cp.revert(1))
    }
}

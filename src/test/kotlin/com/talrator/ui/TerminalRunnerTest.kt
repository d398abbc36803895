package com.talrator.ui

import com.talrator.ui.TerminalRunner.CommandStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CompletableFuture

class TerminalRunnerTest {
    @TempDir lateinit var dir: File

    @Test
    fun stoppedAndTimedOutCommandsEndWithTheirChildrenAndRecentOnesComeInOrder() {
        val runner = TerminalRunner(projectAt(dir))
        val running = CompletableFuture.supplyAsync { runner.run("sleep 20", dir.path) }
        while (runner.stopRunning() == 0) Thread.sleep(20)
        assertEquals(CommandStatus.CANCELLED, running.get().status)

        val timedOut = runner.run("sleep 30 & echo \$!; wait", dir.path, timeoutSec = 1)
        assertEquals(CommandStatus.TIMEOUT, timedOut.status)
        // The child's state: gone, or a zombie ('Z') no one has reaped yet, once it was killed.
        val child = File("/proc/${timedOut.stdout.lines().first().trim()}/stat")
        Thread.sleep(500)
        assertFalse(child.exists() && child.readText().substringAfterLast(") ").first() != 'Z')

        repeat(12) { runner.run("echo $it", dir.path) }
        assertEquals(listOf("echo 9", "echo 10", "echo 11"), runner.recentRecords(3).map { it.command })
    }
}

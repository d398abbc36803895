/*
 * Tests the agent's git and github tools and CommitMsg against a real git repository in a fresh
 * temporary directory. Before each test the repository gets one commit of A.kt on main and an
 * origin remote, and AgentTools is built over it. exec parses the JSON text and calls a tool by
 * name, while git runs the real command and fails the test on any non-zero exit.
 */
package com.talrator.ui

import com.google.gson.JsonParser
import com.talrator.providers.StandIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The agent's git and github tools and the commit message, on a repository made for each test.
 *  The github tool finds the stand-in gh through `$SHELL -lc`: the build runs the tests with SHELL and BASH_ENV set. */
class GitJobsTest {
    @TempDir lateinit var dir: File
    private lateinit var tools: AgentTools

    /**
     * stderr is merged into the output, and the output is read before waitFor, so the process
     * cannot block on a full pipe. A failing exit code shows the output as the assertion message.
     */
    private fun git(vararg a: String) = ProcessBuilder(listOf("git") + a).directory(dir).redirectErrorStream(true).start()
        .let { p -> p.inputStream.bufferedReader().readText().also { assertEquals(0, p.waitFor(), it) } }

    private fun exec(name: String, json: String) = tools.exec(name, JsonParser.parseString(json).asJsonObject)

    @BeforeEach
    fun repo() {
        // The user name and email are set in the repository itself, so the commits work without
        // any global git identity.
        git("init", "-q", "-b", "main"); git("config", "user.name", "Ada"); git("config", "user.email", "ada@example.com")
        File(dir, "A.kt").writeText("fun a() = 1\n")
        git("add", "."); git("commit", "-qm", "feat: add a")
        // The origin remote is where the repo action is expected to find the GitHub URL.
        git("remote", "add", "origin", "git@github.com:ada/demo.git")
        tools = AgentTools(projectAt(dir))
    }

    @Test
    fun gitToolReadsStatusDiffLogHistoryAndOldContent() {
        File(dir, "A.kt").writeText("fun a() = 2\n")
        assertEquals(" M A.kt", exec("git", """{"action":"status"}""").trimEnd())
        assertTrue(exec("git", """{"action":"diff","path":"A.kt"}""").contains("-fun a() = 1\n+fun a() = 2"))
        assertTrue(exec("git", """{"action":"log"}""").trim().endsWith("feat: add a"))
        assertTrue(exec("git", """{"action":"history"}""").contains("+fun a() = 1"))
        // An absolute path is accepted, and the content comes from HEAD, not the edited file.
        assertEquals("fun a() = 1\n", exec("git", """{"action":"show","path":"${File(dir, "A.kt").path}"}"""))
        // A rev containing a space is refused with "(geçersiz rev)", and a missing path gives
        // "(path gerekli)".
        assertEquals("(geçersiz rev)", exec("git", """{"action":"show","path":"A.kt","rev":"HEAD A"}"""))
        assertEquals("(path gerekli)", exec("git", """{"action":"show"}"""))
    }

    @Test
    fun githubToolReadsTheRepoAndOpensAPullRequest() {
        assertTrue(exec("github", """{"action":"repo"}""").contains(""""url": "https://github.com/ada/demo""""))
        // A PR number followed by extra words is refused, so no flag can be passed along with it.
        assertEquals("(pr numarası gerekli)", exec("github", """{"action":"pr_view","number":"1 --web"}"""))
        // On main with no base branch, createPr returns a gh error with exit code 1.
        assertTrue(GitHub.createPr(dir.path, "Same", "", null).startsWith("gh hatası (kod 1)"))
        git("checkout", "-qb", "feature"); File(dir, "B.kt").writeText("fun b() = 1\n"); git("add", "."); git("commit", "-qm", "feat: b")
        // Once a feature branch has a commit of its own, the PR opens against main and its URL is
        // returned.
        assertEquals("PR açıldı: https://github.com/ada/demo/pull/1", GitHub.createPr(dir.path, "Add b", "Adds b.", "main"))
        assertTrue(exec("github", """{"action":"pr_list"}""").startsWith("1\tAdd b\tfeature\tOPEN"))
        assertTrue(exec("github", """{"action":"pr_view","number":"1"}""").contains("Adds b."))
        assertTrue(exec("github", """{"action":"pr_view","number":"2"}""").startsWith("gh hatası (kod 1)"))
    }

    @Test
    fun commitMessageComesFromTheStagedDiffElseFromHead() {
        StandIn.settings()
        File(dir, "src").mkdirs(); File(dir, "src/B.kt").writeText("fun b() = 1\n"); File(dir, "A.kt").writeText("fun a() = 2\n")
        git("add", "src")
        // Only src/B.kt is staged, so the message names src and B.kt and leaves out the unstaged
        // change to A.kt.
        assertEquals("feat(src): add B.kt", CommitMsg.generate(dir.path))
        git("commit", "-qm", "b")
        // With nothing staged, the message instead describes the modified A.kt.
        assertEquals("chore: update A.kt", CommitMsg.generate(dir.path))
        git("commit", "-qam", "a")
        // With a clean tree, generate throws IllegalStateException.
        assertEquals("Commit edilecek değişiklik yok.", assertThrows<IllegalStateException> { CommitMsg.generate(dir.path) }.message)
        File(dir, ".env").writeText("KEY=1\n"); git("add", ".env")
        // When only .env is staged, the error text is a different one.
        assertEquals("Commit edilecek (gizli olmayan) değişiklik yok.", assertThrows<IllegalStateException> { CommitMsg.generate(dir.path) }.message)
    }
}

/*
 * Checks that ChatStore keeps chats, memory notes and lessons on disk under the folder named by
 * the idea.config.path system property. Each test points that property at a fresh JUnit temporary
 * directory before it runs, so the store starts with nothing saved. The tests then write through
 * save, remember and addLesson and read the results back through chats, last, memory and lessons.
 */
package com.talrator.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ChatStoreTest {
    /**
     * JUnit makes a new directory for every test, so chats written by one test are never seen by
     * the next one.
     */
    @TempDir lateinit var dir: File

    @BeforeEach
    fun configDir() { System.setProperty("idea.config.path", dir.path) }

    /**
     * The title is "t" plus the id, and each text becomes one user message, so chat("empty", 5)
     * has no messages at all.
     */
    private fun chat(id: String, updated: Long, vararg texts: String) =
        StoredChat(id, "t$id", updated, texts.map { StoredMsg("user", it) }.toMutableList())

    @Test
    fun chatsAreSavedNewestFirstAndReplacedById() {
        assertNull(ChatStore.last())
        ChatStore.save(chat("empty", 5))               // empty chats are not stored
        assertTrue(ChatStore.chats().isEmpty())
        ChatStore.save(chat("a", 1, "hi"))
        ChatStore.save(chat("b", 2, "yo"))
        // Saving "a" again with time 3 after "b" at time 2 leaves one "a", listed first, and
        // last() gives its newer two messages.
        ChatStore.save(chat("a", 3, "hi", "again"))
        assertEquals(listOf("a", "b"), ChatStore.chats().map { it.id })
        assertEquals(listOf("hi", "again"), ChatStore.last()!!.messages.map { it.text })
        // A chats file that cannot be read is kept aside before the next save rewrites it.
        val f = File(dir, "mkizilai/chats.json").apply { writeText("[{bozuk") }
        // After the unreadable file is set aside, the list holds only "c", so the earlier "a" and
        // "b" do not come back.
        ChatStore.save(chat("c", 4, "yeni"))
        assertEquals(listOf("c"), ChatStore.chats().map { it.id })
        assertEquals("[{bozuk", File(f.parentFile, "chats.json.bak").readText())
    }

    @Test
    fun memoryIsDedupedAndForgottenByPosition() {
        ChatStore.remember(" Use tabs ")
        // Text is trimmed and compared without case, so this second call adds nothing and the
        // trimmed first spelling "Use tabs" stays.
        ChatStore.remember("use TABS")
        ChatStore.remember("Answer in Turkish")
        assertEquals(listOf("Use tabs", "Answer in Turkish"), ChatStore.memory())
        // forget takes a 1-based position as text, so "3" is past the two notes and "x" is no
        // number, and both calls return false.
        assertFalse(ChatStore.forget("3"))
        assertFalse(ChatStore.forget("x"))
        assertTrue(ChatStore.forget("1"))
        assertEquals(listOf("Answer in Turkish"), ChatStore.memory())
        // "hepsi" returns true with one note left, and the following forget("all") returns false.
        assertTrue(ChatStore.forget("hepsi"))
        assertFalse(ChatStore.forget("all"))
    }

    @Test
    fun nearDuplicateLessonsReinforceInsteadOfAdding() {
        assertTrue(ChatStore.addLesson("kural", "run gradle clean before the build", null))
        // The text is one word longer and carries a path, yet no second lesson is added and the
        // single lesson's score becomes 0.5.
        assertFalse(ChatStore.addLesson("kural", "run gradle clean before the build step", "/p"))
        val l = ChatStore.lessons().single()
        assertEquals(0.5, l.score)
        ChatStore.bumpLessons(listOf(l.id), -4.0)          // pruned below -3
        assertTrue(ChatStore.lessons().isEmpty())
    }
}

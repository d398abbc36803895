/*
 * Persists chats, "remember" facts and learned lessons as JSON files in a folder under the IDE
 * config path. Each public method re-reads its file, changes the list and rewrites the whole file.
 * @Synchronized on the object keeps these read-modify-write cycles from interleaving within the
 * process. A missing or unreadable file reads as an empty list. save also records the last chat
 * id, which last() looks up again among the stored chats.
 */
package com.talrator.ui

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.application.PathManager
import java.io.File
import java.util.UUID

/** Local persistence: saved sessions (newest first) + a "remember" memory list. */
object ChatStore {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Creates the folder on every call, so each reader and writer can assume it exists.
     */
    private fun dir(): File =
        File(PathManager.getConfigPath(), "mkizilai").apply { mkdirs() }

    @Synchronized
    fun chats(): MutableList<StoredChat> {
        // A missing file, malformed JSON or a JSON null all give a fresh mutable list, so callers
        // can edit the result without checks. A file that cannot be read is first copied to
        // chats.json.bak, so a later save that rewrites it loses no chats.
        return try {
            val f = File(dir(), "chats.json")
            if (!f.exists()) mutableListOf()
            else gson.fromJson(f.readText(), object : TypeToken<MutableList<StoredChat>>() {}.type) ?: mutableListOf()
        } catch (e: Exception) {
            runCatching { File(dir(), "chats.json").copyTo(File(dir(), "chats.json.bak"), overwrite = true) }
            mutableListOf()
        }
    }

    @Synchronized
    fun save(chat: StoredChat) {
        // Empty chats are never written, and last.txt is left pointing at the previous chat.
        if (chat.messages.isEmpty()) return
        // Drops any earlier copy with the same id, so saving again replaces a chat instead of
        // duplicating it.
        val all = chats().filter { it.id != chat.id }.toMutableList()
        all.add(0, chat)
        val f = File(dir(), "chats.json")
        // Sorting by updated overrides the insert-at-front order, and only the 50 most recently
        // updated chats survive.
        f.writeText(gson.toJson(all.sortedByDescending { it.updated }.take(50)))
        File(dir(), "last.txt").writeText(chat.id)
    }

    @Synchronized
    fun last(): StoredChat? {
        return try {
            // If the recorded chat was pruned from chats.json, no entry matches and null is
            // returned.
            val id = File(dir(), "last.txt").takeIf { it.exists() }?.readText()?.trim()
            chats().firstOrNull { it.id == id }
        } catch (e: Exception) { null }
    }

    @Synchronized
    fun memory(): MutableList<String> {
        return try {
            val f = File(dir(), "memory.json")
            if (!f.exists()) mutableListOf()
            else gson.fromJson(f.readText(), object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()
        } catch (e: Exception) { mutableListOf() }
    }

    @Synchronized
    fun forget(arg: String): Boolean {
        val mem = memory()
        // Either keyword, matched case-insensitively, clears the whole list; the result tells
        // whether anything was there.
        if (arg.equals("hepsi", true) || arg.equals("all", true)) {
            File(dir(), "memory.json").writeText("[]")
            return mem.isNotEmpty()
        }
        // Otherwise the argument is a 1-based position, so "2" removes the second fact; a
        // non-numeric or out-of-range argument returns false and writes nothing.
        val n = arg.toIntOrNull() ?: return false
        if (n < 1 || n > mem.size) return false
        mem.removeAt(n - 1)
        File(dir(), "memory.json").writeText(gson.toJson(mem))
        return true
    }

    @Synchronized
    fun remember(fact: String) {
        val mem = memory()
        // Facts are trimmed and capped at 300 characters, and case-insensitive duplicates are
        // skipped.
        val clean = fact.trim().take(300)
        if (clean.isNotEmpty() && mem.none { it.equals(clean, true) }) {
            mem.add(clean)
            // Only the newest 60 are written, so adding a 61st drops the oldest.
            File(dir(), "memory.json").writeText(gson.toJson(mem.takeLast(60)))
        }
    }

    // ---- Self-learning lessons (persistent across all projects) ----

    @Synchronized
    fun lessons(): MutableList<Lesson> {
        return try {
            val f = File(dir(), "lessons.json")
            if (!f.exists()) mutableListOf()
            else gson.fromJson(f.readText(), object : TypeToken<MutableList<Lesson>>() {}.type) ?: mutableListOf()
        } catch (e: Exception) { mutableListOf() }
    }

    @Synchronized
    private fun saveLessons(l: List<Lesson>) { File(dir(), "lessons.json").writeText(gson.toJson(l)) }

    /** Store a lesson, deduping near-duplicates. Returns true if newly added. */
    @Synchronized
    fun addLesson(kind: String, text: String, project: String?): Boolean {
        val list = lessons()
        // near-duplicate → reinforce the existing one instead
        val dup = list.firstOrNull { Learn.similarity(it.text, text) > 0.6 }
        if (dup != null) {
            dup.score += 0.5
            saveLessons(list); return false
        }
        // The id is the first 8 characters of a random UUID, and the text is capped at 220
        // characters.
        list.add(Lesson(UUID.randomUUID().toString().take(8), text.take(220), kind, project, 0.0, 0, System.currentTimeMillis()))
        if (list.size > 80) {
            // created / 1e13 maps a millisecond timestamp such as 1.7e12 to 0.17, so it mostly
            // breaks score ties in favour of newer lessons.
            val keep = list.sortedByDescending { it.score + it.created / 1e13 }.take(80)
            saveLessons(keep); return true
        }
        saveLessons(list); return true
    }

    /** Adjust scores of the given lessons by delta. */
    @Synchronized
    fun bumpLessons(ids: Collection<String>, delta: Double) {
        if (ids.isEmpty()) return
        val list = lessons()
        // Only a positive delta counts as a use.
        list.filter { it.id in ids }.forEach {
            it.score += delta
            if (delta > 0) it.uses += 1
        }
        // prune hopelessly-bad ones
        saveLessons(list.filter { it.score > -3.0 })
    }

    @Synchronized
    fun forgetLesson(arg: String): Boolean {
        val list = lessons()
        // Uses the same keywords and 1-based position rule as forget.
        if (arg.equals("hepsi", true) || arg.equals("all", true)) { saveLessons(emptyList()); return list.isNotEmpty() }
        val n = arg.toIntOrNull() ?: return false
        if (n < 1 || n > list.size) return false
        list.removeAt(n - 1); saveLessons(list); return true
    }
}

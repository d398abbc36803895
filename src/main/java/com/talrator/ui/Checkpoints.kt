/*
 * The project's undo ledger for file changes made by the agent and by applied edits. begin opens a
 * checkpoint for one turn and returns its id (kept on the user's message), save records a file's
 * text before its first change in the open checkpoint (null = the file did not exist yet), end
 * closes it; a save with no open checkpoint is a step of its own. Only checkpoints that recorded a
 * file are kept. revert(steps) undoes the newest steps, revertIds the checkpoints with those ids,
 * newest first, so a file changed in several steps ends with its oldest text: created files are
 * deleted, changed ones get their old text back, and the undone checkpoints leave the ledger.
 * Like the chats, the ledger is a JSON file under the IDE config path, re-read on every call, so
 * the ids stored on saved chats still undo after a restart. Files are written with java.io; the
 * callers refresh the VFS afterwards.
 */
package com.talrator.ui

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.io.File
import java.util.UUID

class Checkpoints(private val project: Project) {

    /** One step: the text of each file before the step first changed it (null = created). */
    private class Cp(val id: String, val label: String, val files: LinkedHashMap<String, String?>)

    private val gson = GsonBuilder().serializeNulls().create()
    @Volatile private var openId: String? = null
    @Volatile private var openLabel = ""

    private fun ledger(): File =
        File(File(PathManager.getConfigPath(), "mkizilai/checkpoints").apply { mkdirs() },
            Integer.toHexString((project.basePath ?: "").hashCode()) + ".json")

    /** Reads the ledger, lets [block] change it and writes it back, one caller at a time. */
    private fun <T> edit(block: (MutableList<Cp>) -> T): T = synchronized(Checkpoints::class.java) {
        val f = ledger()
        val list: MutableList<Cp> = try {
            gson.fromJson(f.readText(), object : TypeToken<MutableList<Cp>>() {}.type) ?: mutableListOf()
        } catch (_: Exception) { mutableListOf() }
        val r = block(list)
        // Like the chats, only the 50 newest steps are kept.
        f.writeText(gson.toJson(list.takeLast(50)))
        r
    }

    fun begin(label: String): String {
        openId = UUID.randomUUID().toString().take(8)
        openLabel = label
        return openId!!
    }

    fun save(path: String, before: String?) {
        edit { list ->
            val id = openId
            val cp = list.lastOrNull { it.id == id }
                ?: Cp(id ?: UUID.randomUUID().toString().take(8), if (id != null) openLabel else "düzenleme", LinkedHashMap())
                    .also { list.add(it) }
            if (!cp.files.containsKey(path)) cp.files[path] = before
        }
    }

    fun end() { openId = null }

    /** Undoes the newest [steps] steps; 0 or less undoes them all. */
    fun revert(steps: Int): String {
        val ids = edit { list -> list.takeLast(if (steps <= 0) Int.MAX_VALUE else steps).map { it.id } }
        return revertIds(ids).second
    }

    /** Undoes the steps with these ids: (files restored, what was done as text). */
    fun revertIds(ids: List<String>): Pair<Int, String> = edit { list ->
        val picked = list.filter { it.id in ids }
        val done = LinkedHashMap<String, String>()
        for (cp in picked.asReversed()) for ((path, before) in cp.files) {
            val f = File(path)
            done[path] = try {
                if (before == null) { f.delete(); "silindi (yeni oluşturulmuştu)" }
                else { f.parentFile?.mkdirs(); f.writeText(before); "eski haline döndü" }
            } catch (e: Exception) { "geri alınamadı: ${e.message}" }
        }
        list.removeAll(picked)
        val n = done.values.count { !it.startsWith("geri alınamadı") }
        if (done.isEmpty()) 0 to "Geri alınacak değişiklik yok."
        else n to "${picked.size} adım geri alındı, $n dosya:\n" + done.entries.joinToString("\n") { (p, what) ->
            "• ${p.removePrefix((project.basePath ?: "") + File.separator)} — $what"
        }
    }
}

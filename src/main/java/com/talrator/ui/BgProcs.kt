/*
 * Keeps a registry of background shell processes keyed by ids like "p1", each with a buffer of its
 * collected output. start launches a command and spawns a daemon thread that runs pump to fill the
 * buffer. It then waits briefly and reports the first output; output, stop, stopAll and list later
 * work on the same map by id. pump and the readers both lock on the buffer, and a shutdown hook
 * kills whatever is still registered when the JVM exits.
 */
package com.talrator.ui

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Arka plan süreçleri: burada listeleyip okuyabilir/öldürebilirsin. Uygulama
 * kapanırken hepsi de öldürülür.
 */
object BgProcs {
    class Proc(val id: String, val cmd: String, val p: Process) {
        val out = StringBuilder()
    }

    private val procs = ConcurrentHashMap<String, Proc>()
    private val seq = AtomicInteger()

    init {
        // Uygulama çıkarken süreçler yetim kalmasın.
        Runtime.getRuntime().addShutdownHook(
            Thread { procs.values.forEach { kill(it) } }
        )
    }

    private fun kill(pr: Proc) {
        try {
            // Descendants are gathered while the parent is still alive, because once it exits they
            // can no longer be reached through it.
            pr.p.descendants().forEach { it.destroy() }
            pr.p.destroy()
            // Gives the process 2 seconds to exit after the polite destroy before forcing it.
            if (!pr.p.waitFor(2, TimeUnit.SECONDS)) pr.p.destroyForcibly()
        } catch (_: Exception) { }
    }

    /** Başlatır, waitSec boyunca ilk çıktıyı toplar; hâlâ çalışıyorsa id ile nasıl izleneceğini söyler. */
    fun start(base: String, cmd: String, waitSec: Long = 6): String {
        // Only live processes count toward the limit of 4, so finished ones left in the map don't
        // block new starts.
        if (procs.count { it.value.p.isAlive } >= 4) {
            return "Zaten 4 arka plan süreci çalışıyor; önce stop_process ile birini durdur."
        }
        val p = try {
            Shell.builder(base, Shell.command(cmd)).start()
        } catch (e: Exception) {
            return "Başlatılamadı: ${e.message}"
        }
        // Closing stdin means a command that reads input sees end of input instead of waiting
        // forever.
        try { p.outputStream.close() } catch (_: Exception) { }
        val id = "p" + seq.incrementAndGet()
        val pr = Proc(id, cmd, p)
        procs[id] = pr
        Thread { pump(p, pr) }.apply { isDaemon = true }.start()
        // With waitSec 6, it polls every 200 ms for at most 6000 ms and stops early if the process
        // exits.
        val end = System.currentTimeMillis() + waitSec * 1000
        while (System.currentTimeMillis() < end && p.isAlive) Thread.sleep(200)
        return buildString {
            append("Süreç $id ")
            append(if (p.isAlive) "çalışıyor" else "bitti (kod ${p.exitValue()})")
            append(": ").append(cmd).append('\n')
            append("--- ilk çıktı ---\n").append(tail(pr, 3000))
            if (p.isAlive) append("\n(devam ediyor; güncel çıktı için process_output $id, durdurmak için stop_process $id)")
        }
    }

    private fun tail(pr: Proc, n: Int): String =
        synchronized(pr.out) { pr.out.toString().takeLast(n).ifBlank { "(henüz çıktı yok)" } }

    fun output(id: String, n: Int = 4000): String {
        val pr = procs[id] ?: return "Böyle bir süreç yok: $id. Çalışanlar: ${list()}"
        return "Süreç $id ${if (pr.p.isAlive) "çalışıyor" else "bitti (kod ${pr.p.exitValue()})"}: ${pr.cmd}\n" +
            tail(pr, n)
    }

    fun stop(id: String): String {
        // Removing first means the shutdown hook won't try to kill this entry again.
        val pr = procs.remove(id) ?: return "Böyle bir süreç yok: $id"
        kill(pr)
        return "Süreç $id durduruldu."
    }

    fun stopAll(): Int {
        var n = 0
        // The count includes entries that had already finished.
        procs.values.forEach { kill(it); n++ }
        procs.clear()
        return n
    }

    fun list(): String =
        procs.values.joinToString("; ") { "${it.id}=${it.cmd.take(40)}${if (it.p.isAlive) "" else " (bitti)"}" }
            .ifBlank { "(yok)" }

    private fun pump(p: Process, pr: Proc) {
        try {
            p.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                val buf = CharArray(2048)
                while (true) {
                    val n = r.read(buf)
                    if (n < 0) break
                    synchronized(pr.out) {
                        pr.out.append(buf, 0, n)
                        // Sınırsız büyümesin (uzun çalışan süreçler için kayan pencere).
                        if (pr.out.length > 300_000) pr.out.delete(0, 150_000)
                    }
                }
            }
        } catch (_: Exception) { }
    }
}

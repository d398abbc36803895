// Stand-in for the plug-in's cloud server (providers/Cloud.kt's peer): access codes, /v1/chat (plain and SSE),
// /v1/complete, /models, /v1/image, /usage, /diag, /search and /fetch, answered by the plain stand-in model.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.time.LocalDate
import java.util.Base64

internal class CloudSide(
    private val o: Options, private val stats: Stats, private val fail: Set<String>,
    private val cloudPort: Int, private val byokPort: Int
) {
    private val models = listOf("standin/fast", "standin/quality")

    fun install(s: HttpServer) = s.createContext("/") { ex -> ex.serve({ _, m -> JsonObject().apply { addProperty("error", m) } }) { route(ex) } }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val who = who(ex)
        val post = ex.requestMethod == "POST"
        val body = if (post) ex.body() else JsonObject()
        val stream = body.get("stream")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        if (path != "/v1/chat") failing(fail, path, false)
        when ("${ex.requestMethod} $path") {
            "GET /models" -> ex.send(200, modelsInfo())
            "GET /diag" -> ex.send(200, JsonObject().apply { add("configured", JsonArray().apply { diag().forEach { add(it) } }) })
            "GET /usage" -> ex.send(200, usage(who))
            "POST /v1/chat" -> { served(who); chat(ex, body, stream) }
            "POST /v1/complete" -> { served(who); ex.send(200, JsonObject().apply {
                addProperty("text", Model.complete(str(body, "prefix"), str(body, "suffix"))) }) }
            "POST /v1/image" -> { served(who); image(ex, body) }
            "GET /search" -> { served(who); ex.send(200, search(ex.query("q") ?: ""), "text/plain; charset=utf-8") }
            "GET /fetch" -> { served(who); ex.send(200, fetch(ex.query("url") ?: ""), "text/plain; charset=utf-8") }
            else -> throw HttpError(404, "${ex.requestMethod} $path burada yok")
        }
    }

    /** The access code's owner: a started code, or "guest" when none is sent; any other code is refused. */
    private fun who(ex: HttpExchange): String {
        val code = ex.requestHeaders.getFirst("X-Access-Code")?.trim() ?: ""
        if (code.isEmpty()) return "guest"
        if (code !in o.codes) throw HttpError(401, "Geçersiz erişim kodu.")
        return code
    }

    private fun served(who: String) {
        if (who == "guest" && o.guestLimit > 0 && stats.today(who) >= o.guestLimit)
            throw HttpError(429, "Günlük misafir hakkın doldu (${o.guestLimit} istek). Erişim kodu ile devam edebilirsin.")
        stats.count(who)
    }

    private fun str(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun chat(ex: HttpExchange, body: JsonObject, stream: Boolean) {
        val asked = str(body, "model")
        val model = asked.ifBlank { if (str(body, "prefer") == "quality") models[1] else models[0] }
        if (model !in models) throw HttpError(404, "Model yok: $model")
        val t0 = System.currentTimeMillis()
        try { failing(fail, "/v1/chat", stream) } catch (e: HttpError) { stats.down[model] = e.message ?: ""; throw e }
        val (system, turns) = Convert.openAi(body.getAsJsonArray("messages") ?: throw HttpError(400, "messages gerekli"))
        val image = str(body, "image")
        val all = if (image.isEmpty()) turns else turns.toMutableList().also { l ->
            val i = l.indexOfLast { it.role == "user" }
            if (i >= 0) l[i] = Turn("user", l[i].text, l[i].images + image) else l += Turn("user", "", listOf(image))
        }
        val a = try { Model.answer(system, all, Convert.toolNames(body.getAsJsonArray("tools")), model) }
            catch (e: HttpError) { stats.down[model] = e.message ?: ""; throw e }
        val reply = JsonObject().apply {
            addProperty("text", a.text)
            add("tool_calls", Convert.openAiCalls(a.calls))
            addProperty("model", model); addProperty("provider", "standin"); addProperty("data", "no")
            add("usage", Model.tokens(system, all, a).let { (i, o) -> Convert.usage(i, o) })
        }
        if (stream) {
            val sse = Sse(ex)
            for (p in pieces(a.text)) { sse.data(JsonObject().apply { addProperty("d", p) }.toString()); pause() }
            sse.data(reply.apply { addProperty("done", true) }.toString())
        } else ex.send(200, reply)
        stats.ms[model] = System.currentTimeMillis() - t0
        stats.down.remove(model)
    }

    private fun modelsInfo() = JsonObject().apply {
        add("models", JsonArray().apply { models.forEach { add(it) } })
        add("down", JsonArray().apply { stats.down.forEach { (m, e) -> add(JsonObject().apply { addProperty("model", m); addProperty("error", e) }) } })
        addProperty("image_gen", true)
        add("caps", JsonObject().apply { stats.ms.forEach { (m, ms) -> add(m, JsonObject().apply { addProperty("ms", ms) }) } })
        addProperty("native_tools", true)
    }

    private fun diag() = listOf(
        "bulut https://127.0.0.1:$cloudPort (${models.joinToString("/")}, sohbet+akış+araçlar, tamamlama, görsel, arama, loopback okuma)",
        "openai+anthropic http://127.0.0.1:$byokPort/v1", "yerel http://127.0.0.1:$byokPort/local/v1",
        "erişim kodları: ${o.codes.size}", "arama kökü: ${o.searchRoot?.path ?: "yok"}")

    private fun usage(who: String) = JsonObject().apply {
        val guest = who == "guest"
        val perMonth = o.guestLimit * LocalDate.now().lengthOfMonth()
        addProperty("plan", if (guest) "guest" else "code")
        addProperty("label", if (guest) "Misafir" else "Erişim kodu ${who.take(2)}…")
        addProperty("dailyLimit", if (guest) o.guestLimit else 0); addProperty("dailyUsed", stats.today(who))
        addProperty("topups", 0); addProperty("topupDayDollars", 0); addProperty("canTopup", false)
        addProperty("topupStepCents", 0); addProperty("topupMaxCents", 0)
        addProperty("monthlyLimit", if (guest) perMonth else 0); addProperty("monthlyUsed", stats.month(who))
        addProperty("monthlyLeft", if (guest) maxOf(0, perMonth - stats.month(who)) else 0)
        addProperty("unlimited", !guest || o.guestLimit <= 0)
    }

    private fun image(ex: HttpExchange, body: JsonObject) {
        val prompt = str(body, "prompt").trim()
        if (prompt.isEmpty()) throw HttpError(400, "prompt gerekli")
        val t0 = System.currentTimeMillis()
        val png = Model.image(prompt)
        ex.send(200, JsonObject().apply {
            addProperty("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
            addProperty("prompt", prompt); addProperty("model", "standin/draw"); addProperty("ms", System.currentTimeMillis() - t0)
        })
    }

    /** Lines of the text files under --search-root holding every word of the query, as path:line: text. */
    private fun search(q: String): String {
        val root = o.searchRoot ?: throw HttpError(503, "Arama kökü verilmedi (--search-root).")
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) throw HttpError(400, "q gerekli")
        val out = ArrayList<String>()
        root.walkTopDown().onEnter { it == root || !(it.name.startsWith(".") || it.name in setOf("node_modules", "target", "build")) }
            .filter { it.isFile && it.length() < 1_000_000 }.forEach { f ->
                if (out.size >= 40) return@forEach
                val lines = try { f.readLines() } catch (_: Exception) { return@forEach }
                if (lines.any { it.contains('\u0000') }) return@forEach
                lines.forEachIndexed { i, l -> if (out.size < 40 && words.all { l.lowercase().contains(it) }) out += "${f.relativeTo(root).path}:${i + 1}: ${l.trim().take(200)}" }
            }
        return if (out.isEmpty()) "\"$q\" için sonuç yok." else out.joinToString("\n")
    }

    /** The text of a page on this machine; other hosts are refused. */
    private fun fetch(url: String): String {
        val u = try { URI(url) } catch (_: Exception) { throw HttpError(400, "geçersiz adres") }
        if (u.scheme !in setOf("http", "https") || u.host == null) throw HttpError(400, "yalnızca http(s) adresleri")
        val loop = try { InetAddress.getAllByName(u.host.trim('[', ']')).all { it.isLoopbackAddress } } catch (_: Exception) { false }
        if (!loop) throw HttpError(403, "Yalnızca bu makinedeki (loopback) adresler okunabilir: ${u.host}")
        val c = u.toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 10000
        val code = c.responseCode
        val raw = ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readNBytes(300_000) } ?: ByteArray(0)).toString(Charsets.UTF_8)
        if (code >= 400) throw HttpError(502, "$url → HTTP $code")
        if (c.contentType?.contains("html") != true) return raw
        return raw.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ").replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .lines().map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }
}

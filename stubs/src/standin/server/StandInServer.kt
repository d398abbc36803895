// Stand-in for the plug-in's cloud server, the BYOK providers (OpenAI and Anthropic style) and the local endpoint:
// one loopback program, cloud side over HTTPS with a self-signed certificate, provider side over plain HTTP.
// Its model is a plain text program (Model.kt), not an LLM.
package standin.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * --cloud-port / --byok-port (0 = a free port), --state DIR (certificate, keystore and truststore), --codes A,B
 * (accepted access codes), --key K (the providers' API key; blank = none asked), --search-root DIR (for /search),
 * --guest-limit N (guest requests a day, 0 = no limit), --fail R1,R2 (routes that answer 503; "stream" = every streamed chat).
 */
class Options(
    var cloudPort: Int = 0, var byokPort: Int = 0,
    var state: File = File(System.getProperty("java.io.tmpdir"), "standin-server"),
    var codes: Set<String> = emptySet(), var key: String = "", var searchRoot: File? = null,
    var guestLimit: Int = 100, var fail: Set<String> = emptySet()
) {
    companion object {
        fun parse(args: Array<String>): Options {
            val o = Options()
            var i = 0
            fun v(): String = args.getOrNull(++i) ?: error("${args[i - 1]} bir değer ister")
            fun list(s: String) = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            while (i < args.size) {
                when (args[i]) {
                    "--cloud-port" -> o.cloudPort = v().toInt()
                    "--byok-port" -> o.byokPort = v().toInt()
                    "--state" -> o.state = File(v())
                    "--codes" -> o.codes = list(v())
                    "--key" -> o.key = v()
                    "--search-root" -> o.searchRoot = File(v())
                    "--guest-limit" -> o.guestLimit = v().toInt()
                    "--fail" -> o.fail = list(v())
                    else -> error("bilinmeyen seçenek: ${args[i]}")
                }
                i++
            }
            return o
        }
    }
}

/** A started stand-in: its ports, addresses and truststore; fail may be changed while it runs. */
class Running internal constructor(
    val cloudPort: Int, val byokPort: Int, val truststore: File,
    val fail: MutableSet<String>, private val servers: List<HttpServer>
) {
    val cloudUrl = "https://127.0.0.1:$cloudPort"
    val providerBase = "http://127.0.0.1:$byokPort/v1"
    val localEndpoint = "http://127.0.0.1:$byokPort/local/v1"

    /** A TLS context trusting this server's certificate, for a JVM started without -Djavax.net.ssl.trustStore. */
    fun trust(): SSLContext {
        val ts = KeyStore.getInstance("JKS").apply { truststore.inputStream().use { load(it, TRUST_PASS.toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ts) }
        return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    fun stop() = servers.forEach { it.stop(0) }
}

internal const val TRUST_PASS = "changeit"
private const val KEY_PASS = "standin"

object StandInServer {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("java.awt.headless", "true")
        val r = start(Options.parse(args))
        println("cloud-port=${r.cloudPort}")
        println("byok-port=${r.byokPort}")
        println("cloud-url=${r.cloudUrl}")
        println("provider-base=${r.providerBase}")
        println("local-endpoint=${r.localEndpoint}")
        println("truststore=${r.truststore.absolutePath}")
        System.out.flush()
        Runtime.getRuntime().addShutdownHook(Thread { r.stop() })
    }

    fun start(o: Options): Running {
        val (keystore, truststore) = certificate(o.state)
        val stats = Stats()
        val fail: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(o.fail) }
        val pool = Executors.newCachedThreadPool { Thread(it, "standin-server").apply { isDaemon = true } }
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, KEY_PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, KEY_PASS.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val loop = InetAddress.getLoopbackAddress()
        val cloud = HttpsServer.create(InetSocketAddress(loop, o.cloudPort), 0).apply { httpsConfigurator = HttpsConfigurator(tls); executor = pool }
        val byok = HttpServer.create(InetSocketAddress(loop, o.byokPort), 0).apply { executor = pool }
        val cloudPort = cloud.address.port; val byokPort = byok.address.port
        CloudSide(o, stats, fail, cloudPort, byokPort).install(cloud)
        ProviderSide(o, fail).install(byok)
        cloud.start(); byok.start()
        return Running(cloudPort, byokPort, truststore, fail, listOf(cloud, byok))
    }

    /** The self-signed certificate for 127.0.0.1/localhost, made with keytool once per state folder and kept there. */
    private fun certificate(dir: File): Pair<File, File> {
        dir.mkdirs()
        val ks = File(dir, "server.p12"); val pem = File(dir, "server.pem"); val ts = File(dir, "truststore.jks")
        if (ks.isFile && ts.isFile) return ks to ts
        listOf(ks, pem, ts).forEach { it.delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        fun run(vararg a: String) {
            val p = ProcessBuilder(listOf(keytool) + a).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) error("keytool ${a[0]}: $out")
        }
        run("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
            "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", KEY_PASS, "-keypass", KEY_PASS)
        run("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.path, "-storepass", KEY_PASS, "-file", pem.path)
        run("-importcert", "-noprompt", "-alias", "standin", "-file", pem.path, "-storetype", "JKS",
            "-keystore", ts.path, "-storepass", TRUST_PASS)
        return ks to ts
    }
}

/** What the cloud side served: per code (or guest) and day/month, and per model the last time taken and last failure. */
internal class Stats {
    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    val ms = ConcurrentHashMap<String, Long>()
    val down = ConcurrentHashMap<String, String>()
    fun count(who: String) { val d = LocalDate.now(); listOf("$who|$d", "$who|${d.toString().take(7)}").forEach { counts.computeIfAbsent(it) { AtomicInteger() }.incrementAndGet() } }
    fun today(who: String) = counts["$who|${LocalDate.now()}"]?.get() ?: 0
    fun month(who: String) = counts["$who|${LocalDate.now().toString().take(7)}"]?.get() ?: 0
}

// ---- small HTTP helpers shared by both sides

internal fun HttpExchange.body(): JsonObject = try {
    JsonParser.parseString(requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
} catch (_: Exception) { throw HttpError(400, "gövde JSON nesnesi değil") }

internal fun HttpExchange.query(name: String): String? = requestURI.rawQuery?.split('&')
    ?.map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    ?.firstOrNull { it.first == name }?.second

internal fun HttpExchange.send(code: Int, body: String, type: String = "application/json; charset=utf-8") {
    val b = body.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
    if (b.isNotEmpty()) responseBody.use { it.write(b) }
}

internal fun HttpExchange.send(code: Int, json: JsonElement) = send(code, json.toString())

/** Runs a route; an HttpError (or any other failure, as 500) is answered with the side's error shape. */
internal fun HttpExchange.serve(err: (Int, String) -> JsonObject, route: () -> Unit) {
    try { route() }
    catch (e: HttpError) { if (responseCode == -1) send(e.code, err(e.code, e.message ?: "hata")) }
    catch (e: Exception) { if (responseCode == -1) send(500, err(500, e.toString())) }
    finally { close() }
}

/** Server-sent events: each piece is flushed as it is written. */
internal class Sse(ex: HttpExchange) {
    private val out: OutputStream
    init {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0); out = ex.responseBody
    }
    fun data(d: String, event: String? = null) {
        out.write(((if (event != null) "event: $event\n" else "") + "data: $d\n\n").toByteArray(Charsets.UTF_8)); out.flush()
    }
}

/** The text cut into at most ~60 pieces of whole words, with a short pause between pieces so streaming is seen. */
internal fun pieces(text: String): List<String> {
    val w = Regex("\\s*\\S+\\s*").findAll(text).map { it.value }.toList()
    if (w.isEmpty()) return if (text.isEmpty()) emptyList() else listOf(text)
    return w.chunked(maxOf(1, (w.size + 59) / 60)).map { it.joinToString("") }
}

internal fun pause() = Thread.sleep(12)

internal fun failing(fail: Set<String>, path: String, stream: Boolean) {
    if (path in fail || (stream && "stream" in fail)) throw HttpError(503, "$path kapalı (--fail ${if (path in fail) path else "stream"})")
}

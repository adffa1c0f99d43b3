// Stand-in for the stations' stream server, https://streaming.live365.com/<mount>, which can't be
// had here. It serves HTTPS on 127.0.0.1:443 under that name (stubs/hosts resolves it; its key and
// certificate are the test JVM's trust store, stubs/stream.p12), one path per station mount.
// A request gets audio filler. One that carries "Icy-MetaData: 1" gets an icy-metaint header,
// icy-metaint audio bytes, then one ICY metadata block: a length byte counting 16-byte units, then
// StreamTitle='…'; padded with zeros. The titles are the caller's, a list per mount; each new
// metadata connection reads the next title of its mount, wrapping round.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StreamStandIn(private val titles: Map<String, List<String>>) : AutoCloseable {
    private val connections = mutableMapOf<String, Int>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val mount = exchange.requestURI.path.trim('/')
        val list = titles[mount] ?: return exchange.sendResponseHeaders(404, -1)
        val audio = ByteArray(METAINT)
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        if (exchange.requestHeaders.getFirst("Icy-MetaData") != "1") {
            exchange.sendResponseHeaders(200, audio.size.toLong())
            exchange.responseBody.write(audio)
            return
        }
        val served = connections.getOrDefault(mount, 0)
        connections[mount] = served + 1
        val text = "StreamTitle='${list[served % list.size]}';".toByteArray(Charsets.UTF_8)
        val units = (text.size + 15) / 16
        val block = ByteArray(1 + units * 16).also { it[0] = units.toByte() }
        text.copyInto(block, 1)
        exchange.responseHeaders.add("icy-metaint", METAINT.toString())
        // Sends a fixed-length reply that ends after one metadata block, unlike a live ICY server,
        // which streams without end and repeats a metadata block after every icy-metaint bytes;
        // here each new title needs a new connection.
        exchange.sendResponseHeaders(200, (audio.size + block.size).toLong())
        exchange.responseBody.write(audio)
        exchange.responseBody.write(block)
    }

    override fun close() = server.stop(0)

    private companion object {
        const val METAINT = 16000
    }
}

/*
 * Stand-in update feed: a small HTTPS server on 127.0.0.1 (port chosen at start) that answers in
 * place of the update host (updates.example), which can't be reached here. It serves the feed
 * manifest, the release file and a hero image. The manifest's size and sha256 are computed from the
 * release file each time the manifest is asked for, and the version it offers is the one the run
 * starts it with, as is the announcement the manifest may carry. Its certificate is made at start with the JDK's keytool; the run sets its JVM to
 * trust it (trustInThisJvm), the app is not changed. The system property harp.update.host = host
 * points the app's update controller at it.
 */
package app.harp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class UpdateFeed private constructor(
    private val https: HttpsServer,
    /** The file served as the release; it is read (and hashed) anew on every request. */
    val release: File,
    val version: String,
    val versionCode: Long,
    /** A PKCS12 store holding only the feed's certificate, for the run's JVM to trust. */
    val trustStore: File,
    private val announcement: Announcement?,
) : AutoCloseable {
    /** An announcement in the manifest; [prompt] is "once" or "always". */
    data class Announcement(val id: String, val title: String, val body: String, val prompt: String)

    private val publishedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    /** host:port, the value for harp.update.host. */
    val host: String get() = "127.0.0.1:${https.address.port}"

    fun url(path: String): String = "https://$host$path"

    /** Points this JVM's default trust store at the feed's certificate. */
    fun trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    override fun close() = https.stop(0)

    private fun fileName(): String = "harp-$version.apk"

    private fun manifest(): ByteArray {
        val bytes = release.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return buildJsonObject {
            put("schemaVersion", 2)
            put("version", version)
            put("versionCode", versionCode)
            put("minSdk", MIN_SDK)
            put("url", url("/releases/${fileName()}"))
            put("size", bytes.size)
            put("sha256", sha256)
            putJsonObject("releaseNotes") { put("en", "Harp $version.") }
            put("publishedAt", publishedAt.toString())
            putJsonObject("title") { put("en", "Harp $version") }
            put("heroImage", url(HERO_PATH))
            announcement?.let {
                putJsonObject("announcement") {
                    put("id", it.id)
                    putJsonObject("title") { put("en", it.title) }
                    putJsonObject("body") { put("en", it.body) }
                    put("prompt", it.prompt)
                }
            }
        }.toString().toByteArray()
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                exchange.requestMethod != "GET" -> reply(exchange, 405, ByteArray(0), "text/plain")
                FEED_PATH.matches(path) -> reply(exchange, 200, manifest(), "application/json")
                path == "/releases/${fileName()}" ->
                    reply(exchange, 200, release.readBytes(), "application/vnd.android.package-archive")
                path == HERO_PATH -> reply(exchange, 200, HERO, "image/png")
                else -> reply(exchange, 404, ByteArray(0), "text/plain")
            }
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) =
        StandInServer.Exchange(exchange).reply(status, bytes, contentType)

    companion object {
        private const val PASSWORD = "stand-in"
        private const val MIN_SDK = 26
        private const val HERO_PATH = "/images/hero.png"
        private val FEED_PATH = Regex("/feeds/[^/]+/android/arm64/latest-android\\.json")
        private val HERO: ByteArray by lazy { solidPng(64, 40, 0x3D5AFE) }

        /** Starts the feed offering [version] ([versionCode]), serving [release] as its file, with [announcement] if given. */
        fun start(release: File, version: String, versionCode: Long, announcement: Announcement? = null): UpdateFeed {
            loadJdkTlsGroups()
            val dir = Files.createTempDirectory("harp-update-feed").toFile()
            val keys = File(dir, "feed.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "keytool failed: $output" }

            val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val trust = File(dir, "trust.p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("feed", keyStore.getCertificate("feed"))
                trust.outputStream().use { store(it, PASSWORD.toCharArray()) }
            }
            val tls = SSLContext.getInstance("TLS").apply {
                val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                factory.init(keyStore, PASSWORD.toCharArray())
                init(factory.keyManagers, null, null)
            }

            val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            https.httpsConfigurator = HttpsConfigurator(tls)
            val feed = UpdateFeed(https, release, version, versionCode, trust, announcement)
            https.createContext("/") { feed.dispatch(it) }
            https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-update-feed").apply { isDaemon = true } }
            https.start()
            return feed
        }

        /**
         * The JDK's TLS reads its named EC groups once, from the first provider that offers EC
         * parameters; under Robolectric that can be Conscrypt, which lacks some of them and so
         * fails every later handshake. Loads them once, with Conscrypt (if in) set aside meanwhile.
         */
        private fun loadJdkTlsGroups() {
            val providers = Security.getProviders()
            val conscrypt = providers.indexOfFirst { it.name.startsWith("Conscrypt") }
            if (conscrypt >= 0) Security.removeProvider(providers[conscrypt].name)
            try {
                SSLContext.getInstance("TLSv1.3", "SunJSSE").apply { init(null, null, null) }.createSSLEngine()
            } finally {
                if (conscrypt >= 0) Security.insertProviderAt(providers[conscrypt], conscrypt + 1)
            }
        }

        /** A [width] x [height] PNG of one colour (0xRRGGBB). */
        private fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(height) {
                raw.write(0) // filter: none
                repeat(width) {
                    raw.write(rgb shr 16 and 0xFF)
                    raw.write(rgb shr 8 and 0xFF)
                    raw.write(rgb and 0xFF)
                }
            }
            val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val compressed = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
            val png = ByteArrayOutputStream()
            val out = DataOutputStream(png)
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                out.writeInt(data.size)
                val typed = type.toByteArray() + data
                out.write(typed)
                out.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            val header = ByteArrayOutputStream().also {
                DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
            }
            chunk("IHDR", header.toByteArray())
            chunk("IDAT", compressed.toByteArray())
            chunk("IEND", ByteArray(0))
            return png.toByteArray()
        }
    }
}

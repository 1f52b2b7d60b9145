// STAND-IN, not part of the app: the app-update service (updates.example for the manifests,
// pos-updates.example for the files), served on this machine. It answers, over HTTPS,
//   /updates/android-preview.json and /updates/android-beta.json  (versions 30 "1.9.9" and 31 "1.9.10")
//   /downloads/Pos-Preview-<version>.apk                          (the file each manifest names)
// The files are small unsigned APKs of com.talveto.pos.stallumi built with aapt, with their real size
// and SHA-256 in the manifest, so the app's package, version and signer checks run on them (the
// signer check refuses them). It is reached as an HTTPS proxy: set the device's (or JVM's) proxy to
// this port (https.proxyHost=127.0.0.1, https.proxyPort=<port>) and trust the certificate made at
// start-up by the JDK's keytool (written to <tmp>/update-stub-cert.pem, never committed).
// Start: bash stubs/start.sh update port=8444
package com.talveto.pos.stubs

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * Construction does the heavy work: keytool makes an RSA key pair in a fresh temp folder and aapt
 * builds one APK per entry of releases, and either tool failing throws. start() binds the loopback
 * port and must run before port is read. Each accepted connection gets its own daemon thread,
 * which reads a CONNECT line, answers 200, turns the same socket into server-side TLS and routes
 * the one request line it reads by host and path. Manifests are built from the cached APK bytes,
 * so their hash and size match the downloads. stop() closes the listener and deletes the temp
 * folder.
 */
class UpdateServiceStub(private val requestedPort: Int = 0) {
    private val work = File(System.getProperty("java.io.tmpdir"), "update-stub-" + UUID.randomUUID()).apply { mkdirs() }
    private val password = UUID.randomUUID().toString().toCharArray()
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        val file = File(work, "stub.p12")
        run("keytool", "-genkeypair", "-alias", "update-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example,dns:pos-updates.example",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password), "-keypass", String(password))
        file.inputStream().use { load(it, password) }
    }
    val certificate = keyStore.getCertificate("update-stub") as X509Certificate
    private val tls = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers, null, null)
    }
    /** Manifest name to (versionCode, versionName). */
    val releases = mapOf("android-preview.json" to (30L to "1.9.9"), "android-beta.json" to (31L to "1.9.10"))
    private val files = releases.values.associate { (code, name) -> "Pos-Preview-$name.apk" to apk(code, name) }
    private lateinit var server: ServerSocket
    val port get() = server.localPort

    fun start(): UpdateServiceStub {
        server = ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "update-stub") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use(::tunnel) } }
            }
        }
        File(System.getProperty("java.io.tmpdir"), "update-stub-cert.pem").writeText(
            "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n")
        return this
    }

    fun stop() {
        runCatching { server.close() }
        work.deleteRecursively()
    }

    /** A TLS context that trusts this stand-in, as a device would after installing its certificate. */
    fun trustingContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("update-stub", certificate) }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
    }

    /** A proxy CONNECT to either update host, then TLS as that host, then one HTTP request. */
    private fun tunnel(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val target = headers(input).first().split(" ")
        if (target[0] != "CONNECT") return reply(socket, 405, "text/plain", "Use this stand-in as an HTTPS proxy.".toByteArray())
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val host = target[1].substringBefore(':')
        (tls.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket).use { secure ->
            secure.useClientMode = false
            val path = headers(secure.inputStream).first().split(" ").getOrNull(1) ?: return
            val manifest = releases[path.removePrefix("/updates/")]
            val file = files[path.removePrefix("/downloads/")]
            when {
                host == "updates.example" && manifest != null -> reply(secure, 200, "application/json", manifest(manifest).toByteArray())
                host == "pos-updates.example" && file != null -> reply(secure, 200, "application/vnd.android.package-archive", file)
                else -> reply(secure, 404, "text/plain", "Not found".toByteArray())
            }
        }
    }

    private fun manifest(release: Pair<Long, String>): String {
        val (code, name) = release
        val bytes = files.getValue("Pos-Preview-$name.apk")
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return """{"packageName":"com.talveto.pos.stallumi","versionCode":$code,"versionName":"$name",""" +
            """"url":"https://pos-updates.example/downloads/Pos-Preview-$name.apk","sha256":"$sha","sizeBytes":${bytes.size},""" +
            """"minSdk":29,"notes":"Version $name: faster receipts and clearer kitchen tickets."}"""
    }

    private fun apk(code: Long, name: String): ByteArray {
        val manifest = File(work, "v$code/AndroidManifest.xml").apply { parentFile.mkdirs() }
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.talveto.pos.stallumi" """ +
            """android:versionCode="$code" android:versionName="$name"><uses-sdk android:minSdkVersion="29"/><application/></manifest>""")
        val out = File(work, "Pos-Preview-$name.apk")
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path)
        return out.readBytes()
    }

    private fun headers(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) break
            if (c == '\n'.code) {
                if (line.isEmpty()) break
                lines += line.toString(); line.setLength(0)
            } else if (c != '\r'.code) line.append(c.toChar())
        }
        return lines.ifEmpty { listOf("") }
    }

    private fun reply(socket: Socket, status: Int, type: String, body: ByteArray) {
        val out = socket.getOutputStream()
        out.write("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }
}

fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val stub = UpdateServiceStub(options["port"]?.toIntOrNull() ?: 8444).start()
    println("Update service stand-in: HTTPS proxy on 127.0.0.1:${stub.port} for updates.example and pos-updates.example")
    println("Certificate: " + File(System.getProperty("java.io.tmpdir"), "update-stub-cert.pem"))
    Thread.currentThread().join()
}

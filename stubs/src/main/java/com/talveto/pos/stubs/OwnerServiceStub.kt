// STAND-IN, not part of the app: a small local owner account service for development and tests.
// It answers the endpoints and JSON shapes that owner/AccountTransport and owner/OwnerSync send
// and parse (sign-up, sign-in, device link, sync, menu publish, order download, QR payments,
// diagnostics, receipt pages) and keeps real state in memory. HTTPS only, with a self-signed
// certificate for 127.0.0.1 made at start-up by the JDK's keytool (never committed). Its plan
// answer is always the free plan and a QR payment is never reported paid; only test code may
// replace [OwnerServiceStub.planFor].
// Start: bash stubs/start.sh owner port=8443 [mode=open|email-verified|invited-pilot] [mfa] [invitation=CODE,...]
// then type https://127.0.0.1:8443 as the account service address. The certificate of the run is
// written to the JVM temp folder (/tmp/owner-stub-cert.pem) for a device that should trust it.
package com.talveto.pos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class OwnerServiceStub(
    private val port: Int = 0,
    /** What /api/signup-config reports: "open", "email-verified" or "invited-pilot". */
    val mode: String = "open",
    val mfaRequired: Boolean = false,
    private val invitations: MutableSet<String> = mutableSetOf(),
) {
    class Account(val ownerId: String, val username: String, val salt: String, val passwordHash: String, var business: String, val mfaSecret: String?) {
        var logo = ""
        var profileRevision = 0
        var revision = 0
        var menu: JsonElement? = null
        var onboardingComplete = false
        val events = mutableListOf<JsonObject>()
    }
    class Device(val id: String, val ownerId: String, val name: String) {
        var appliedRevision = 0
        val diagnostics = mutableListOf<String>()
    }
    class StoredOrder(val deviceId: String, val order: JsonObject)
    class Payment(val ownerId: String, val order: JsonObject)

    /** An error answer. Account refusals use 403, not 401: the JDK's HttpURLConnection drops a 401 body. */
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val storePassword = token().toCharArray()
    private val keyStore = makeKeyStore()
    val certificate = keyStore.getCertificate("owner-stub") as X509Certificate
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val accounts = mutableMapOf<String, Account>() // by lower-case username
    val devices = mutableMapOf<String, Device>() // by device credential
    val orders = mutableMapOf<String, TreeMap<String, StoredOrder>>() // by ownerId, then order id
    val payments = mutableMapOf<String, Payment>() // by order id
    val emailCodes = mutableMapOf<String, String>() // by email address, the code that was "sent"
    private val sessions = mutableMapOf<String, String>() // session token -> username
    private val challenges = mutableMapOf<String, Pair<String, String>>() // challenge -> (email, code)

    /** The plan every sync reports: the free plan. Only tests replace this. */
    var planFor: (Account) -> JsonObject = { freePlan(it) }

    val origin get() = "https://127.0.0.1:${server.address.port}"

    fun start(): OwnerServiceStub {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, storePassword) }.keyManagers, null, null)
        })
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** A client context that trusts this run's certificate and nothing else. */
    fun trustingContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("owner-stub", certificate) }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
    }

    /** The certificate as PEM, for a device or emulator that should trust this stand-in. */
    fun certificatePem(): String = "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n"

    // What the owner does in the browser.
    @Synchronized fun publishMenu(username: String, transfer: JsonObject) = account(username).run { menu = transfer; revision++ }
    @Synchronized fun editProfile(username: String, business: String, logo: String = "") =
        account(username).run { this.business = business; this.logo = logo; profileRevision++ }
    @Synchronized fun addEvent(username: String, name: String, costs: Long) = account(username).events.add(buildJsonObject {
        put("id", UUID.randomUUID().toString()); put("name", name); put("costs", costs); put("revision", 1)
    })

    private fun account(username: String) = accounts[username.trim().lowercase()] ?: throw Refusal(404, "No such account.")

    private fun handle(exchange: HttpExchange) {
        val (status, body, type) = try {
            val path = exchange.requestURI.path
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val input = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = if (input.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(input).jsonObject
            when {
                path.startsWith("/r/") -> Triple(200, receiptPage(path.removePrefix("/r/")), "text/html")
                path.startsWith("/pay/") -> Triple(200, "<h1>Awaiting payment</h1><p>This stand-in takes no payments.</p>", "text/html")
                path.startsWith("/api/device-") || path == "/api/sync" -> {
                    val device = devices[bearer] ?: throw Refusal(401, "Unknown device credential.")
                    Triple(200, deviceCall(path, device, request).toString(), "application/json")
                }
                else -> Triple(200, accountCall(path, bearer, request).toString(), "application/json")
            }
        } catch (e: Refusal) {
            Triple(e.status, buildJsonObject { put("error", e.message) }.toString(), "application/json")
        } catch (e: Exception) {
            Triple(400, buildJsonObject { put("error", "Bad request: ${e.message}") }.toString(), "application/json")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun accountCall(path: String, bearer: String?, request: JsonObject): JsonObject = when (path) {
        "/api/signup-config" -> buildJsonObject { put("mfaRequired", mfaRequired); put("mode", mode); put("enabled", true) }
        "/api/signup-email" -> {
            val email = request.text("email")
            if (!email.contains('@')) throw Refusal(400, "Enter a valid email address.")
            val challenge = token()
            val code = "%06d".format(random.nextInt(1_000_000))
            challenges[challenge] = email to code
            emailCodes[email] = code
            println("Owner stand-in: email code for $email is $code")
            buildJsonObject { put("challenge", challenge) }
        }
        "/api/signup" -> {
            val username = request.text("username").trim()
            val password = request.text("password")
            val business = request.text("business").trim()
            if (username.length !in 3..40) throw Refusal(400, "Choose a username of 3 to 40 characters.")
            if (password.length < 8) throw Refusal(400, "Use a password of at least 8 characters.")
            if (business.isEmpty() || business.length > 100) throw Refusal(400, "Enter a business name of 1 to 100 characters.")
            if (username.lowercase() in accounts) throw Refusal(409, "That username is taken.")
            var secret: String? = null
            if (mode == "invited-pilot") {
                if (!invitations.remove(request.text("invitation").trim())) throw Refusal(403, "That invitation code is not valid.")
                if (mfaRequired) {
                    secret = request.text("mfaSecret")
                    if (!otpValid(secret, request.text("otp"))) throw Refusal(400, "The authenticator code is not valid.")
                }
            }
            if (mode == "email-verified") {
                val sent = challenges[request.text("challenge")]
                if (sent == null || sent.first != request.text("email").trim() || sent.second != request.text("emailCode").trim()) {
                    throw Refusal(400, "The email code is not valid.")
                }
                challenges.remove(request.text("challenge"))
            }
            val salt = token()
            accounts[username.lowercase()] = Account(UUID.randomUUID().toString(), username, salt, hash(salt, password), business, secret)
            buildJsonObject { put("token", session(username)) }
        }
        "/api/login" -> {
            val account = accounts[request.text("username").trim().lowercase()]
            if (account == null || account.passwordHash != hash(account.salt, request.text("password"))) {
                throw Refusal(403, "Wrong username or password.")
            }
            if (account.mfaSecret != null && !otpValid(account.mfaSecret, request.text("otp"))) throw Refusal(403, "The authenticator code is not valid.")
            buildJsonObject { put("token", session(account.username)) }
        }
        "/api/account-link" -> {
            val account = account(sessions[bearer] ?: throw Refusal(403, "Sign in first."))
            val credential = token()
            devices[credential] = Device(UUID.randomUUID().toString(), account.ownerId, request.text("name").take(80))
            buildJsonObject {
                put("ownerId", account.ownerId); put("token", credential); put("business", account.business)
                put("username", account.username); put("onboardingComplete", account.onboardingComplete)
            }
        }
        "/api/logout" -> { sessions.remove(bearer ?: ""); JsonObject(emptyMap()) }
        else -> throw Refusal(404, "Unknown endpoint $path.")
    }

    private fun deviceCall(path: String, device: Device, request: JsonObject): JsonObject {
        val account = accounts.values.first { it.ownerId == device.ownerId }
        val owned = orders.getOrPut(account.ownerId) { TreeMap() }
        return when (path) {
            "/api/sync" -> {
                val rejected = mutableListOf<String>()
                (request["orders"] as? JsonArray).orEmpty().map { it.jsonObject }.forEach { order ->
                    val id = order.text("id")
                    val stored = owned[id]
                    when {
                        id.isBlank() || order["payment"] !is JsonObject -> rejected += id
                        stored != null && stored.deviceId != device.id -> if (request.flag("allowForeignOrderSkip") != true) rejected += id
                        stored == null || order.number("version") >= stored.order.number("version") -> owned[id] = StoredOrder(device.id, order)
                    }
                }
                val initial = request["initialMenu"]
                if (account.revision == 0 && initial is JsonObject) { account.menu = initial; account.revision = 1 }
                device.appliedRevision = request["appliedRevision"]?.jsonPrimitive?.intOrNull ?: 0
                if (request.flag("onboardingComplete") == true) account.onboardingComplete = true
                reply(account, buildJsonObject { put("rejectedOrderIds", JsonArray(rejected.map(::JsonPrimitive))) }, ordersPage(owned, device, ""))
            }
            "/api/device-orders" -> ordersPage(owned, device, request.text("afterOrderId"))
            "/api/device-publish" -> {
                if (request["baseRevision"]?.jsonPrimitive?.intOrNull != account.revision) {
                    throw Refusal(409, "The owner menu changed since this tablet last synced. Sync again, then choose.")
                }
                account.menu = request["transfer"]?.jsonObject ?: throw Refusal(400, "No menu to publish.")
                account.revision++
                reply(account)
            }
            "/api/device-payment-config" -> buildJsonObject { put("qrEnabled", allows(account, "qr_payments")) }
            "/api/device-payment-start" -> {
                if (!allows(account, "qr_payments")) throw Refusal(403, "The Pro plan is needed for integrated QR payments.")
                val order = request["order"]?.jsonObject ?: throw Refusal(400, "No order.")
                payments.getOrPut(order.text("id")) { Payment(account.ownerId, order) }
                buildJsonObject { put("url", "$origin/pay/${order.text("id")}") }
            }
            // The stand-in has no payment provider, so an attempt is never paid.
            "/api/device-payment-check" -> {
                val payment = payments[request.text("id")]?.takeIf { it.ownerId == account.ownerId } ?: throw Refusal(404, "Unknown payment.")
                buildJsonObject { put("state", "pending"); put("id", payment.order.text("id")) }
            }
            "/api/device-diagnostics" -> { device.diagnostics += request.text("code"); JsonObject(emptyMap()) }
            "/api/device-logout" -> { devices.values.remove(device); JsonObject(emptyMap()) }
            else -> throw Refusal(404, "Unknown endpoint $path.")
        }
    }

    private fun reply(account: Account, vararg parts: JsonObject) = JsonObject(buildMap {
        put("onboardingComplete", JsonPrimitive(account.onboardingComplete))
        put("plan", planFor(account))
        put("revision", JsonPrimitive(account.revision))
        account.menu?.let { put("transfer", it) }
        put("profile", buildJsonObject { put("business", account.business); put("logo", account.logo); put("revision", account.profileRevision) })
        put("events", JsonArray(account.events.toList()))
        parts.forEach { putAll(it) }
    })

    /** The account's orders taken on other devices, 100 at a time, by id. */
    private fun ordersPage(owned: TreeMap<String, StoredOrder>, device: Device, afterId: String): JsonObject {
        val others = owned.tailMap(afterId, false).values.filter { it.deviceId != device.id }
        val page = others.take(100)
        return buildJsonObject {
            put("orders", JsonArray(page.map { it.order }))
            put("nextOrderId", if (others.size > 100) JsonPrimitive(page.last().order.text("id")) else JsonNull)
        }
    }

    private fun receiptPage(receiptToken: String): String {
        val order = orders.values.flatMap { it.values }.map { it.order }
            .firstOrNull { (it["payment"] as? JsonObject)?.text("receiptToken") == receiptToken } ?: throw Refusal(404, "No such receipt.")
        val lines = (order["items"] as? JsonArray).orEmpty().joinToString("") {
            val item = it.jsonObject
            "<li>${item.number("quantity")} × ${item.text("name").escapeHtml()} @ ${money(item.number("unitPrice"))}</li>"
        }
        return "<h1>Receipt</h1><p>Order ${order.number("orderNumber")}</p><ul>$lines</ul><p>Paid ${money((order["payment"] as JsonObject).number("amount"))}</p>"
    }

    fun freePlan(account: Account) = buildJsonObject {
        put("ownerId", account.ownerId); put("tier", "free"); put("source", "free")
        put("checkedAt", System.currentTimeMillis()); put("validUntil", 0); put("offlineUntil", 0)
        put("revision", 1); put("features", JsonArray(emptyList()))
    }

    private fun allows(account: Account, feature: String): Boolean = planFor(account).let { plan ->
        plan.text("tier") == "pro" && (plan["features"] as? JsonArray).orEmpty().any { it.jsonPrimitive.content == feature }
    }

    private fun session(username: String) = token().also { sessions[it] = username }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun otpValid(secret: String, otp: String) =
        (-1..1).any { totp(secret, System.currentTimeMillis() / 30_000 + it) == otp.trim() }

    /** Makes a fresh key and self-signed certificate for 127.0.0.1, localhost and 10.0.2.2. */
    private fun makeKeyStore(): KeyStore {
        val dir = File(System.getProperty("java.io.tmpdir"), "owner-stub-" + UUID.randomUUID()).apply { mkdirs() }
        val file = File(dir, "owner-stub.p12")
        try {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val password = String(storePassword)
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "owner-stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost,ip:10.0.2.2",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, storePassword) } }
        } finally {
            dir.deleteRecursively()
        }
    }

    companion object {
        /** RFC 6238 code (SHA-1, 6 digits) of a base-32 [secret] for the 30-second [step]. */
        fun totp(secret: String, step: Long): String {
            val key = ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (c in secret.uppercase()) {
                buffer = (buffer shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).coerceAtLeast(0)
                bits += 5
                if (bits >= 8) { key.write((buffer shr (bits - 8)) and 255); bits -= 8 }
            }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val offset = hash.last().toInt() and 15
            return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
        }
    }
}

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun money(minor: Long) = "%d.%02d".format(minor / 100, minor % 100)
private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val stub = OwnerServiceStub(
        port = options["port"]?.toInt() ?: 8443,
        mode = options["mode"] ?: "open",
        mfaRequired = "mfa" in options,
        invitations = options["invitation"]?.split(',')?.filter { it.isNotBlank() }.orEmpty().toMutableSet(),
    ).start()
    val pem = File(System.getProperty("java.io.tmpdir"), "owner-stub-cert.pem").apply { writeText(stub.certificatePem()) }
    println("Owner service stand-in listening on ${stub.origin} (certificate for this run: ${pem.path}). Ctrl+C stops it.")
}

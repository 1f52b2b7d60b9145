/*
 * Supplies the sales tablet's TLS server identity and the pin check that clients use against it.
 * The identity is created lazily in the companion object, from AndroidKeyStore when possible and
 * otherwise from a hand-built certificate, and is shared by every TabletTls instance.
 * certificatePin hashes that identity's certificate, serverContext presents the same key and
 * certificate, and trustManager accepts a server only when its leaf hashes to the given pin.
 */
package com.talveto.pos.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.net.ssl.SSLContext
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The sales tablet's TLS identity: an RSA key with a self-signed certificate. On a device the key
 * lives in AndroidKeyStore, so the pin in the pairing QR survives restarts; where that keystore is
 * absent (plain JVM, Robolectric) one identity is made per process. The pin is the lowercase hex
 * SHA-256 of the certificate's DER encoding.
 */
class TabletTls @Inject constructor() {

    /** May generate the key on first use, so it runs on IO. */
    suspend fun certificatePin(): String = withContext(Dispatchers.IO) { pinOf(identity.certificate) }

    /** Server context for [com.talveto.pos.network.server.TabletTlsListener]. */
    fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        // Only a key manager is supplied; null trust managers and randomness let the TLS provider
        // use its defaults.
        init(arrayOf(IdentityKeyManager(identity.key, identity.certificate)), null, null)
    }

    private class Identity(val key: PrivateKey, val certificate: X509Certificate)

    /**
     * Serves the single identity under one alias and never offers a client identity, so it fits
     * only the server side.
     */
    private class IdentityKeyManager(
        private val key: PrivateKey,
        private val certificate: X509Certificate,
    ) : X509ExtendedKeyManager() {
        // The TLS stack skips the alias for key types other than the key's own (RSA).
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        /**
         * Any other alias gets null for both the chain and the key.
         */
        override fun getCertificateChain(alias: String?) = arrayOf(certificate).takeIf { alias == ALIAS }
        override fun getPrivateKey(alias: String?) = key.takeIf { alias == ALIAS }
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    }

    companion object {
        private const val ALIAS = "stallumi.tablet-tls.v1"
        private const val SUBJECT = "CN=Stallumi sales tablet"
        /**
         * Exactly 64 lowercase hex characters, the length pinOf produces from a 32-byte digest.
         */
        private val PIN = Regex("[0-9a-f]{64}")

        /**
         * Built once per process on first use; a keystore failure is logged and replaced by a
         * per-process identity, whose pin then changes on every restart.
         */
        private val identity: Identity by lazy {
            runCatching { keystoreIdentity() }
                .onFailure { Timber.w(it, "AndroidKeyStore unavailable; using a per-process TLS identity") }
                .getOrElse { processIdentity() }
        }

        fun validPin(pin: String): Boolean = PIN.matches(pin)

        /** Trusts only a server whose leaf certificate hashes to [pin]; CA and host name play no part. */
        fun trustManager(pin: String): X509TrustManager = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val leaf = chain?.firstOrNull() ?: throw CertificateException("No server certificate")
                // Both pins are compared as bytes with a constant-time check, so an uppercase or
                // padded pin never matches.
                if (!MessageDigest.isEqual(pinOf(leaf).toByteArray(), pin.toByteArray())) {
                    throw CertificateException("Server certificate does not match the paired sales tablet")
                }
            }

            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // This trust manager only judges servers, so any request to judge a client is
                // refused.
                throw CertificateException("Client certificates are not accepted")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }

        /**
         * Each digest byte becomes two hex digits, so 32 bytes give 64 characters.
         */
        private fun pinOf(certificate: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

        private fun keystoreIdentity(): Identity {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The key pair is generated only when the alias is missing; later runs reuse it,
            // keeping the certificate and its pin stable.
            if (!store.containsAlias(ALIAS)) {
                // TLS signing through a keystore key may go through raw RSA, so both uses are allowed.
                val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setRandomizedEncryptionRequired(false)
                    .setCertificateSubject(X500Principal(SUBJECT))
                    .setCertificateSerialNumber(BigInteger(63, SecureRandom()))
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - DAY_MS))
                    .setCertificateNotAfter(Date(System.currentTimeMillis() + VALID_MS))
                    .build()
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply { initialize(spec) }.generateKeyPair()
            }
            // Reading the entry back yields the keystore's self-signed certificate built from the
            // spec's subject, serial and dates.
            val entry = store.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            return Identity(entry.privateKey, entry.certificate as X509Certificate)
        }

        /** A fresh RSA key and a v3 self-signed certificate, DER-encoded by hand (no extensions). */
        private fun processIdentity(): Identity {
            // Same algorithm and key size as the keystore path, but the key lives only in memory.
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val sha256WithRsa = der(0x30, der(0x06, hex("2a864886f70d01010b")), der(0x05))
            val name = der(0x30, der(0x31, der(0x30, der(0x06, hex("550403")), der(0x0c, SUBJECT.removePrefix("CN=").toByteArray()))))
            // UTCTime uses a two-digit year and a trailing Z, with the formatter pinned to UTC.
            val time = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val now = System.currentTimeMillis()
            // The to-be-signed body lists version, serial, signature algorithm, issuer, validity,
            // subject and public key in that order; issuer and subject are the same name, which
            // makes the certificate self-signed.
            val tbs = der(
                0x30,
                der(0xa0, der(0x02, byteArrayOf(2))),
                der(0x02, BigInteger(63, SecureRandom()).toByteArray()),
                sha256WithRsa,
                name,
                der(0x30, der(0x17, time.format(Date(now - DAY_MS)).toByteArray()), der(0x17, time.format(Date(now + VALID_MS)).toByteArray())),
                name,
                pair.public.encoded,
            )
            // The body is signed with SHA256withRSA under the new private key, and the signature
            // becomes the certificate's last field.
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(tbs); sign() }
            // The signature is prefixed with a zero byte, the unused-bit count a DER bit string
            // carries.
            val encoded = der(0x30, tbs, sha256WithRsa, der(0x03, byteArrayOf(0) + signature))
            // Parsing the hand-built bytes through CertificateFactory turns them into an
            // X509Certificate and throws if the encoding is malformed.
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
            return Identity(pair.private, certificate)
        }

        /**
         * Wraps the joined parts in a tag and DER length: bodies under 128 bytes use one length
         * byte, under 256 use 0x81 plus one byte, larger ones 0x82 plus two bytes, so a 300-byte
         * body gets 0x82 0x01 0x2c.
         */
        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            val length = when {
                body.size < 0x80 -> byteArrayOf(body.size.toByte())
                body.size < 0x100 -> byteArrayOf(0x81.toByte(), body.size.toByte())
                else -> byteArrayOf(0x82.toByte(), (body.size shr 8).toByte(), body.size.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + body
        }

        /**
         * Reads the text two characters at a time as hex bytes, so an even length is expected.
         */
        private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        private const val DAY_MS = 86_400_000L
        // Twenty years keeps the end date inside UTCTime's range (before 2050).
        private const val VALID_MS = 20L * 365 * DAY_MS
    }
}

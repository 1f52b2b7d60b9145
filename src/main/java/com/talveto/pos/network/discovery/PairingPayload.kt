package com.talveto.pos.network.discovery

import com.talveto.pos.BuildConfig
import com.talveto.pos.core.appJson
import com.talveto.pos.security.TabletTls
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Payload encoded in the pairing QR code, written as [QR_PREFIX] followed by
 * the JSON form of this class. `ip` and `port` locate the till; `ssid` and
 * `psk` are optional Wi-Fi details. [certificatePin] is the till's TLS
 * certificate pin and [transportToken] a further token; both may be empty.
 */
@Serializable
data class PairingPayload(
    val ip: String,
    val port: Int = BuildConfig.LOCAL_POS_PORT,
    val ssid: String? = null,
    val psk: String? = null,
    val businessName: String? = null,
    val token: String = "",
    val certificatePin: String = "",
    val transportToken: String = "",
) {
    fun encode(): String = QR_PREFIX + appJson.encodeToString(this)

    // The QR content is untrusted input: bound lengths and validate the
    // formats we can before anything downstream acts on it.
    companion object {
        private const val QR_PREFIX = "scooppos://"

        // Returns null if any check fails, never a partially checked payload.
        fun decode(raw: String): PairingPayload? {
            // The length is checked before parsing, so oversized input is rejected without being
            // decoded.
            if (raw.length > 8192) return null
            // removePrefix leaves the string unchanged when the prefix is absent, so bare JSON
            // without the scheme is accepted too.
            val body = raw.removePrefix(QR_PREFIX)
            // Malformed JSON or wrong field types yield null instead of throwing.
            val payload = runCatching { appJson.decodeFromString<PairingPayload>(body) }
                .getOrNull() ?: return null

            // Host: 1 to 253 letters, digits, dots or hyphens (no scheme,
            // path, userinfo, whitespace or control chars).
            if (!payload.ip.matches(Regex("[a-zA-Z0-9.-]{1,253}"))) return null

            // Port: a valid TCP port.
            if (payload.port !in 1..65535) return null

            // Bound the tokens and the Wi-Fi key.
            if (payload.token.length > 256) return null
            if (payload.transportToken.length > 256) return null
            // A missing psk counts as empty and passes.
            if ((payload.psk ?: "").length > 128) return null

            // The pin is optional, but if present it must be well-formed.
            if (payload.certificatePin.isNotEmpty() &&
                !TabletTls.validPin(payload.certificatePin)
            ) {
                return null
            }
            return payload
        }
    }
}

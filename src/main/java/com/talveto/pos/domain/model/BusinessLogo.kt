package com.talveto.pos.domain.model

/** The business logo is empty, or a small PNG as a base64 data URL (the app makes it at most 256 px). */
object BusinessLogo {
    private const val PREFIX = "data:image/png;base64,"
    private const val MAX_LENGTH = 200_000

    fun valid(value: String): Boolean {
        if (value.isEmpty()) return true
        if (!value.startsWith(PREFIX) || value.length > MAX_LENGTH) return false
        val bytes = runCatching { java.util.Base64.getDecoder().decode(value.substring(PREFIX.length)) }.getOrNull() ?: return false
        // Every PNG starts with the same eight signature bytes.
        return bytes.size > 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    }
}

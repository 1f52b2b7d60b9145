/*
 * Normalizes the account service address and checks that a sign-in belongs to the business already
 * tied to this installation. origin runs canonicalOrigin before its URL checks, so old addresses
 * become the current one before they are validated, and requireSameBusiness compares canonical
 * forms in the same way. Every failed rule throws IllegalArgumentException with a message meant
 * for the user.
 */
package com.talveto.pos.owner

import java.net.URL

object AccountPolicy {
    fun canonicalOrigin(value: String): String {
        val normalized = value.trim().trimEnd('/')
        return when (normalized.lowercase()) {
            // Older and bare-domain service addresses are mapped onto the current app origin.
            "https://legacy-host.example:8445",
            "https://app.vendor.example",
            "https://vendor.example" -> "https://app.vendor.example"
            else -> normalized
        }
    }

    fun origin(value: String, preview: Boolean): String {
        val normalized = canonicalOrigin(value)
        // This is empty only when the input was blank or held nothing but slashes.
        require(normalized.isNotEmpty()) { "The account service has not been set up yet. Add its address in Connection settings, or continue offline." }
        val url = URL(normalized)
        require(url.host.isNotBlank() && url.userInfo == null && url.query == null && url.ref == null && url.path.isEmpty()) {
            "Use a service address without a path or password."
        }
        // Plain HTTP is only accepted for loopback hosts in preview builds.
        require(
            url.protocol == "https" ||
                (preview && url.protocol == "http" && url.host in LocalOrigins),
        ) { "Account sign-in requires HTTPS." }
        return normalized
    }

    fun requireSameBusiness(savedOrigin: String, savedOwner: String, origin: String, owner: String) {
        // && binds tighter than ||, so an empty savedOwner (no business saved yet) accepts
        // anything. Otherwise both the owner and the canonical origin must match.
        require(
            savedOwner.isEmpty() ||
                canonicalOrigin(savedOrigin) == canonicalOrigin(origin) && savedOwner == owner,
        ) {
            "This installation belongs to a different business. Its sales and menu were kept; use a separate installation for another business."
        }
    }

    private val LocalOrigins = setOf("127.0.0.1", "localhost", "10.0.2.2")
}

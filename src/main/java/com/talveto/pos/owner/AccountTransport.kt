/*
 * Sends one JSON request to the account service and returns the reply, which must be a JSON
 * object. request joins origin and path, binds the connection to a validated internet network when
 * there is one, and posts only when a body is given (otherwise the default GET). It reads a
 * size-capped reply from the success or the error stream. Non-2xx replies throw with the service's
 * "error" text when it has one, and finally always disconnects.
 */
package com.talveto.pos.owner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.talveto.pos.core.appJson
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountTransport(
    private val context: Context,
    private val origin: String,
) {
    fun request(
        path: String,
        body: JsonObject? = null,
        token: String? = null,
    ): JsonObject {
        // No separator is added, so path must bring its own leading "/".
        val url = URL(origin + path)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Prefer a network that is known to reach the internet; otherwise use the default route.
        val network = connectivity.allNetworks.firstOrNull { candidate ->
            connectivity.getNetworkCapabilities(candidate)?.run {
                hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        }
        // Opening through the network binds the socket to it. With no match, the default route is
        // used.
        val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        try {
            connection.apply {
                // A 3xx reply is not followed and so ends up in the non-2xx error below.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 20_000
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            body?.let {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val bytes = it.toString().toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes and is checked before anything is sent.
                // Fixed-length mode then declares exactly that length.
                require(bytes.size <= 8_192) { "Account request is too large." }
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and in that case an empty body is parsed.
            val responseBytes = stream?.use { it.readBytesBounded() } ?: ByteArray(0)
            // Bad JSON or a non-object becomes null, so an error status can still be reported.
            val response = runCatching {
                appJson.parseToJsonElement(responseBytes.toString(Charsets.UTF_8)).jsonObject
            }.getOrNull()
            if (status !in 200..299) {
                // For example, a 503 with no JSON body throws IllegalStateException("Account
                // service returned 503. Try again when connected.").
                error(
                    response?.get("error")?.jsonPrimitive?.contentOrNull
                        ?: "Account service returned $status. Try again when connected.",
                )
            }
            // This is reached on a 2xx reply whose body is empty or is not a JSON object.
            return response ?: throw IllegalArgumentException("The account service returned an unexpected response.")
        } finally {
            connection.disconnect()
        }
    }

    private fun InputStream.readBytesBounded(): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // The check runs before each chunk is written, so a total of exactly 65,536 bytes is
            // accepted and one byte more throws.
            require(output.size() + read <= 64 * 1_024) { "Account response is too large." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}

package com.talveto.pos.security

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The owner PIN of this device (6 to 12 digits, kept as a salted PBKDF2 hash). An unlock opens an
 * owner session for five minutes; it ends sooner on [lock], which the app calls when it is left.
 * Without a PIN every owner action is allowed.
 */
@Singleton
class OwnerAccess @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("owner-access", Context.MODE_PRIVATE)
    private var approvedUntil = 0L
    private var failures = 0
    private var blockedUntil = 0L
    private val _state = MutableStateFlow(OwnerState())
    val state: StateFlow<OwnerState> = _state.asStateFlow()

    init { refresh() }

    private val configured get() = prefs.contains(KEY_HASH)
    private val approved get() = approvedUntil > SystemClock.elapsedRealtime()

    /** Ends an expired session in the published state. */
    @Synchronized
    fun refresh() {
        _state.value = _state.value.copy(configured = configured, approved = configured && approved)
    }

    /** Throws with a message for the user while a PIN is set and no owner session is open. */
    @Synchronized
    fun requireOwner() {
        refresh()
        check(!configured || approved) { "Owner approval is required. Unlock it in Owner access." }
    }

    /** Sets a new PIN; changing one needs an open owner session. The new session starts at once. */
    suspend fun setPin(pin: String) = withContext(Dispatchers.Default) {
        require(pin.length in 6..12 && pin.all(Char::isDigit)) { "The owner PIN must be 6 to 12 digits." }
        synchronized(this@OwnerAccess) {
            requireOwner()
            val salt = ByteArray(16).also(SecureRandom()::nextBytes)
            prefs.edit().putString(KEY_SALT, encode(salt)).putString(KEY_HASH, encode(hash(pin, salt))).commit()
            open()
        }
    }

    /** Opens an owner session, or throws "Wrong PIN"; five wrong PINs in a row block tries for 30 seconds. */
    suspend fun unlock(pin: String) = withContext(Dispatchers.Default) {
        synchronized(this@OwnerAccess) {
            val now = SystemClock.elapsedRealtime()
            if (now < blockedUntil) fail("Too many wrong PINs. Try again in ${(blockedUntil - now + 999) / 1000} seconds.")
            val salt = decode(prefs.getString(KEY_SALT, null) ?: fail("No owner PIN is set."))
            val expected = decode(prefs.getString(KEY_HASH, null) ?: fail("No owner PIN is set."))
            if (!MessageDigest.isEqual(expected, hash(pin, salt))) {
                failures++
                if (failures >= MAX_FAILURES) { failures = 0; blockedUntil = now + BLOCK_MS }
                fail("Wrong PIN.")
            }
            failures = 0
            open()
        }
    }

    @Synchronized
    fun lock() {
        approvedUntil = 0L
        refresh()
    }

    private fun open() {
        approvedUntil = SystemClock.elapsedRealtime() + SESSION_MS
        _state.value = OwnerState(configured = true, approved = true)
    }

    private fun fail(message: String): Nothing {
        _state.value = _state.value.copy(error = message)
        throw IllegalArgumentException(message)
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 60_000, 256)).encoded

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)

    private companion object {
        const val KEY_SALT = "pin_salt"
        const val KEY_HASH = "pin_hash"
        const val SESSION_MS = 5 * 60_000L
        const val MAX_FAILURES = 5
        const val BLOCK_MS = 30_000L
    }
}

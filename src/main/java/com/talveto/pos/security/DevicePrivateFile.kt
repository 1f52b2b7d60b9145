package com.talveto.pos.security

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A small text file in no-backup storage, sealed with AES-GCM under a device key named [keyAlias]
 * and bound to [associatedData], so a copied, edited or swapped file is refused on [read].
 */
class DevicePrivateFile(
    context: Context,
    fileName: String,
    private val keyAlias: String,
    private val associatedData: String,
) {
    private val dir = context.noBackupFilesDir
    private val file = AtomicFile(File(dir, fileName))

    /** The stored text, or null when nothing was written; throws when the file can't be trusted. */
    @Synchronized
    fun read(): String? {
        if (!file.baseFile.exists()) return null
        val sealed = file.readFully()
        require(sealed.size > IV_BYTES) { "Private storage is damaged." }
        val cipher = cipher(Cipher.DECRYPT_MODE, sealed.copyOfRange(0, IV_BYTES))
        return String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    }

    @Synchronized
    fun write(text: String) {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.toByteArray(Charsets.UTF_8))
        val out = file.startWrite()
        try {
            out.write(iv + body)
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
        updateAAD(associatedData.toByteArray(Charsets.UTF_8))
    }

    private fun key(): ByteArray = synchronized(DevicePrivateFile::class.java) {
        val keyFile = AtomicFile(File(dir, "$keyAlias.key"))
        if (keyFile.baseFile.exists()) return keyFile.readFully()
        val key = ByteArray(32).also(random::nextBytes)
        val out = keyFile.startWrite()
        out.write(key)
        keyFile.finishWrite(out)
        key
    }

    private companion object {
        const val IV_BYTES = 12
        val random = SecureRandom()
    }
}

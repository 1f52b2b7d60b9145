package com.talveto.pos.network.protocol

import com.talveto.pos.core.appJson

/**
 * JSON codec for [PosMessage], backed by the shared app Json instance.
 */
object PosCodec {
    fun encode(message: PosMessage): String = appJson.encodeToString(PosMessage.serializer(), message)

    /**
     * Throws on malformed text or an unknown shape; decodeOrNull turns any such failure into null.
     */
    fun decode(text: String): PosMessage = appJson.decodeFromString(PosMessage.serializer(), text)

    /** Returns the message, or null if the text can't be decoded. */
    fun decodeOrNull(text: String): PosMessage? = runCatching { decode(text) }.getOrNull()
}

package com.talveto.pos.core

import kotlinx.serialization.json.Json

/** The one JSON setup for storage, the tablet link and the owner service. */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/*
 * Keeps the device settings as JSON inside a DevicePrivateFile, decoding on read and encoding on
 * write with the shared appJson instance.
 */
package com.talveto.pos.security

import android.content.Context
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.PosSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The device settings in private, tamper-evident storage. */
class PrivateSettingsStore @Inject constructor(@ApplicationContext context: Context) {
    /**
     * Changing any of these three strings loses access to settings written under the old ones.
     */
    private val file = DevicePrivateFile(context, "device-settings.v1", "stallumi.device-settings.v1", "stallumi-device-settings-v1")

    /** Null while nothing has been stored yet. */
    fun read(): PosSettings? = file.read()?.let { appJson.decodeFromString(PosSettings.serializer(), it) }

    fun write(settings: PosSettings) = file.write(appJson.encodeToString(PosSettings.serializer(), settings))
}

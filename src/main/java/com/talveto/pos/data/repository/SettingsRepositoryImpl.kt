/*
 * Keeps the point-of-sale settings in a private store, holds the latest value in memory, and
 * mirrors only the business fields into the plain preference file as a recovery copy. The first
 * load reads the private store; if that returns null, it rebuilds the settings from the preference
 * file and writes them to the private store. Reads and updates run under one mutex on the IO
 * dispatcher, and the settings flow replays the in-memory value.
 */
package com.talveto.pos.data.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.talveto.pos.domain.model.BusinessLogo
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.PosSettings
import com.talveto.pos.domain.model.PrinterPaperWidth
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.security.PrivateSettingsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class SettingsRepositoryImpl @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val privateStore: PrivateSettingsStore,
) : SettingsRepository {
    /**
     * The mutex is not reentrant, so load and writeRecoveryCopy must never call current or update.
     */
    private val mutex = Mutex()
    /**
     * Null until the first load; after that it is the cache that load returns.
     */
    private val state = MutableStateFlow<PosSettings?>(null)
    /**
     * Every recovery write sets this flag. If the private store later reads as null, the flag
     * sends the rebuilt settings through businessOnly() before they are saved.
     */
    private val migrated = booleanPreferencesKey("device_settings_migrated_v1")

    /**
     * current() fills the state before collection starts, so filterNotNull never waits on the
     * initial null. Each collector then receives every later update.
     */
    override val settings: Flow<PosSettings> = flow {
        current()
        emitAll(state.filterNotNull())
    }

    /**
     * Callers must hold the mutex. Without it, two first loads could both run the migration.
     */
    private suspend fun load(): PosSettings {
        state.value?.let { return it }
        val prefs = dataStore.data.first()
        val secured = privateStore.read() ?: run {
            val legacy = toSettings(prefs)
            val migratedSettings = if (prefs[migrated] == true) legacy.businessOnly() else legacy
            privateStore.write(migratedSettings)
            migratedSettings
        }
        // The plain preference file only keeps a recovery copy of the business
        // data; everything else lives in the private store.
        writeRecoveryCopy(secured)
        state.value = secured
        return secured
    }

    override suspend fun current(): PosSettings = withContext(Dispatchers.IO) {
        mutex.withLock { load() }
    }

    /**
     * require throws before anything is written, so an invalid logo leaves both stores and the
     * state unchanged. The private store is written first, then the cache, then the recovery copy.
     */
    override suspend fun update(transform: (PosSettings) -> PosSettings) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val updated = transform(load())
            require(BusinessLogo.valid(updated.businessLogo)) { "Invalid business logo" }
            privateStore.write(updated)
            state.value = updated
            writeRecoveryCopy(updated)
        }
    }

    private suspend fun writeRecoveryCopy(settings: PosSettings) {
        dataStore.edit { prefs ->
            prefs.clear()
            prefs[Keys.BUSINESS_NAME] = settings.businessName
            prefs[Keys.BUSINESS_LOGO] = settings.businessLogo
            prefs[Keys.CURRENCY] = settings.currencySymbol
            prefs[Keys.COLLECTION_MSG] = settings.collectionMessage
            prefs[migrated] = true
        }
    }

    /**
     * Absent keys fall back to defaults. An unknown role string becomes UNSET because valueOf
     * throws, and runCatching turns that into null. Sound defaults to on when missing, while the
     * other flags default to off.
     */
    private fun toSettings(prefs: Preferences) = PosSettings(
        role = prefs[Keys.ROLE]?.let { runCatching { DeviceRole.valueOf(it) }.getOrNull() } ?: DeviceRole.UNSET,
        businessName = prefs[Keys.BUSINESS_NAME] ?: "Your business",
        businessLogo = prefs[Keys.BUSINESS_LOGO] ?: "",
        currencySymbol = prefs[Keys.CURRENCY] ?: "R",
        collectionMessage = prefs[Keys.COLLECTION_MSG] ?: "Listen for your number & collect at the counter",
        hostIp = prefs[Keys.HOST_IP].orEmpty(),
        hostPort = prefs[Keys.HOST_PORT] ?: 8875,
        pairingToken = prefs[Keys.TOKEN].orEmpty(),
        peerSsid = prefs[Keys.SSID].orEmpty(),
        peerPassword = prefs[Keys.PASSWORD].orEmpty(),
        localMode = prefs[Keys.LOCAL_MODE] == true,
        hotspotEnabled = prefs[Keys.HOTSPOT_ENABLED] == true,
        printerMacAddress = prefs[Keys.PRINTER_MAC].orEmpty(),
        printerName = prefs[Keys.PRINTER_NAME].orEmpty(),
        printerPaperWidth = PrinterPaperWidth.fromName(prefs[Keys.PRINTER_PAPER]),
        kioskEnabled = prefs[Keys.KIOSK] == true,
        soundEnabled = prefs[Keys.SOUND] ?: true,
        deviceId = prefs[Keys.DEVICE_ID].orEmpty(),
    )

    /**
     * These names are the stored keys, so renaming one makes existing saved values unreadable.
     */
    private object Keys {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val ROLE = stringPreferencesKey("role")
        val BUSINESS_NAME = stringPreferencesKey("business_name")
        val BUSINESS_LOGO = stringPreferencesKey("business_logo")
        val CURRENCY = stringPreferencesKey("currency_symbol")
        val COLLECTION_MSG = stringPreferencesKey("collection_message")
        val HOST_IP = stringPreferencesKey("host_ip")
        val HOST_PORT = intPreferencesKey("host_port")
        val TOKEN = stringPreferencesKey("pairing_token")
        val SSID = stringPreferencesKey("peer_ssid")
        val PASSWORD = stringPreferencesKey("peer_password")
        val LOCAL_MODE = booleanPreferencesKey("local_mode")
        val HOTSPOT_ENABLED = booleanPreferencesKey("hotspot_enabled")
        val PRINTER_MAC = stringPreferencesKey("printer_mac")
        val PRINTER_NAME = stringPreferencesKey("printer_name")
        val PRINTER_PAPER = stringPreferencesKey("printer_paper_width")
        val KIOSK = booleanPreferencesKey("kiosk_enabled")
        val SOUND = booleanPreferencesKey("sound_enabled")
    }
}

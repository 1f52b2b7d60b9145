/*
 * Settings store offering a PosSettings flow, a single read and updates made through a transform.
 */
package com.talveto.pos.domain.repository

import com.talveto.pos.domain.model.PosSettings
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    val settings: Flow<PosSettings>
    suspend fun update(transform: (PosSettings) -> PosSettings)
    suspend fun current(): PosSettings
}

package com.talveto.pos.owner

import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Order
import kotlinx.serialization.Serializable

/**
 * Sync settings and owner state for this device. [revision] and [profileRevision] are counters
 * tracking changes to the menu and the device profile.
 */
@Serializable
data class SyncConfig(
    val url: String = "",
    val token: String = "",
    val revision: Int = 0,
    /** The menu transfer the backend confirmed applying; null until then. */
    val acknowledged: MenuTransfer? = null,
    /** Whether the owner has turned sync on. */
    val enabled: Boolean = false,
    /** A QR order waiting to be uploaded, or null. */
    val pendingQr: Order? = null,
    /** Queued trading events not yet picked up by the backend. */
    val events: List<TradingEvent> = emptyList(),
    /** Counter bumped when the device profile changes. */
    val profileRevision: Int = 0,
    /** The business plan for this shop. */
    val plan: BusinessPlan = BusinessPlan(),
    /** The cloud-account id for this business. */
    val ownerId: String = "",
    /** The shop's login name. */
    val username: String = "",
    /** A display name for this business. */
    val business: String = "",
    /** True once the first-run welcome screen has been acknowledged. */
    val welcomeSeen: Boolean = false,
    /** True once the owner finishes first-run onboarding. */
    val onboardingComplete: Boolean = false,
)

package com.talveto.pos.owner

/**
 * Snapshot of the account link and sync status for the UI; busy is set only while syncWork runs.
 */
data class OwnerSyncState(
    val url: String = "",
    val enabled: Boolean = false,
    val busy: Boolean = false,
    val lastSuccess: Long? = null,
    val revision: Int = 0,
    val message: String? = null,
    val username: String = "",
    val business: String = "",
    val welcomeSeen: Boolean = false,
    val plan: BusinessPlan = BusinessPlan(),
    val onboardingComplete: Boolean = false,
    val ownerId: String = "",
)

package com.talveto.pos.owner

import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding an empty object gives a free plan that allows nothing.
 */
@Serializable
data class BusinessPlan(
    val ownerId: String = "",
    val tier: String = "free",
    val source: String = "free",
    val checkedAt: Long = 0,
    val validUntil: Long = 0,
    val offlineUntil: Long = 0,
    val revision: Int = 0,
    val features: List<String> = emptyList(),
) {
    // A pro feature is allowed from shortly before the last check until the earliest of the offline limit,
    // 30 days after the check and a week past the paid period.
    fun allows(feature: String, now: Long = System.currentTimeMillis()): Boolean {
        if (tier != "pro" || feature !in features) return false
        // The Long literals keep 30 days (2,592,000,000 ms) from overflowing Int.
        val grace = min(checkedAt + 30L * 24 * 60 * 60_000, validUntil + 7L * 24 * 60 * 60_000)
        return now >= checkedAt - 5 * 60_000 && now < min(offlineUntil, grace)
    }
}

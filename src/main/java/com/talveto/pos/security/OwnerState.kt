package com.talveto.pos.security

/** Whether an owner PIN is set, whether an owner session is open, and the last refusal. */
data class OwnerState(
    val configured: Boolean = false,
    val approved: Boolean = false,
    val error: String? = null,
)

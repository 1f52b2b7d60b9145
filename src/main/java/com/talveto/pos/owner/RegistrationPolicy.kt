/*
 * Holds four independent boolean flags; the class attaches no behaviour to them.
 */
package com.talveto.pos.owner

data class RegistrationPolicy(
    val mfaRequired: Boolean,
    val emailRequired: Boolean,
    val invitationRequired: Boolean,
    val enabled: Boolean,
)

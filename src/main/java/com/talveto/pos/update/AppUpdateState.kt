/*
 * Immutable holder of update status flags, download progress, an optional release and a
 * user-facing message.
 */
package com.talveto.pos.update

data class AppUpdateState(
    val beta: Boolean = false,
    val busy: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val release: UpdateRelease? = null,
    val ready: Boolean = false,
    val message: String = "Check when you have internet. Offline selling does not need updates."
)

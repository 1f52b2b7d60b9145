package com.talveto.pos.presentation

import android.app.Activity
import android.app.ActivityManager

/**
 * Kiosk mode is Android screen pinning of this activity. Without device-owner provisioning the
 * system asks the user to confirm, and the user can unpin it again.
 */
object KioskController {
    fun apply(activity: Activity, enabled: Boolean) {
        val pinned = activity.getSystemService(ActivityManager::class.java)
            ?.lockTaskModeState?.let { it != ActivityManager.LOCK_TASK_MODE_NONE } ?: false
        // stopLockTask throws when the task was pinned by something other than this activity.
        if (enabled && !pinned) activity.startLockTask()
        else if (!enabled && pinned) runCatching { activity.stopLockTask() }
    }
}

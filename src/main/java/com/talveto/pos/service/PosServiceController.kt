package com.talveto.pos.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Starts and stops [PosForegroundService], which keeps the tablet link running in the background. */
class PosServiceController @Inject constructor(@ApplicationContext private val context: Context) {
    fun start() {
        ContextCompat.startForegroundService(context, Intent(context, PosForegroundService::class.java))
    }

    fun stop() {
        context.stopService(Intent(context, PosForegroundService::class.java))
    }
}

package com.talveto.pos.core

import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject

/** Wall-clock time, replaceable in tests. */
interface Clock {
    /** Epoch milliseconds. */
    fun now(): Long

    /** The local calendar day of [now] (yyyy-MM-dd); ticket numbers restart when it changes. */
    fun dayKey(): String = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate().toString()
}

class SystemClock @Inject constructor() : Clock {
    override fun now(): Long = System.currentTimeMillis()
}

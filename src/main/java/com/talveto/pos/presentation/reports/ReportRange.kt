package com.talveto.pos.presentation.reports

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Day-boundary helpers returning epoch-millis ranges. */
object ReportRange {
    /**
     * A getter, so each call reads the device zone as it is now.
     */
    private val zone get() = ZoneId.systemDefault()

    /** [from 00:00 .. to 23:59:59.999] inclusive, in device local time. */
    fun bounds(from: LocalDate, to: LocalDate): Pair<Long, Long> {
        val start = from.atStartOfDay(zone).toInstant().toEpochMilli()
        // Taking 1 ms off the next day's start keeps the end inclusive and follows DST days of 23
        // or 25 hours.
        val end = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
        return start to end
    }

    fun today(): Pair<Long, Long> {
        val d = LocalDate.now(zone); return bounds(d, d)
    }

    fun yesterday(): Pair<Long, Long> {
        val d = LocalDate.now(zone).minusDays(1); return bounds(d, d)
    }

    fun last7Days(): Pair<Long, Long> {
        // Six days back plus today gives seven days.
        val to = LocalDate.now(zone); return bounds(to.minusDays(6), to)
    }

    fun thisMonth(): Pair<Long, Long> {
        val today = LocalDate.now(zone)
        return bounds(today.withDayOfMonth(1), today)
    }

    /** UTC-millis -> date, read in UTC. */
    fun localDateFromUtcMillis(utcMillis: Long): LocalDate =
        Instant.ofEpochMilli(utcMillis).atZone(ZoneId.of("UTC")).toLocalDate()

    /** Date -> millis at its start of day in UTC. */
    fun utcMillisFromLocalDate(date: LocalDate): Long =
        date.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
}

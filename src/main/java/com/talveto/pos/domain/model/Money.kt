package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/** An amount in minor units (cents) of the shop's currency; stored and sent as a bare number. */
@Serializable
@JvmInline
value class Money(val value: Long) : Comparable<Money> {
    operator fun plus(other: Money): Money = Money(Math.addExact(value, other.value))
    operator fun minus(other: Money): Money = Money(Math.subtractExact(value, other.value))
    operator fun times(quantity: Int): Money = Money(Math.multiplyExact(value, quantity.toLong()))
    override fun compareTo(other: Money): Int = value.compareTo(other.value)

    val isPositive: Boolean get() = value > 0

    fun coerceAtLeastZero(): Money = if (value < 0) ZERO else this

    /** "R12.50" for 1250 with "R"; with "" it reads back through [parse]. */
    fun format(currency: String): String {
        val sign = if (value < 0) "-" else ""
        return sign + currency + BigDecimal.valueOf(value).abs().movePointLeft(2).setScale(2).toPlainString()
    }

    companion object {
        val ZERO = Money(0L)

        fun ofCents(cents: Long): Money = Money(cents)

        fun ofMajor(major: Double): Money =
            Money(BigDecimal.valueOf(major).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact())

        /** "12", "12.5" or "12.50" (a comma works as the point); null when it isn't such an amount. */
        fun parse(text: String): Money? {
            val cleaned = text.trim().replace(',', '.')
            if (!Regex("-?\\d{1,13}(\\.\\d{0,2})?").matches(cleaned)) return null
            return Money(BigDecimal(cleaned.trimEnd('.')).movePointRight(2).longValueExact())
        }
    }
}

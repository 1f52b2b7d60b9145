/*
 * Models one device's cash shift: an opening float, a time-ordered list of cash entries, and close
 * fields that are set together when the cash is counted. The expected balance is recomputed on
 * each access by folding the entries onto the float, and difference compares counted cash against
 * it. Arithmetic uses exact operations, so an overflowing total throws ArithmeticException rather
 * than wrapping.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashShift(
    val id: String,
    val deviceId: String,
    val openedAt: Long,
    val openingFloat: Money,
    val openedBy: String,
    val entries: List<CashEntry> = emptyList(),
    val closedAt: Long? = null,
    val countedCash: Money? = null,
    val closedBy: String? = null,
    val closeNote: String? = null,
) {
    fun total(kind: CashEntryKind): Money =
        Money(entries.filter { it.kind == kind }.fold(0L) { acc, entry -> Math.addExact(acc, entry.amount.value) })

    /**
     * SALE and CASH_IN add and every other kind subtracts; for example, float 100, sale 50 and
     * refund 20 give 130.
     */
    val expected: Money get() = Money(entries.fold(openingFloat.value) { acc, entry ->
        when (entry.kind) {
            CashEntryKind.SALE, CashEntryKind.CASH_IN -> Math.addExact(acc, entry.amount.value)
            else -> Math.subtractExact(acc, entry.amount.value)
        }
    })

    /**
     * Null until cash is counted; counted 125 against expected 130 gives -5.
     */
    val difference: Money? get() = countedCash?.let { Money(Math.subtractExact(it.value, expected.value)) }

    fun validate() {
        require(id.isNotBlank() && deviceId.isNotBlank() && openedBy.isNotBlank() && openedBy.length <= 80)
        require(openingFloat.value >= 0)
        require(entries.map { it.id }.distinct().size == entries.size)
        var previous = openedAt
        entries.forEach { entry ->
            require(entry.id.isNotBlank() && entry.amount.value >= 0 && entry.reason.isNotBlank() && entry.reason.length <= 300)
            // Entry times must not decrease, starting from openedAt, and the last one then bounds
            // closedAt.
            require(entry.recordedAt >= previous)
            previous = entry.recordedAt
            // Sales and refunds must reference an order; other entries must not.
            require((entry.kind == CashEntryKind.SALE || entry.kind == CashEntryKind.REFUND) == (entry.orderId != null))
        }
        if (closedAt != null) {
            require(closedAt >= previous)
            require(countedCash != null && countedCash.value >= 0)
            require(closedBy != null && closedBy.isNotBlank() && closedBy.length <= 80)
            require((closeNote?.length ?: 0) <= 300)
            if (difference != Money.ZERO) require(!closeNote.isNullOrBlank()) { "Explain the cash difference." }
            // Evaluated so that an overflowing total fails validation.
            expected
        } else {
            // An open shift may carry no close fields.
            require(countedCash == null && closedBy == null && closeNote == null)
            expected
        }
    }
}

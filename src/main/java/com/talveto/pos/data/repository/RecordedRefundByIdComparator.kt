/*
 * Orders RecordedRefund values by ascending id, using compareValues so a lower id sorts first.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.domain.model.RecordedRefund
import kotlin.comparisons.compareValues

class RecordedRefundByIdComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int = compareValues(
        (a as RecordedRefund).id,
        (b as RecordedRefund).id,
    )
}

/*
 * Combines two copies of the same order into one, starting from the local copy. Sale details such
 * as items, discount and payment must match exactly. Only status, note, version, updatedAt and
 * refunds may differ, and each is combined by its own rule. Payments are validated on both inputs
 * and on the result. A conflict in sale details or in refunds that share an id throws
 * IllegalArgumentException.
 */
package com.talveto.pos.domain.model

object OrderMerge {
    fun merge(local: Order?, remote: Order): Order {
        remote.validatePayments()
        // With no local copy, the remote one is taken as is once its payments have passed
        // validation.
        if (local == null) return remote
        local.validatePayments()
        require(
            local.id == remote.id &&
                local.orderNumber == remote.orderNumber &&
                local.createdAt == remote.createdAt &&
                local.items == remote.items &&
                local.discount == remote.discount &&
                local.paymentMethod == remote.paymentMethod &&
                local.payment == remote.payment,
        ) {
            "Conflicting sale details for order ${remote.orderNumber}"
        }
        if (local == remote) return local

        // Refunds are combined by id: identical duplicates collapse to one and differing ones
        // throw. Sorting by id gives the same list whichever side is local.
        val refunds = (local.refunds + remote.refunds)
            .groupBy { it.id }
            .map { (_, duplicates) ->
                require(duplicates.distinct().size == 1) { "Conflicting refund details." }
                duplicates.first()
            }
            .sortedBy { it.id }

        // Example: local COLLECTED and remote CANCELLED sets this flag, so the status becomes
        // COLLECTED and the review marker is added to the note.
        val terminalConflict = local.status.isTerminal &&
            remote.status.isTerminal &&
            local.status != remote.status
        // Collected outranks cancelled; otherwise the further-advanced status wins.
        val status = when {
            local.status == OrderStatus.COLLECTED || remote.status == OrderStatus.COLLECTED -> {
                OrderStatus.COLLECTED
            }
            local.status == OrderStatus.CANCELLED || remote.status == OrderStatus.CANCELLED -> {
                OrderStatus.CANCELLED
            }
            else -> if (local.status.ordinal >= remote.status.ordinal) local.status else remote.status
        }
        val conflictNote = "[Review: one tablet cancelled this order while the other marked it collected.]"
        val note = if (terminalConflict || local.note?.contains(conflictNote) == true ||
            remote.note?.contains(conflictNote) == true
        ) {
            // The marker is removed from the local note and added back once at the end, so
            // repeated merges never duplicate it. If the remaining note is blank, only the marker
            // is kept.
            listOf(local.note?.replace(conflictNote, "")?.trim().orEmpty(), conflictNote)
                .filter(String::isNotBlank)
                .joinToString("\n")
        } else {
            local.note
        }
        val version = maxOf(local.version, remote.version)

        return local.copy(
            updatedAt = maxOf(local.updatedAt, remote.updatedAt),
            status = status,
            note = note,
            version = version,
            refunds = refunds,
        ).also(Order::validatePayments)
    }
}

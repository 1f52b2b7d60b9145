/*
 * Sales summary for one product: quantity sold and revenue.
 */
package com.talveto.pos.domain.model

data class ItemSales(val productId: String, val name: String, val quantity: Int, val revenue: Money)

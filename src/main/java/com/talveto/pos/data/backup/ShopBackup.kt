package com.talveto.pos.data.backup

import com.talveto.pos.domain.model.CashShift
import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PosSettings
import kotlinx.serialization.Serializable

/**
 * Zrzut danych sklepu: menu, ustawienia, zamówienia i zmiany kasowe.
 */
@Serializable
data class ShopBackup(
    /** Wersja formatu pliku (domyslnie 1). */
    val format: Int = 1,
    val createdAt: Long,
    /** Menu w ksztalcie [MenuTransfer]. */
    val menu: MenuTransfer,
    val settings: PosSettings,
    /** Historia zamowien. */
    val orders: List<Order>,
    /** Zmiany kasowe. Domyslnie puste = wsteczna zgodnosc. */
    val cashShifts: List<CashShift> = emptyList(),
)

/*
 * Loads a bundled JSON catalogue of starter packs on first use and turns a chosen pack into a
 * one-category menu. `groups` decodes the resource once, `packs` flattens every group on each
 * read, and `menu` builds zero-priced products from a pack's names.
 */
package com.talveto.pos.domain.model

import com.talveto.pos.core.appJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** Starter menu packs read from the bundled catalogue, grouped by business type. */
object StarterMenus {
    @Serializable
    data class Pack(
        val id: String,
        val title: String,
        val names: List<String>,
        val choice: String,
        val options: List<String>,
        val minimum: Int,
        val maximum: Int,
        val emoji: String = "",
    )

    @Serializable
    data class BusinessGroup(
        val id: String,
        val title: String,
        val description: String,
        val packs: List<Pack>,
    )

    val groups: List<BusinessGroup> by lazy {
        val text = StarterMenus::class.java.getResourceAsStream("/stall-types.json")
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: throw IllegalArgumentException("Starter catalogue is missing")
        appJson.decodeFromString(ListSerializer(BusinessGroup.serializer()), text)
    }

    val packs: List<Pack> get() = groups.flatMap { it.packs }

    fun menu(packId: String): MenuData {
        // Throws NoSuchElementException when no pack matches; with duplicate ids the earliest in
        // group order wins.
        val pack = packs.first { it.id == packId }
        val category = Category("starter_${pack.id}", pack.title, pack.emoji)
        return MenuData(
            listOf(category),
            pack.names.mapIndexed { index, name ->
                val productId = "starter_${pack.id}_$index"
                Product(
                    id = productId,
                    name = name,
                    categoryId = category.id,
                    price = Money.ZERO,
                    emoji = pack.emoji,
                    modifierGroups = if (pack.options.isEmpty()) emptyList() else listOf(
                        ModifierGroup(
                            "${productId}_options",
                            pack.choice,
                            pack.minimum,
                            pack.maximum,
                            pack.options.mapIndexed { optionIndex, option -> ModifierOption("${productId}_option_$optionIndex", option) },
                        ),
                    ),
                )
            },
        )
    }
}

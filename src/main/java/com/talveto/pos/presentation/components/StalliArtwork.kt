/*
 * Stores fixed vector artwork as lists of ArtLayer in two maps keyed by name: one of named poses
 * and one of food-named icons. Every path is an absolute SVG-style command string built from M, L,
 * H, V, Q, T, C, A and Z. A single layer may hold several subpaths, each starting with its own M,
 * as in "M63 73 V81 M98 73 V81". Fills come from only three colour literals, and layers with a
 * null fill have no colour of their own. Both maps contain a "menu" key, but they are separate
 * maps, so the two entries never collide.
 */
package com.talveto.pos.presentation.components

/**
 * Six entries, each a list whose third to eighth layers are identical literals across all poses,
 * while the first two and the trailing layers vary per pose. Changing one of those shared shapes
 * therefore means editing it in all six lists. Lists run from 10 layers ("welcome") to 13
 * ("connect"). Coordinates lie roughly within x 3 to 157 and y -4 to 135; the -4 comes from a
 * control point in "connect". Looking up an unlisted key with Map.get yields null rather than a
 * default pose.
 */
internal val stalliArtwork: Map<String, List<ArtLayer>> = mapOf(
    "welcome" to listOf(
        ArtLayer("M35 67 L19 83 L12 73", null),
        ArtLayer("M125 67 L142 52 L139 40", null),
        ArtLayer("M49 116 L45 135 L59 135 M110 116 L116 135 L130 135", null),
        ArtLayer("M51 43 H109 Q125 43 125 59 V104 Q125 120 109 120 H51 Q35 120 35 104 V59 Q35 43 51 43 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M25 42 L40 16 H120 L135 42 V49 Q124 62 113 49 Q102 62 91 49 Q80 62 69 49 Q58 62 47 49 Q36 62 25 49 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M59 17 L53 42 M101 17 L107 42", null),
        ArtLayer("M37 107 H123", null),
        ArtLayer("M106 92 H117 V100 H106 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M63 73 V81 M98 73 V81", null),
        ArtLayer("M70 88 Q80 100 91 88", null),
    ),
    "thinking" to listOf(
        ArtLayer("M35 72 L18 87 L32 96", null),
        ArtLayer("M125 72 L140 89 L112 87", null),
        ArtLayer("M49 116 L45 135 L59 135 M110 116 L116 135 L130 135", null),
        ArtLayer("M51 43 H109 Q125 43 125 59 V104 Q125 120 109 120 H51 Q35 120 35 104 V59 Q35 43 51 43 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M25 42 L40 16 H120 L135 42 V49 Q124 62 113 49 Q102 62 91 49 Q80 62 69 49 Q58 62 47 49 Q36 62 25 49 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M59 17 L53 42 M101 17 L107 42", null),
        ArtLayer("M37 107 H123", null),
        ArtLayer("M106 92 H117 V100 H106 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M61 74 L67 71 M96 71 L102 74", null),
        ArtLayer("M75 92 Q84 87 91 92", null),
        ArtLayer("M139 13 Q154 10 153 22 Q151 27 146 28 V32 M146 39 V40", null),
    ),
    "menu" to listOf(
        ArtLayer("M35 67 L17 57 L13 43", null),
        ArtLayer("M125 76 L146 83", null),
        ArtLayer("M49 116 L45 135 L59 135 M110 116 L116 135 L130 135", null),
        ArtLayer("M51 43 H109 Q125 43 125 59 V104 Q125 120 109 120 H51 Q35 120 35 104 V59 Q35 43 51 43 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M25 42 L40 16 H120 L135 42 V49 Q124 62 113 49 Q102 62 91 49 Q80 62 69 49 Q58 62 47 49 Q36 62 25 49 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M59 17 L53 42 M101 17 L107 42", null),
        ArtLayer("M37 107 H123", null),
        ArtLayer("M106 92 H117 V100 H106 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M63 73 V81 M98 73 V81", null),
        ArtLayer("M70 88 Q80 100 91 88", null),
        ArtLayer("M127 77 H155 V116 H127 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M133 88 H149 M133 96 H146 M133 104 H142", null),
    ),
    "connect" to listOf(
        ArtLayer("M35 69 L12 83", null),
        ArtLayer("M125 69 L145 83", null),
        ArtLayer("M49 116 L45 135 L59 135 M110 116 L116 135 L130 135", null),
        ArtLayer("M51 43 H109 Q125 43 125 59 V104 Q125 120 109 120 H51 Q35 120 35 104 V59 Q35 43 51 43 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M25 42 L40 16 H120 L135 42 V49 Q124 62 113 49 Q102 62 91 49 Q80 62 69 49 Q58 62 47 49 Q36 62 25 49 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M59 17 L53 42 M101 17 L107 42", null),
        ArtLayer("M37 107 H123", null),
        ArtLayer("M106 92 H117 V100 H106 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M63 73 V81 M98 73 V81", null),
        ArtLayer("M70 88 Q80 100 91 88", null),
        ArtLayer("M3 77 H24 V113 H3 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M136 77 H157 V113 H136 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M65 6 Q80 -4 95 6 M72 12 Q80 7 88 12", null),
    ),
    "celebrate" to listOf(
        ArtLayer("M35 67 L17 45 L14 29", null),
        ArtLayer("M125 67 L146 45 L149 29", null),
        ArtLayer("M49 116 L45 135 L59 135 M110 116 L116 135 L130 135", null),
        ArtLayer("M51 43 H109 Q125 43 125 59 V104 Q125 120 109 120 H51 Q35 120 35 104 V59 Q35 43 51 43 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M25 42 L40 16 H120 L135 42 V49 Q124 62 113 49 Q102 62 91 49 Q80 62 69 49 Q58 62 47 49 Q36 62 25 49 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M59 17 L53 42 M101 17 L107 42", null),
        ArtLayer("M37 107 H123", null),
        ArtLayer("M106 92 H117 V100 H106 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M59 78 L64 74 L69 78 M94 78 L99 74 L104 78", null),
        ArtLayer("M70 88 Q80 106 91 88", null),
        ArtLayer("M9 10 V17 M3 13 H15 M145 8 L151 14 M151 8 L145 14", null),
    ),
    "care" to listOf(
        ArtLayer("M35 67 L18 80 L31 93", null),
        ArtLayer("M125 67 L142 80 L128 93", null),
        ArtLayer("M49 116 L45 135 L59 135 M110 116 L116 135 L130 135", null),
        ArtLayer("M51 43 H109 Q125 43 125 59 V104 Q125 120 109 120 H51 Q35 120 35 104 V59 Q35 43 51 43 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M25 42 L40 16 H120 L135 42 V49 Q124 62 113 49 Q102 62 91 49 Q80 62 69 49 Q58 62 47 49 Q36 62 25 49 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M59 17 L53 42 M101 17 L107 42", null),
        ArtLayer("M37 107 H123", null),
        ArtLayer("M106 92 H117 V100 H106 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M61 75 Q65 71 69 75 M94 75 Q98 71 102 75", null),
        ArtLayer("M73 91 Q81 96 89 91", null),
        ArtLayer("M68 117 C62 105 78 99 81 109 C88 98 101 107 94 117 L81 128 Z", fill = 0xFFED866B.toInt()),
    ),
)

/**
 * Eight icons on a smaller canvas, with coordinates between about 4 and 60 on both axes. Each
 * colour literal such as 0xFFED866B exceeds Int.MAX_VALUE, so Kotlin types it as Long. toInt()
 * then keeps the low 32 bits, turning the leading FF into the sign bit and leaving a negative Int
 * with the same ARGB bits. The "doughnuts" layer has two subpaths: an outer circle drawn with arc
 * sweep flag 1 and an inner one with sweep flag 0. That opposite winding leaves the centre
 * unfilled under both the nonzero and the even-odd fill rules. "burgers" uses T to continue smooth
 * quadratic waves from a single Q.
 */
internal val foodArtwork: Map<String, List<ArtLayer>> = mapOf(
    "burgers" to listOf(
        ArtLayer("M10 27 C11 7 53 7 54 27 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M9 34 Q15 27 21 34 T33 34 T45 34 T55 34", null),
        ArtLayer("M10 41 H54 V46 Q54 53 46 53 H18 Q10 53 10 46 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M23 19 L25 17 M34 16 L36 18 M44 21 L46 19", null),
    ),
    "juice" to listOf(
        ArtLayer("M18 22 H48 L44 54 H22 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M34 22 L39 8 H49", null),
        ArtLayer("M23 32 Q30 27 36 32 T47 32", null),
        ArtLayer("M9 16 A9 9 0 1 1 26 16 Z", fill = 0xFFED866B.toInt()),
    ),
    "chocolate" to listOf(
        ArtLayer("M17 9 H47 V41 H17 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M17 24 H47 M32 9 V41", null),
        ArtLayer("M12 35 L30 42 L51 33 L47 56 H17 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M24 17 H26 M38 17 H40", null),
    ),
    "milkshakes" to listOf(
        ArtLayer("M18 27 H46 L42 55 H22 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M16 27 C8 19 22 15 22 14 C18 5 38 4 39 15 C51 14 56 25 46 27 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M39 11 L46 4", null),
        ArtLayer("M29 37 V47 M36 37 V47", null),
    ),
    "noodles" to listOf(
        ArtLayer("M9 31 H55 Q51 53 32 53 Q13 53 9 31 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M9 31 Q32 22 55 31 M19 39 Q25 46 31 46", null),
        ArtLayer("M26 29 C13 19 33 16 23 7 M36 29 C24 19 44 17 34 9", null),
        ArtLayer("M41 25 L53 6 M47 27 L60 10", null),
    ),
    "icecream" to listOf(
        ArtLayer("M19 32 L32 58 L45 32 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M23 39 L37 48 M39 39 L28 48", null),
        ArtLayer("M17 32 C9 24 20 18 23 19 C16 13 31 14 31 5 C44 11 41 19 39 19 C52 18 57 32 46 34 Z", fill = 0xFFDDEF7B.toInt()),
    ),
    "doughnuts" to listOf(
        ArtLayer("M56 33 A24 24 0 1 1 8 33 A24 24 0 1 1 56 33 Z M40 33 A8 8 0 1 0 24 33 A8 8 0 1 0 40 33 Z", fill = 0xFFED866B.toInt()),
        ArtLayer("M10 25 Q17 32 19 23 Q23 16 28 21 Q33 26 37 19 Q43 15 47 23 Q49 28 54 25", null),
        ArtLayer("M18 36 L20 40 M29 47 L34 48 M45 36 L47 40 M28 14 L32 14", null),
    ),
    "menu" to listOf(
        ArtLayer("M14 12 H50 V54 H14 Z", fill = 0xFFF5F3EB.toInt()),
        ArtLayer("M14 12 H50 V23 H14 Z", fill = 0xFFDDEF7B.toInt()),
        ArtLayer("M23 33 H41 M23 41 H35", null),
    ),
)

package com.talveto.pos.domain.model

/**
 * The supported paper widths.
 *
 * [paperMm] is the nominal paper width. [widthMm] is the slightly narrower
 * printable area, and [charsPerLine] is the number of text columns per line.
 */
enum class PrinterPaperWidth(
    val paperMm: Int,
    val widthMm: Float,
    val charsPerLine: Int,
    /** Printer resolution in dots per inch. */
    val dpi: Int = 203
) {
    /**
     * At 203 dpi, 48mm prints about 384 dots; 72mm about 576.
     */
    MM_58(paperMm = 58, widthMm = 48f, charsPerLine = 32),
    MM_80(paperMm = 80, widthMm = 72f, charsPerLine = 48);

    val label: String get() = "${paperMm}mm"

    companion object {
        val DEFAULT = MM_58
        /**
         * Null, unknown or renamed names fall back to MM_58 instead of failing.
         */
        fun fromName(name: String?): PrinterPaperWidth =
            entries.find { it.name == name } ?: DEFAULT
    }
}

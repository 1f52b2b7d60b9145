// Stand-in for the DantSu ESC/POS library (JitPack only, not served here): own code written from the app's calls.
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.ByteArrayOutputStream

/**
 * Turns formatted text into ESC/POS bytes and sends them through [connection].
 *
 * Markup, one printed line per text line:
 * - `[L]`, `[C]`, `[R]` start a left, centred or right column; `[L]name[R]price` puts both on one line,
 *   wrapping the left text when they don't fit. Text before any tag is left-aligned.
 * - `<b>…</b>` bold, `<u>…</u>` underline, `<font size='big|wide|tall|normal'>…</font>` character size.
 * - `<qrcode size='n'>data</qrcode>` on a line of its own prints a QR code (n = module dots, 1-16), aligned by its column tag.
 * Text is sent in code page WPC1252 (Latin-1 range); other characters print as '?'.
 */
class EscPosPrinter(
    private val connection: DeviceConnection,
    printerDpi: Int,
    printerWidthMM: Float,
    private val printerNbrCharactersPerLine: Int,
) {
    /** Printable width in dots; it caps the QR module size so a receipt link still fits the paper. */
    private val printerWidthPx = (printerWidthMM / 25.4f * printerDpi).toInt()

    fun printFormattedText(text: String) = print(text, cut = false)

    fun printFormattedTextAndCut(text: String) = print(text, cut = true)

    private fun print(text: String, cut: Boolean) {
        connection.connect()
        connection.write(byteArrayOf(ESC, '@'.b, ESC, 't'.b, 16))
        text.split('\n').forEach { connection.write(line(it.trimEnd('\r'))) }
        // Feeds the last line past the tear bar or cutter.
        connection.write(byteArrayOf(ESC, 'd'.b, 4))
        if (cut) connection.write(byteArrayOf(GS, 'V'.b, 1))
        connection.send()
    }

    private class Cell(val ch: Char, val style: Int) {
        val width get() = if (style and WIDE != 0) 2 else 1
    }

    private fun line(raw: String): ByteArray {
        QR.find(raw)?.let { return qrCode(alignOf(raw.substring(0, it.range.first)), it.groupValues[1], it.groupValues[2]) }
        val columns = mutableMapOf('L' to mutableListOf<Cell>(), 'C' to mutableListOf(), 'R' to mutableListOf())
        var align = 'L'
        var style = 0
        var at = 0
        for (m in TOKEN.findAll(raw)) {
            raw.substring(at, m.range.first).forEach { columns.getValue(align) += Cell(it, style) }
            at = m.range.last + 1
            val tag = m.value
            style = when {
                tag.startsWith("[") -> { align = tag[1]; style }
                tag == "<b>" -> style or BOLD
                tag == "</b>" -> style and BOLD.inv()
                tag == "<u>" -> style or UNDERLINE
                tag == "</u>" -> style and UNDERLINE.inv()
                tag == "</font>" -> style and (WIDE or TALL).inv()
                else -> (style and (WIDE or TALL).inv()) or when (m.groupValues[1]) {
                    "big" -> WIDE or TALL
                    "wide" -> WIDE
                    "tall" -> TALL
                    else -> 0
                }
            }
        }
        raw.substring(at).forEach { columns.getValue(align) += Cell(it, style) }
        val width = printerNbrCharactersPerLine
        val (left, center, right) = listOf('L', 'C', 'R').map(columns::getValue)
        val rows = if (center.isNotEmpty()) {
            // A centred column shares its line with nothing: any left or right text goes on rows of its own.
            wrap(left, width) + wrap(center, width).map { spaces((width - it.w) / 2) + it } +
                wrap(right, width).map { spaces(width - it.w) + it }
        } else sideBySide(left, right, width)
        val out = ByteArrayOutputStream()
        rows.ifEmpty { listOf(emptyList()) }.forEach { row ->
            var current = 0
            row.forEach { cell ->
                if (cell.style != current) { out.write(styleBytes(cell.style)); current = cell.style }
                out.write(cell.ch.toString().toByteArray(Charsets.ISO_8859_1))
            }
            if (current != 0) out.write(styleBytes(0))
            out.write(LF.toInt())
        }
        return out.toByteArray()
    }

    private fun sideBySide(left: List<Cell>, right: List<Cell>, width: Int): List<List<Cell>> {
        if (right.isEmpty()) return wrap(left, width)
        if (left.isEmpty()) return wrap(right, width).map { spaces(width - it.w) + it }
        if (left.w + 1 + right.w <= width) return listOf(left + spaces(width - left.w - right.w) + right)
        val avail = width - right.w - 1
        if (avail < width / 2) return wrap(left, width) + wrap(right, width).map { spaces(width - it.w) + it }
        val wrapped = wrap(left, avail)
        return listOf(wrapped[0] + spaces(width - wrapped[0].w - right.w) + right) + wrapped.drop(1)
    }

    /** Breaks cells into rows of at most [width] columns, at the last space when a word would be cut. */
    private fun wrap(cells: List<Cell>, width: Int): List<List<Cell>> {
        val rows = mutableListOf<List<Cell>>()
        var rest = cells
        while (rest.isNotEmpty()) {
            var used = 0
            var end = 0
            while (end < rest.size && used + rest[end].width <= width) used += rest[end++].width
            if (end == 0) end = 1
            if (end < rest.size && rest[end].ch != ' ') {
                val space = rest.subList(0, end).indexOfLast { it.ch == ' ' }
                if (space > 0) end = space
            }
            rows += rest.subList(0, end).dropLastWhile { it.ch == ' ' }
            rest = rest.drop(end).dropWhile { it.ch == ' ' }
        }
        return rows
    }

    private val List<Cell>.w get() = sumOf { it.width }

    private fun spaces(n: Int) = List(n.coerceAtLeast(0)) { Cell(' ', 0) }

    private fun styleBytes(style: Int) = byteArrayOf(
        ESC, 'E'.b, if (style and BOLD != 0) 1 else 0,
        ESC, '-'.b, if (style and UNDERLINE != 0) 1 else 0,
        GS, '!'.b, ((if (style and WIDE != 0) 0x10 else 0) or (if (style and TALL != 0) 0x01 else 0)).toByte(),
    )

    private fun alignOf(prefix: String) = when (COLUMN.findAll(prefix).lastOrNull()?.value?.get(1)) {
        'C' -> 1
        'R' -> 2
        else -> 0
    }

    /** QR model 2, error correction M, printed through the GS ( k function set. */
    private fun qrCode(align: Int, size: String, data: String): ByteArray {
        val module = (size.toIntOrNull() ?: 6).coerceIn(1, (printerWidthPx / 50).coerceIn(1, 16))
        val bytes = data.toByteArray(Charsets.UTF_8)
        val len = bytes.size + 3
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, 'a'.b, align.toByte()))
        out.write(byteArrayOf(GS, '('.b, 'k'.b, 4, 0, 49, 65, 50, 0))
        out.write(byteArrayOf(GS, '('.b, 'k'.b, 3, 0, 49, 67, module.toByte()))
        out.write(byteArrayOf(GS, '('.b, 'k'.b, 3, 0, 49, 69, 49))
        out.write(byteArrayOf(GS, '('.b, 'k'.b, (len % 256).toByte(), (len / 256).toByte(), 49, 80, 48))
        out.write(bytes)
        out.write(byteArrayOf(GS, '('.b, 'k'.b, 3, 0, 49, 81, 48, LF, ESC, 'a'.b, 0))
        return out.toByteArray()
    }

    private companion object {
        const val ESC: Byte = 0x1B
        const val GS: Byte = 0x1D
        const val LF: Byte = 0x0A
        const val BOLD = 1
        const val UNDERLINE = 2
        const val WIDE = 4
        const val TALL = 8
        val Char.b get() = code.toByte()
        val COLUMN = Regex("\\[[LCR]]")
        val TOKEN = Regex("\\[[LCR]]|</?b>|</?u>|</font>|<font size=['\"](\\w+)['\"]>")
        val QR = Regex("<qrcode(?: size=['\"](\\d+)['\"])?>(.*?)</qrcode>")
    }
}

@file:JvmName("SearchMemoryKt")

package ee.renteren.nativeapp

/**
 * Splits category chips into two rows of roughly equal width and returns the
 * chip indices of each row. Fewer than four chips stay on one row; the split
 * also falls back to a single row when a row is empty or leaves more than 24
 * units of slack per chip compared with the wider row.
 */
internal fun balancedCategoryRows(widths: List<Int>, gap: Int = 8): List<List<Int>> {
    if (widths.size < 4) return listOf(widths.indices.toList())
    // Each chip counts with one gap. Example: four 40-wide chips with gap 8 give 192 and a limit
    // of 96, split as [0,1] and [2,3] at 88 each.
    val sum = widths.sum() + widths.size * gap
    val limit = sum / 2
    // Subset sum up to half the total width; the first index choice found for
    // each reachable width is kept.
    var states = mutableMapOf(0 to emptyList<Int>())
    widths.forEachIndexed { index, width ->
        states.toList().forEach { (total, picks) ->
            val next = total + width + gap
            if (next <= limit && next !in states) states[next] = picks + index
        }
    }
    val bestWidth = states.keys.maxOrNull() ?: 0
    val firstRow = states.getValue(bestWidth).toSet()
    // The row holding the first chip comes first.
    val firstIn = firstRow.contains(0)
    val pyramid = widths.indices.filter { (it in firstRow) == firstIn }
    val rest = widths.indices.filter { (it in firstRow) != firstIn }
    val rows = listOf(pyramid, rest)
    val rowWidth = { row: List<Int> -> row.sumOf(widths::get) + gap * (row.size - 1).coerceAtLeast(0) }
    val maxRowWidth = rows.maxOf(rowWidth)
    val overflow = rows.any { row ->
        row.isEmpty() || (maxRowWidth - rowWidth(row)).toFloat() / row.size > 24f
    }
    return if (overflow) listOf(widths.indices.toList()) else rows
}

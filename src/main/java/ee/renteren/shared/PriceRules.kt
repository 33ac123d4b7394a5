/*
 * Checks an optional price range: each non-empty bound must be a number with up to two decimals,
 * and bounds are compared in hundredths.
 */
package ee.renteren.shared

object PriceRules {
    fun validRange(from: String, to: String): Boolean {
        val ok = Regex("^[0-9]{1,10}(?:[.,][0-9]{1,2})?$")
        if (listOf(from, to).any { it.isNotEmpty() && !ok.matches(it) }) return false
        // An empty bound leaves that side open, so it passes.
        if (from.isEmpty() || to.isEmpty()) return true
        return minor(from) <= minor(to)
    }

    /** Price in hundredths, accepting either ',' or '.' as the decimal separator. */
    private fun minor(v: String): Long {
        val p = v.replace(',', '.').split('.')
        val whole = p[0].toLong() * 100
        // "3,5" gives 300 + 50 = 350.
        val frac = (p.getOrElse(1) { "" }).padEnd(2, '0').toLong()
        return whole + frac
    }
}

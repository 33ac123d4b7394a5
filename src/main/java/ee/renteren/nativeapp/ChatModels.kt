/*
 * Formats a cent amount as euros in the given language's locale, so 1234 becomes 12.34 euros.
 */
package ee.renteren.nativeapp

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

fun chatMoney(cents: Long, language: String): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag(language)).apply { currency = Currency.getInstance("EUR") }
        .format(BigDecimal.valueOf(cents).movePointLeft(2))

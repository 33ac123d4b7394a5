/*
 * Supplies help and support screen strings in six languages. Each key maps to a list ordered by
 * language code et, ru, en, fi, lv, lt, and text picks the entry at the code's position. Keys
 * absent from this map are passed unchanged to CatalogFeatureCopy.text with the same language.
 */
package ee.renteren.nativeapp

object HelpCopy {
    /**
     * Every list must keep exactly six entries in this order, because text indexes directly and a
     * shorter list would throw IndexOutOfBoundsException.
     */
    private val text = mapOf(
        "help_title" to listOf("", "", "", "", "", ""),
        "help" to listOf("Abi ja klienditugi", "Помощь и поддержка", "Help and support", "Ohjeet ja asiakastuki", "Palīdzība un atbalsts", "Pagalba ir palaikymas"),
        "support" to listOf("Zeppiku klienditugi", "Поддержка Renteren", "Renteren support", "Zeppikin asiakastuki", "Renteren atbalsts", "Renteren pagalba"),
        "official" to listOf("Ametlik klienditugi", "", "Official support", "Virallinen asiakastuki", "Oficiālais atbalsts", "Oficiali pagalba"),
        "hint" to listOf("Vastused ja vestlus Zeppikuga", "Ответы и переписка с Renteren", "Answers and chat with Renteren", "Vastaukset ja keskustelu Zeppikin kanssa", "Atbildes un sarakste ar Renteren", "Atsakymai ir pokalbis su Renteren"),
        "write" to listOf("Kirjuta klienditoele", "Написать в поддержку", "Message support", "Kirjoita asiakastukeen", "Rakstīt atbalstam", ""),
        "login_write" to listOf("", "", "", "", "", ""),
        "unavailable" to listOf("Vestlus pole praegu saadaval", "Чат поддержки сейчас недоступен", "Support chat is currently unavailable", "Asiakastuen chat ei ole nyt käytettävissä", "Atbalsta čats pašlaik nav pieejams", "Pagalbos pokalbis šiuo metu nepasiekiamas"),
        "load_error" to listOf("Abi ei saanud laadida", "Не удалось загрузить помощь", "Could not load help", "", "Neizdevās ielādēt palīdzību", "Nepavyko įkelti pagalbos"),
        "empty_chat" to listOf("", "Опишите свой вопрос", "Tell us how we can help", "Kerro, miten voimme auttaa", "Aprakstiet savu jautājumu", "Aprašykite savo klausimą"),
        "private_chat" to listOf("Seda vestlust näete ainult sina ja Zeppiku klienditugi.", "Эту переписку видите только вы и поддержка Renteren.", "Only you and Renteren support can see this conversation.", "Vain sinä ja Zeppikin asiakastuki näette tämän keskustelun.", "Šo saraksti redzat tikai jūs un Renteren atbalsts.", "Šį pokalbį matote tik jūs ir Renteren pagalba."),
    )

    /**
     * For example text("lv", "unavailable") finds index 4 and returns the Latvian string, while
     * text("de", "help") gets -1 and uses index 2.
     */
    fun text(language: String, key: String): String {
        text[key]?.let { values ->
            // Unknown languages fall back to the third entry
            val index = listOf("et", "ru", "en", "fi", "lv", "lt").indexOf(language).takeIf { it >= 0 } ?: 2
            return values[index]
        }
        // Any key missing here, including a mistyped one, reaches this call instead of failing.
        return CatalogFeatureCopy.text(language, key)
    }
}

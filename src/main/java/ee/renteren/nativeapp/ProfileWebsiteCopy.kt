/*
 * Holds fixed profile screen texts in six languages and returns one by key and language code.
 */
package ee.renteren.nativeapp

object ProfileWebsiteCopy {
    // Profile texts in ru/et/en/fi/lv/lt order.
    private val rows: Map<String, List<String>> = mapOf(
        "title" to listOf("Мой профиль", "Minu profiil", "My profile", "Oma profiili", "Mans profils", "Mano profilis"),
        "greeting" to listOf(
            "Здравствуйте, {name}! Всё для покупок и продаж — в вашем кабинете.",
            "Tere, {name}! Kõik ostudeks ja müügiks on sinu kontol.",
            "Hello, {name}! Manage your buying and selling from here.",
            "Hei, {name}! Hallinnoi ostoksia ja myyntiä omalla tililläsi.",
            "Sveiki, {name}! Viss pirkumiem un pārdošanai — jūsu kontā.",
            "Sveiki, {name}! Viskas pirkimui ir pardavimui — jūsų paskyroje."
        ),
        "create" to listOf("Разместить объявление", "Lisa kuulutus", "Post an ad", "Jätä ilmoitus", "Ievietot sludinājumu", "Įkelti skelbimą"),
        "shortcuts" to listOf("Быстрые переходы", "Kiirlingid", "Quick links", "Pikalinkit", "Ātrās saites", "Greitosios nuorodos"),
        "messages_hint" to listOf("Ваши переписки", "Sinu vestlused", "Your conversations", "Omat keskustelut", "Jūsu sarakstes", "Jūsų pokalbiai"),
        "orders_hint" to listOf("Покупки и продажи", "Ostud ja müügid", "Buying and selling", "Ostot ja myynnit", "Pirkumi un pārdošana", "Pirkimai ir pardavimai"),
        "reviews_hint" to listOf("Ваша репутация", "Sinu maine", "Your reputation", "Oma maine", "Jūsu reputācija", "Jūsų reputacija"),
        "favorites_hint" to listOf("Сохранённые объявления", "Salvestatud kuulutused", "Saved ads", "Tallennetut ilmoitukset", "Saglabātie sludinājumi", "Išsaugoti skelbimai")
    )

    /**
     * Every row must keep six entries in the same order as the code list below.
     */
    fun text(lang: String, key: String): String {
        // An unknown key throws NoSuchElementException from getValue, since there is no fallback
        // for keys.
        val values = rows.getValue(key)
        // The language's position picks the column: an unknown code such as de gives -1 and falls
        // back to 2, English, while fi gives 3 and returns Oma profiili.
        val index = listOf("ru", "et", "en", "fi", "lv", "lt").indexOf(lang).takeIf { it >= 0 } ?: 2
        // The {name} placeholder in greeting is returned as is, because this method does not fill
        // it in.
        return values[index]
    }
}

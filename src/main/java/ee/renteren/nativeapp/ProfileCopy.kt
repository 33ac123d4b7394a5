/*
 * Holds the localized strings for profile screens as a fixed table of rows, each with six entries
 * in the order of the language list. text turns a language code into a column index and reads that
 * column from the row for the key. If the key has no row, text hands both arguments to
 * AccountCopy.text. contains reports only on this table's own keys. Nothing here changes after the
 * object is created, so the call order does not matter.
 */
package ee.renteren.nativeapp

object ProfileCopy {
    /**
     * Position in this list is the column index into every row, e.g. "fi" is at 3, so text("fi",
     * "copy") returns "Kopioi". Matching uses exact string equality through indexOf, so a code
     * such as "EN" or "en-US" is not found and falls through to the English column.
     */
    private val languages = listOf("et", "ru", "en", "fi", "lv", "lt")

    /**
     * Every row lists exactly six strings, in the same order as languages, so any index that text
     * computes is in range. A language added to languages needs a string in that same position in
     * every row. Otherwise get on a shorter row throws IndexOutOfBoundsException instead of
     * falling back. With mapOf, a repeated key keeps only its last pair.
     */
    private val rows = mapOf(
        "copy" to listOf("Kopeeri", "Скопировать", "Copy", "Kopioi", "Kopēt", "Kopijuoti"),
        "group_activity" to listOf("Ostud ja kuulutused", "Заказы и объявления", "Orders and listings", "Tilaukset ja ilmoitukset", "Pasūtījumi un sludinājumi", "Užsakymai ir skelbimai"),
        "group_communication" to listOf("Suhtlus ja arvustused", "Общение и отзывы", "Messages and reviews", "Viestit ja arviot", "Saziņa un atsauksmes", "Bendravimas ir atsiliepimai"),
        "group_following" to listOf("Lemmikud ja tellimused", "Избранное и подписки", "Saved and following", "Suosikit ja tilaukset", "Izlase un abonementi", "Mėgstami ir prenumeratos"),
        "group_data" to listOf("Sinu andmed", "Ваши данные", "Your details", "Omat tiedot", "Jūsu dati", "Jūsų duomenys"),
        "group_settings" to listOf("Seaded ja turvalisus", "Настройки и безопасность", "Settings and security", "Asetukset ja turvallisuus", "Iestatījumi un drošība", "Nustatymai ir saugumas"),
        "save" to listOf("Salvesta", "Сохранить", "Save", "Tallenna", "Saglabāt", "Išsaugoti"),
        "configure" to listOf("Seadista", "Настроить", "Configure", "Muokkaa", "Iestatīt", "Nustatyti"),
        "view" to listOf("Vaata", "Посмотреть", "View", "Näytä", "Skatīt", "Peržiūrėti"),
        "photo" to listOf("Muuda profiilipilti", "Изменить фото профиля", "Change profile photo", "Vaihda profiilikuva", "Mainīt profila attēlu", "Keisti profilio nuotrauką"),
        "invalid_image" to listOf("Vali kuni 8 MB foto.", "Выберите фотографию размером до 8 МБ.", "Choose a photo up to 8 MB.", "Valitse enintään 8 Mt:n kuva.", "Izvēlieties fotoattēlu līdz 8 MB.", "Pasirinkite nuotrauką iki 8 MB."),
        "saved" to listOf("Salvestatud", "Сохранено", "Saved", "Tallennettu", "Saglabāts", "Išsaugota"),
        "empty" to listOf("Siin pole veel midagi", "Здесь пока ничего нет", "Nothing here yet", "Täällä ei ole vielä mitään", "Šeit vēl nekā nav", "Čia dar nieko nėra"),
        "confirm" to listOf("Kinnita", "Подтвердить", "Confirm", "Vahvista", "Apstiprināt", "Patvirtinti"),
        "cancel" to listOf("Loobu", "Отмена", "Cancel", "Peruuta", "Atcelt", "Atšaukti"),
        "discard" to listOf("Loobu muudatustest?", "Отменить изменения?", "Discard changes?", "Hylätäänkö muutokset?", "Atmest izmaiņas?", "Atmesti pakeitimus?"),
        "changes" to listOf("Muudatused pole salvestatud.", "Изменения ещё не сохранены.", "Your changes have not been saved.", "Muutoksia ei ole tallennettu.", "Izmaiņas nav saglabātas.", "Pakeitimai neišsaugoti."),
        "conflict" to listOf("Andmed on muutunud. Laadi värsked andmed ja kontrolli valikuid.", "Данные уже изменились. Обновите экран и проверьте настройки.", "Details changed elsewhere. Refresh and review your choices.", "Tiedot ovat muuttuneet. Päivitä ja tarkista valinnat.", "Dati ir mainījušies. Atjaunojiet un pārbaudiet izvēli.", "Duomenys pasikeitė. Atnaujinkite ir peržiūrėkite pasirinkimus."),
        "invalid_input" to listOf("Kontrolli välju ja profiili aadressi.", "Проверьте поля и адрес профиля.", "Check the fields and profile address.", "Tarkista kentät ja profiilin osoite.", "Pārbaudiet laukus un profila adresi.", "Patikrinkite laukus ir profilio adresą."),
        "alias_taken" to listOf("See profiili aadress on juba kasutusel.", "Этот адрес профиля уже занят.", "This profile address is already taken.", "Profiilin osoite on jo käytössä.", "Šī profila adrese jau tiek izmantota.", "Šis profilio adresas jau užimtas."),
        "incorrect_password" to listOf("Praegune parool on vale.", "Текущий пароль указан неверно.", "Current password is incorrect.", "Nykyinen salasana on väärä.", "Pašreizējā parole ir nepareiza.", "Dabartinis slaptažodis neteisingas."),
        "password_mismatch" to listOf("Uued paroolid ei ühti.", "Новые пароли не совпадают.", "New passwords do not match.", "Uudet salasanat eivät täsmää.", "Jaunās paroles nesakrīt.", "Nauji slaptažodžiai nesutampa."),
        "weak_password" to listOf("Kasuta 10–30 märki.", "Используйте от 10 до 30 символов.", "Use 10–30 characters.", "Käytä 10–30 merkkiä.", "Izmantojiet 10–30 rakstzīmes.", "Naudokite 10–30 simbolių."),
        "section_unavailable" to listOf("See jaotis pole sinu kontole saadaval.", "Этот раздел недоступен вашему аккаунту.", "This section is unavailable for your account.", "Tämä osio ei ole tilisi käytettävissä.", "Šī sadaļa nav pieejama jūsu kontam.", "Šis skyrius jūsų paskyrai nepasiekiamas."),
        "all" to listOf("Kõik", "Все", "All", "Kaikki", "Visi", "Visi"), "active" to listOf("Aktiivsed", "Активные", "Active", "Aktiiviset", "Aktīvie", "Aktyvūs"),
        "moderation" to listOf("Kontrollimisel", "На проверке", "In review", "Tarkistuksessa", "Pārbaudē", "Peržiūrimi"),
        "sold" to listOf("Müüdud", "Проданные", "Sold", "Myydyt", "Pārdotie", "Parduoti"), "archive" to listOf("Arhiiv", "Архив", "Archive", "Arkisto", "Arhīvs", "Archyvas"),
        "buy" to listOf("Ostud", "Покупки", "Purchases", "Ostot", "Pirkumi", "Pirkiniai"), "sell" to listOf("Müügid", "Продажи", "Sales", "Myynnit", "Pārdošana", "Pardavimai"),
        "received" to listOf("Saadud", "Полученные", "Received", "Saadut", "Saņemtās", "Gauti"), "sent" to listOf("Antud", "Оставленные", "Given", "Annetut", "Sniegtās", "Pateikti"),
    )

    // Unknown languages fall back to English (index 2); unknown keys to AccountCopy.
    fun text(language: String, key: String): String = rows[key]?.get(languages.indexOf(language).takeIf { it >= 0 } ?: 2) ?: AccountCopy.text(language, key)

    /**
     * This checks only this table, so it returns false for keys that text can still resolve
     * through AccountCopy.
     */
    fun contains(key: String): Boolean = rows.containsKey(key)
}

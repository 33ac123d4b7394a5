/*
 * Supplies the localized labels, hints and error messages for the contact and location settings
 * screens in six languages. A caller passes a language code and a key, and text picks that
 * language's column from the rows table and returns its string. Keys the table lacks are passed
 * on, with the same language and key, to BrowseCopy, ProfileCopy or OnboardingCopy, so one call
 * also serves strings shared with other screens. The table is read-only and held in a singleton,
 * so calls need no setup and can come in any order.
 */
package ee.renteren.nativeapp

/**
 * As a Kotlin object, rows is built once on first access and then shared by every caller.
 */
object ContactCopy {
    /**
     * The language must equal one of the listed codes exactly, so "EN" or "en-US" counts as
     * unknown. For example, text("fi", "phone") finds index 3 and returns "Puhelin". text("de",
     * "phone") gets -1 from indexOf, which takeIf turns into null, so it reads column 0 and
     * returns "Telefon".
     */
    fun text(language: String, key: String): String {
        // Column order of rows; an unknown language falls back to the first column
        val index = listOf("et", "ru", "en", "fi", "lv", "lt").indexOf(language).takeIf { it >= 0 }
        // A key found in rows returns at once, so an entry here always wins over the delegated
        // objects. Each row must hold six entries in the column order of the language list, or a
        // language near the end of that list would throw IndexOutOfBoundsException.
        rows[key]?.let { return it[index ?: 0] }
        // Keys that miss are routed by name. "back" goes to BrowseCopy, and "saved", "empty" and
        // "conflict" go to ProfileCopy. Every other key, including a misspelled one, goes to
        // OnboardingCopy, whose handling of unknown keys decides the final result.
        return if (key == "back") BrowseCopy.text(language, key) else if (key in setOf("saved", "empty", "conflict")) ProfileCopy.text(language, key) else OnboardingCopy.text(language, key)
    }
    /**
     * Each key maps to its translations in the order et, ru, en, fi, lv, lt. Adding a language
     * means adding its code to the list in text and adding a string at the same position in every
     * row. Adding a key here stops that key from being looked up in the other copy objects.
     */
    private val rows: Map<String, List<String>> = mapOf(
        "contacts" to listOf("Kontaktid ja asukoht", "Контакты и город", "Contacts and location", "Yhteystiedot ja sijainti", "Kontakti un atrašanās vieta", "Kontaktai ir vieta"),
        "phone" to listOf("Telefon", "Телефон", "Phone", "Puhelin", "Tālrunis", "Telefonas"),
        "city" to listOf("Linn", "Город", "City", "Kaupunki", "Pilsēta", "Miestas"),
        "not_set" to listOf("Määramata", "Не указано", "Not set", "Ei määritetty", "Nav norādīts", "Nenurodyta"),
        "change" to listOf("Muuda", "Изменить", "Change", "Muuta", "Mainīt", "Keisti"),
        "choose" to listOf("Vali", "Выбрать", "Choose", "Valitse", "Izvēlēties", "Pasirinkti"),
        "proof_hint" to listOf("Muudatuseks kinnita praegune e-post ja uus kontakt kahe koodiga.", "Для изменения подтвердите текущую почту и новый контакт двумя кодами.", "Confirm your current email and the new contact with two codes.", "Vahvista nykyinen sähköposti ja uusi yhteystieto kahdella koodilla.", "Apstiprini pašreizējo e-pastu un jauno kontaktu ar diviem kodiem.", "Patvirtinkite dabartinį el. paštą ir naują kontaktą dviem kodais."),
        "session_hint" to listOf("Pärast kontaktide muutmist lõpevad teised seansid. See rakendus jääb sisselogituks.", "После смены контакта остальные сеансы завершатся. В этом приложении вход сохранится.", "Changing a contact signs out other sessions. This app stays signed in.", "Yhteystiedon vaihto päättää muut istunnot. Tämä sovellus pysyy kirjautuneena.", "Kontakta maiņa beigs pārējās sesijas. Šajā lietotnē paliksi pierakstījies.", "Pakeitus kontaktą kiti seansai baigsis. Šioje programėlėje liksite prisijungę."),
        "city_hint" to listOf("Vali oma linn Zeppiku loendist. Täpset koduaadressi ei avaldata.", "Выберите город из справочника Renteren. Точный домашний адрес не публикуется.", "Choose your city from Renteren’s directory. Your exact home address is not published.", "Valitse kaupunki Zeppikin luettelosta. Tarkkaa kotiosoitetta ei julkaista.", "Izvēlies pilsētu Renteren sarakstā. Precīza mājas adrese netiek publicēta.", "Pasirinkite miestą iš Renteren sąrašo. Tikslus namų adresas neskelbiamas."),
        "find_city" to listOf("Otsi linna", "Найти город", "Find a city", "Etsi kaupunki", "Meklēt pilsētu", "Ieškoti miesto"),
        "clear_city" to listOf("Ära määra linna", "Не указывать город", "Do not specify a city", "Älä määritä kaupunkia", "Nenorādīt pilsētu", "Nenurodyti miesto"),
        "change_email" to listOf("Muuda e-posti", "Сменить почту", "Change email", "Vaihda sähköposti", "Mainīt e-pastu", "Keisti el. paštą"),
        "change_phone" to listOf("Muuda telefoni", "Сменить телефон", "Change phone", "Vaihda puhelin", "Mainīt tālruni", "Keisti telefoną"),
        "new_email" to listOf("Uus e-post", "Новая почта", "New email", "Uusi sähköposti", "Jauns e-pasts", "Naujas el. paštas"),
        "new_phone" to listOf("Uus telefon", "Новый телефон", "New phone", "Uusi puhelin", "Jauns tālrunis", "Naujas telefonas"),
        "phone_hint" to listOf("Täielik number riigikoodiga, näiteks +372…", "Полный номер с кодом страны, например +372…", "Full number with country code, for example +372…", "Koko numero maatunnuksella, esimerkiksi +372…", "Pilns numurs ar valsts kodu, piemēram +372…", "Visas numeris su šalies kodu, pvz., +372…"),
        "codes_sent" to listOf("Sisesta mõlemad koodid. Kontrolli ka rämpsposti.", "Введите оба кода. Проверьте также папку «Спам».", "Enter both codes. Also check your spam folder.", "Anna molemmat koodit. Tarkista myös roskaposti.", "Ievadi abus kodus. Pārbaudi arī mēstules.", "Įveskite abu kodus. Patikrinkite ir šlamšto aplanką."),
        "source_code" to listOf("Kood praeguselt e-postilt", "Код с текущей почты", "Code from current email", "Koodi nykyisestä sähköpostista", "Kods no pašreizējā e-pasta", "Kodas iš dabartinio el. pašto"),
        "target_code" to listOf("Kood uuelt kontaktilt", "Код с нового контакта", "Code from new contact", "Koodi uudesta yhteystiedosta", "Kods no jaunā kontakta", "Kodas iš naujo kontakto"),
        "confirm_change" to listOf("Kinnita muudatus", "Подтвердить изменение", "Confirm change", "Vahvista muutos", "Apstiprināt izmaiņas", "Patvirtinti pakeitimą"),
        "sms_unavailable" to listOf("SMS-kinnitamine pole praegu saadaval.", "Подтверждение по SMS сейчас недоступно.", "SMS verification is currently unavailable.", "SMS-vahvistus ei ole nyt käytettävissä.", "SMS apstiprināšana pašlaik nav pieejama.", "SMS patvirtinimas šiuo metu nepasiekiamas."),
        "contact_recovery_required" to listOf("Kontaktide muutmiseks on vaja ligipääsu praegusele e-postile. Abi saad klienditoelt.", "Для смены контактов нужен доступ к текущей почте. Если его нет, обратитесь в поддержку.", "Changing contacts requires access to your current email. Contact support if you cannot access it.", "Yhteystietojen vaihto edellyttää pääsyä nykyiseen sähköpostiin. Ota tarvittaessa yhteys tukeen.", "Kontaktu maiņai vajadzīga piekļuve pašreizējam e-pastam. Ja tās nav, sazinies ar atbalstu.", "Kontaktams keisti reikia prieigos prie dabartinio el. pašto. Jei jos neturite, kreipkitės į pagalbą."),
        "invalid_phone" to listOf("Kontrolli telefoninumbrit ja riigikoodi.", "Проверьте номер телефона и код страны.", "Check the phone number and country code.", "Tarkista numero ja maatunnus.", "Pārbaudi tālruņa numuru un valsts kodu.", "Patikrinkite numerį ir šalies kodą."),
        "invalid_location" to listOf("Vali linn uuesti.", "Выберите город заново.", "Choose the city again.", "Valitse kaupunki uudelleen.", "Izvēlies pilsētu vēlreiz.", "Pasirinkite miestą dar kartą."),
        "unchanged_contact" to listOf("See kontakt on juba salvestatud.", "Этот контакт уже сохранён.", "This contact is already saved.", "Tämä yhteystieto on jo tallennettu.", "Šis kontakts jau ir saglabāts.", "Šis kontaktas jau išsaugotas."),
        "contact_unavailable" to listOf("Seda kontakti ei saa kasutada. Kontrolli seda või vali teine.", "Этот контакт нельзя использовать. Проверьте его или укажите другой.", "This contact cannot be used. Check it or choose another.", "Tätä yhteystietoa ei voi käyttää. Tarkista se tai valitse toinen.", "Šo kontaktu nevar izmantot. Pārbaudi to vai izvēlies citu.", "Šio kontakto naudoti negalima. Patikrinkite jį arba pasirinkite kitą.")
    )
}

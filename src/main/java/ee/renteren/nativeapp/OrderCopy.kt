/*
 * Supplies the localized labels, hints and error messages for order screens. Each key in a table
 * maps to six translations, and text picks one by where the requested language code sits in the
 * locale list. A key missing from the table is either redirected through a small alias switch to a
 * key that does exist, or passed unchanged to ReviewCopy.text with the same language. Both
 * collections are read-only and built once when the object is first touched, so callers need no
 * setup and can call text in any order.
 */
package ee.renteren.nativeapp

/**
 * A singleton with text as its only public member. Screens ask for a string by language code and
 * key and always get a String back, either from the rows below or from the alias and ReviewCopy
 * fallbacks.
 */
object OrderCopy {
    /**
     * The position in this list is the column index into every row of the table, so the order must
     * match the order of translations in each row. For example, "fi" gives index 3, so the "title"
     * key yields "Tilaukset". Matching uses exact string equality, so "EN" or "en-US" are not
     * found: indexOf gives -1, which is coerced to 0, and the Estonian text is returned. Adding a
     * language means appending its code here and appending a translation at the same position in
     * every row. If a row is shorter than the index, getOrNull returns null and the lookup falls
     * through to the alias switch or to ReviewCopy instead of failing.
     */
    private val locales = listOf("et", "ru", "en", "fi", "lv", "lt")
    /**
     * Maps each key to exactly six strings, in the same order as the locales list. Keys match
     * exactly and are case-sensitive. mapOf keeps only the last entry for a repeated key, so each
     * key must appear once. The trailing comma in the "booking" row is legal Kotlin and does not
     * add a seventh element. Alias keys handled in text, such as "action_forbidden" and
     * "conflict", are deliberately absent here. Adding one of them to this table would shadow its
     * alias, because the table lookup is tried first. Each alias target ("action_unavailable",
     * "stale", "comment") must stay in this table. Otherwise the recursive text call for the
     * target would also miss and be passed on to ReviewCopy.
     */
    private val rows = mapOf(
        "refund_support" to listOf(
            "Tasulise tellimuse tühistamiseks võta ühendust toega.",
            "Для отмены оплаченного заказа обратитесь в поддержку.",
            "To cancel a paid order, contact support.",
            "Ota yhteyttä tukeen peruuttaaksesi maksetun tilauksen.",
            "Lai atceltu apmaksātu pasūtījumu, sazinieties ar atbalstu.",
            "Norėdami atšaukti apmokėtą užsakymą, kreipkitės į pagalbą."
        ),
        "open_listing" to listOf("Ava kuulutus", "Открыть объявление", "Open listing", "Avaa ilmoitus", "Atvērt sludinājumu", "Atidaryti skelbimą"),
        "title" to listOf("Tellimused", "Заказы", "Orders", "Tilaukset", "Pasūtījumi", "Užsakymai"),
        "buy" to listOf("Ostud", "Покупки", "Purchases", "Ostot", "Pirkumi", "Pirkimai"),
        "sell" to listOf("Müügid", "Продажи", "Sales", "Myynnit", "Pārdošana", "Pardavimai"),
        "active" to listOf("Töös", "В работе", "In progress", "Käynnissä", "Procesā", "Vykdomi"),
        "all" to listOf("Kõik", "Все", "All", "Kaikki", "Visi", "Visi"),
        "completed" to listOf("Lõpetatud", "Завершены", "Completed", "Valmiit", "Pabeigti", "Užbaigti"),
        "cancelled" to listOf("Tühistatud", "Отменены", "Cancelled", "Peruutetut", "Atcelti", "Atšaukti"),
        "test" to listOf("TEST-tehingud", "Тестовые сделки", "Test deals", "Testikaupat", "Testa darījumi", "Bandomieji sandoriai"),
        "live" to listOf("Minu tellimused", "Мои заказы", "My orders", "Omat tilaukset", "Mani pasūtījumi", "Mano užsakymai"),
        "test_note" to listOf(
            "Testtehing. Siin ei liigu päris raha.",
            "Тестовая сделка. Настоящие деньги здесь не переводятся.",
            "Test deal. No real money is transferred here.",
            "Testikauppa. Oikeaa rahaa ei siirretä.",
            "Testa darījums. Īsta nauda šeit netiek pārskaitīta.",
            "Bandomasis sandoris. Tikri pinigai čia nepervedami."
        ),
        "search" to listOf(
            "Tellimuse number, kaup või inimene",
            "Номер заказа, товар или человек",
            "Order number, item or person",
            "Tilausnumero, tuote tai henkilö",
            "Pasūtījuma numurs, prece vai persona",
            "Užsakymo numeris, prekė ar asmuo"
        ),
        "empty" to listOf(
            "Tellimusi ei leitud",
            "Заказы не найдены",
            "No orders found",
            "Tilauksia ei löytynyt",
            "Pasūtījumi nav atrasti",
            "Užsakymų nerasta"
        ),
        "reset_filters" to listOf(
            "Näita kõiki",
            "Показать все",
            "Show all",
            "Näytä kaikki",
            "Rādīt visus",
            "Rodyti visus"
        ),
        "dispute" to listOf("Vaidlus", "Спор", "Dispute", "Riita", "Strīds", "Ginčas"),
        "total" to listOf("Kokku", "Итого", "Total", "Yhteensä", "Kopā", "Iš viso"),
        "paid" to listOf("Makstud", "Оплачено", "Paid", "Maksettu", "Apmaksāts", "Sumokėta"),
        "unpaid" to listOf("Maksmata", "Не оплачено", "Unpaid", "Maksamatta", "Nav apmaksāts", "Nesumokėta"),
        "payment_hint" to listOf(
            "Rakenduses maksmine lisandub järgmises etapis.",
            "Оплата в приложении появится на следующем этапе.",
            "In-app payment will be added in a later stage.",
            "Maksaminen sovelluksessa lisätään myöhemmin.",
            "Maksājumi lietotnē tiks pievienoti vēlāk.",
            "Mokėjimas programėlėje bus pridėtas vėliau."
        ),
        "seller" to listOf("Müüja", "Продавец", "Seller", "Myyjä", "Pārdevējs", "Pardavėjas"),
        "buyer" to listOf("Ostja", "Покупатель", "Buyer", "Ostaja", "Pircējs", "Pirkėjas"),
        "items" to listOf("Kaubad", "Товары", "Items", "Tuotteet", "Preces", "Prekės"),
        "history" to listOf("Tellimuse ajalugu", "История заказа", "Order history", "Tilaushistoria", "Pasūtījuma vēsture", "Užsakymo istorija"),
        "delivery" to listOf("Kohaletoimetamine", "Доставка", "Delivery", "Toimitus", "Piegāde", "Pristatymas"),
        "tracking" to listOf("Jälgimiskood", "Трек-номер", "Tracking number", "Seurantakoodi", "Izsekošanas numurs", "Siuntos numeris"),
        "booking" to listOf("Broneering", "Бронирование", "Booking", "Varaus", "Rezervācija", "Rezervacija",),
        "guests" to listOf("Külalisi", "Гостей", "Guests", "Vieraita", "Viesi", "Svečiai"),
        "digital" to listOf("Ostu sisu", "Содержимое покупки", "Purchase content", "Ostoksen sisältö", "Pirkuma saturs", "Pirkinio turinys"),
        "fees" to listOf("Summa ja tasud", "Сумма и комиссии", "Amount and fees", "Summa ja kulut", "Summa un komisijas", "Suma ir mokesčiai"),
        "goods" to listOf("Kaup", "Товар", "Goods", "Tuotteet", "Preces", "Prekės"),
        "fee" to listOf("Tehingutasu", "Комиссия сделки", "Transaction fee", "Kaupan maksu", "Darījuma komisija", "Sandorio mokestis"),
        "buyer_fee" to listOf("Ostja tasu", "Комиссия покупателя", "Buyer fee", "Ostajan maksu", "Pircēja komisija", "Pirkėjo mokestis"),
        "seller_fee" to listOf("Müüja tasu", "Комиссия продавца", "Seller fee", "Myyjän maksu", "Pārdevēja komisija", "Pardavėjo mokestis"),
        "seller_net" to listOf("Müüjale", "Продавцу", "Seller proceeds", "Myyjälle", "Pārdevējam", "Pardavėjui"),
        "fee_missing" to listOf(
            "Salvestatud tasude jaotus pole saadaval.",
            "Сохранённая разбивка комиссий недоступна.",
            "The stored fee breakdown is unavailable.",
            "Tallennettu kuluerittely ei ole saatavilla.",
            "Saglabātais komisiju sadalījums nav pieejams.",
            "Išsaugotas mokesčių išskaidymas nepasiekiamas."
        ),
        "inspection" to listOf("Kauba kontroll", "Проверка товара", "Item inspection", "Tuotteen tarkastus", "Preces pārbaude", "Prekės patikra"),
        "release" to listOf("Väljamakse kaitse", "Защита выплаты", "Payout protection", "Tilityksen suojaus", "Izmaksas aizsardzība", "Išmokos apsauga"),
        "deadline" to listOf("Tähtaeg", "Срок", "Deadline", "Määräaika", "Termiņš", "Terminas"),
        "support" to listOf("Tugi", "Поддержка", "Support", "Tuki", "Atbalsts", "Pagalba"),
        "confirmed" to listOf("Kinnitatud", "Подтверждено", "Confirmed", "Vahvistettu", "Apstiprināts", "Patvirtinta"),
        "waiting" to listOf("Ootel", "Ожидается", "Pending", "Odottaa", "Gaida", "Laukiama"),
        "confirm" to listOf("Kinnita tellimus", "Принять заказ", "Accept order", "Hyväksy tilaus", "Pieņemt pasūtījumu", "Priimti užsakymą"),
        "ship" to listOf("Märgi saadetuks", "Отметить отправку", "Mark as shipped", "Merkitse lähetetyksi", "Atzīmēt kā nosūtītu", "Pažymėti išsiųstu"),
        "transfer" to listOf("Kaup üle antud", "Товар передан", "Item handed over", "Tuote luovutettu", "Prece nodota", "Prekė perduota"),
        "service_done" to listOf("Teenus osutatud", "Услуга оказана", "Service provided", "Palvelu suoritettu", "Pakalpojums sniegts", "Paslauga suteikta"),
        "complete" to listOf(
            "Kinnita saamine",
            "Подтвердить получение",
            "Confirm receipt",
            "Vahvista vastaanotto",
            "Apstiprināt saņemšanu",
            "Patvirtinti gavimą"
        ),
        "release_confirm" to listOf(
            "Kinnita oma osa",
            "Подтвердить свою часть",
            "Confirm your part",
            "Vahvista oma osuutesi",
            "Apstiprināt savu daļu",
            "Patvirtinti savo dalį"
        ),
        "cancel" to listOf("Tühista tellimus", "Отменить заказ", "Cancel order", "Peruuta tilaus", "Atcelt pasūtījumu", "Atšaukti užsakymą"),
        "chat" to listOf("Kirjavahetus", "Переписка", "Conversation", "Keskustelu", "Sarakste", "Pokalbis"),
        "confirm_hint" to listOf(
            "Kontrolli tellimust enne tegevuse kinnitamist.",
            "Проверьте заказ перед подтверждением действия.",
            "Check the order before confirming this action.",
            "Tarkista tilaus ennen toiminnon vahvistamista.",
            "Pārbaudiet pasūtījumu pirms darbības apstiprināšanas.",
            "Prieš patvirtindami veiksmą patikrinkite užsakymą."
        ),
        "complete_hint" to listOf(
            "Kinnita ainult siis, kui oled ostu kätte saanud ja üle kontrollinud. Tellimus lõpetatakse ning müüja väljamakse läheb töötlemisse.",
            "Подтверждайте только после получения и проверки покупки. Заказ завершится, выплата продавцу поступит в обработку.",
            "Confirm only after receiving and checking your purchase. The order will close and the seller payout will enter processing.",
            "Vahvista vasta saatuasi ja tarkistettuasi ostoksen. Tilaus päättyy ja myyjän tilitys siirtyy käsittelyyn.",
            "Apstipriniet tikai pēc pirkuma saņemšanas un pārbaudes. Pasūtījums tiks pabeigts un pārdevēja izmaksa nonāks apstrādē.",
            "Patvirtinkite tik gavę ir patikrinę pirkinį. Užsakymas bus užbaigtas, pardavėjo išmoka bus apdorojama."
        ),
        "release_hint" to listOf(
            "See kinnitab sinu nõusoleku. Teise poole, tugiteenuse ja panga kontrollid ning ooteaeg jäävad kehtima.",
            "Это подтверждает ваше согласие. Проверки второй стороны, поддержки и банка, а также срок ожидания сохраняются.",
            "This records your approval. The other party, support and bank checks and the waiting period still apply.",
            "Tämä tallentaa hyväksyntäsi. Toisen osapuolen, tuen ja pankin tarkistukset sekä odotusaika pysyvät voimassa.",
            "Tas saglabā jūsu piekrišanu. Otras puses, atbalsta un bankas pārbaudes un gaidīšanas laiks paliek spēkā.",
            "Taip užfiksuojamas jūsų sutikimas. Kitos šalies, pagalbos ir banko patikros bei laukimo laikas išlieka."
        ),
        "cancel_hint" to listOf(
            "Kirjelda põhjust. Pärast lühikest ooteaega kinnita tühistamine uuesti.",
            "Укажите причину. После короткого ожидания подтвердите отмену ещё раз.",
            "Enter a reason. Confirm cancellation again after a short wait.",
            "Anna syy. Vahvista peruutus uudelleen lyhyen odotuksen jälkeen.",
            "Norādiet iemeslu. Pēc īsas gaidīšanas vēlreiz apstipriniet atcelšanu.",
            "Nurodykite priežastį. Trumpai palaukę dar kartą patvirtinkite atšaukimą."
        ),
        "dispute_hint" to listOf(
            "Vali põhjus ja kirjelda probleemi. Vaidlus suunatakse toele; väljamakse peatatakse kehtivate reeglite järgi.",
            "Выберите причину и опишите проблему. Спор поступит в поддержку; выплата будет остановлена по действующим правилам.",
            "Choose a reason and describe the issue. Support will receive the dispute; payout is held under the existing rules.",
            "Valitse syy ja kuvaile ongelma. Tuki saa riidan käsittelyyn; tilitys pysäytetään voimassa olevien sääntöjen mukaan.",
            "Izvēlieties iemeslu un aprakstiet problēmu. Strīds nonāks atbalstam; izmaksa tiks apturēta pēc spēkā esošajiem noteikumiem.",
            "Pasirinkite priežastį ir aprašykite problemą. Ginčas bus perduotas pagalbai; išmoka sustabdoma pagal galiojančias taisykles."
        ),
        "comment" to listOf("Kommentaar", "Комментарий", "Comment", "Kommentti", "Komentārs", "Komentaras"),
        "reason_required" to listOf(
            "Lisa põhjus (vähemalt 3 märki).",
            "Укажите причину — минимум 3 символа.",
            "Enter a reason (at least 3 characters).",
            "Anna syy (vähintään 3 merkkiä).",
            "Norādiet iemeslu (vismaz 3 rakstzīmes).",
            "Nurodykite priežastį (bent 3 simboliai)."
        ),
        "dispute_reason_required" to listOf(
            "Vali vaidluse põhjus.",
            "Выберите причину спора.",
            "Choose a dispute reason.",
            "Valitse riidan syy.",
            "Izvēlieties strīda iemeslu.",
            "Pasirinkite ginčo priežastį."
        ),
        "continue" to listOf("Jätka", "Продолжить", "Continue", "Jatka", "Turpināt", "Tęsti"),
        "apply" to listOf("Kinnita", "Подтвердить", "Confirm", "Vahvista", "Apstiprināt", "Patvirtinti"),
        "updated" to listOf(
            "Tellimus uuendatud",
            "Заказ обновлён",
            "Order updated",
            "Tilaus päivitetty",
            "Pasūtījums atjaunināts",
            "Užsakymas atnaujintas"
        ),
        "stale" to listOf(
            "Tellimus muutus. Värskenda andmeid enne kinnitamist.",
            "Заказ изменился. Обновите данные перед подтверждением.",
            "The order changed. Refresh before confirming.",
            "Tilaus muuttui. Päivitä ennen vahvistamista.",
            "Pasūtījums ir mainījies. Pirms apstiprināšanas atjauniniet datus.",
            "Užsakymas pasikeitė. Prieš patvirtindami atnaujinkite."
        ),
        "action_unavailable" to listOf(
            "Tegevus pole praegu saadaval. Värskenda tellimust või võta toega ühendust.",
            "Действие сейчас недоступно. Обновите заказ или обратитесь в поддержку.",
            "This action is currently unavailable. Refresh the order or contact support.",
            "Toiminto ei ole nyt saatavilla. Päivitä tilaus tai ota yhteyttä tukeen.",
            "Darbība pašlaik nav pieejama. Atjauniniet pasūtījumu vai sazinieties ar atbalstu.",
            "Veiksmas šiuo metu nepasiekiamas. Atnaujinkite užsakymą arba kreipkitės į pagalbą."
        ),
        "order_unavailable" to listOf(
            "Tellimus pole saadaval.",
            "Заказ недоступен.",
            "Order unavailable.",
            "Tilaus ei ole saatavilla.",
            "Pasūtījums nav pieejams.",
            "Užsakymas nepasiekiamas."
        ),
        "photos" to listOf("Fotod", "Фотографии", "Photos", "Kuvat", "Fotoattēli", "Nuotraukos"),
        "review" to listOf("Jäta arvustus", "Оставить отзыв", "Leave a review", "Jätä arvostelu", "Atstāt atsauksmi", "Palikti atsiliepimą"),
        "refresh" to listOf("Värskenda", "Обновить", "Refresh", "Päivitä", "Atjaunināt", "Atnaujinti")
    )

    // Unknown languages fall back to the first locale; unknown keys fall back to aliases, then ReviewCopy.
    fun text(language: String, key: String): String = rows[key]
        ?.getOrNull(locales.indexOf(language).coerceAtLeast(0))
        ?: when (key) {
            "action_forbidden" -> text(language, "action_unavailable")
            "conflict", "request_conflict" -> text(language, "stale")
            "dispute_comment_invalid" -> text(language, "comment")
            else -> ReviewCopy.text(language, key)
        }
}

/*
 * Supplies the user-facing text for cart, messaging and safe-purchase screens in six languages,
 * looked up by a short string key and a language code. The text is split across two read-only
 * maps: one holds Estonian, Russian and English, and the other holds Finnish, Latvian and
 * Lithuanian. Each map value is a three-element list whose position selects the language. The text
 * function chooses the map and the list position from the language code. It folds two conflict
 * keys into the "stale" entry and falls back to the "error" entry for any key it cannot find.
 * Nothing is mutated after initialization, so lookups need no call order and share no changing
 * state.
 */
package ee.renteren.nativeapp

/**
 * A singleton, so both maps are built once, on first access of the object, and every caller reads
 * the same immutable tables. Each list must keep its language order, because text() reads entries
 * purely by position. A list shorter than three elements would make a lookup for the last language
 * throw IndexOutOfBoundsException instead of falling back. Both maps must also keep an "error"
 * entry, since text() calls getValue on it and that throws NoSuchElementException when the key is
 * absent.
 */
object ChatCopy {
    // Columns: Estonian, Russian, English
    private val rows = mapOf(
        "cart" to listOf("Ostukorv", "Корзина", "Cart"),
        "cart_empty" to listOf("Ostukorv on tühi", "Корзина пуста", "Your cart is empty"),
        "cart_limit" to listOf("Kuvatud on esimesed 100 toodet. Eemalda mittevajalikud.", "Показаны первые 100 товаров. Удалите ненужные.", "Showing the first 100 items. Remove items you no longer need."),
        "add_cart" to listOf("Ostukorvi", "В корзину", "Add to cart"),
        "unavailable" to listOf("Praegu pole saadaval", "Сейчас недоступно", "Currently unavailable"),
        "request_title" to listOf("Küsi müüja nõusolekut", "Запросить согласие продавца", "Ask the seller to agree"),
        "handover" to listOf("Tasulise tarneta. Lepi üleandmine müüjaga vestluses kokku.", "Без оплаченной доставки. Передачу товара нужно согласовать с продавцом в чате.", "No paid delivery. Arrange handover with the seller in chat."),
        "request_notice" to listOf("Müüja valib teenustasu jaotuse. Seejärel saad tingimustega nõustuda. Päring kehtib 72 tundi.", "Продавец предложит распределение комиссии, затем вы сможете подтвердить условия. Запрос действует 72 часа.", "The seller proposes how to split the fee, then you can accept the terms. The request lasts 72 hours."),
        "messages" to listOf("Sõnumid", "Сообщения", "Messages"),
        "empty" to listOf("Vestlused ilmuvad siia. Ava kuulutus ja kirjuta müüjale.", "Здесь появятся переписки. Откройте объявление и напишите продавцу.", "Conversations appear here. Open a listing and message its seller."),
        "write" to listOf("Kirjuta", "Написать", "Message"),
        "placeholder" to listOf("Kirjuta sõnum…", "Напишите сообщение…", "Write a message…"),
        "send" to listOf("Saada", "Отправить", "Send"),
        "photo" to listOf("Lisa foto", "Добавить фото", "Add photo"),
        "remove" to listOf("Eemalda", "Убрать", "Remove"),
        "back" to listOf("Tagasi", "Назад", "Back"),
        "refresh" to listOf("Värskenda", "Обновить", "Refresh"),
        "more" to listOf("Varasemad sõnumid", "Ранние сообщения", "Earlier messages"),
        "more_chats" to listOf("Veel vestlusi", "Ещё переписки", "More conversations"),
        "closed" to listOf("Selles vestluses ei saa praegu sõnumeid saata.", "Отправка сообщений в этой переписке сейчас недоступна.", "Sending is currently unavailable in this conversation."),
        "agreement" to listOf("Turvaline ost", "Безопасная покупка", "Safe purchase"),
        "requested" to listOf("Ootame müüja nõusolekut", "Ждём согласия продавца", "Waiting for seller"),
        "offered" to listOf("Tingimused ootavad kinnitust", "Подтвердите условия", "Terms awaiting confirmation"),
        "accepted" to listOf("Tingimused on kinnitatud", "Условия согласованы", "Terms agreed"),
        "expired" to listOf("Pakkumine on aegunud", "Срок предложения истёк", "Offer expired"),
        "cancelled" to listOf("Päring tühistatud", "Запрос отменён", "Request cancelled"),
        "declined" to listOf("Pakkumine tagasi lükatud", "Предложение отклонено", "Offer declined"),
        "paid" to listOf("Makstud", "Оплачено", "Paid"),
        "ready" to listOf("Ootab makset", "Ожидает оплаты", "Awaiting payment"),
        "creating" to listOf("Makse ettevalmistamisel", "Подготовка оплаты", "Preparing payment"),
        "uncertain" to listOf("Makse olekut kontrollitakse", "Проверяем состояние оплаты", "Checking payment status"),
        "until" to listOf("Kehtib kuni", "Действует до", "Valid until"),
        "terms" to listOf("Arvestus ja tingimused", "Расчёт и условия", "Price and terms"),
        "goods" to listOf("Kauba hind", "Стоимость товара", "Item price"),
        "delivery" to listOf("Tarne", "Доставка", "Delivery"),
        "fee" to listOf("Teenustasu kokku", "Комиссия всего", "Total service fee"),
        "buyer_total" to listOf("Ostja maksab", "Покупатель платит", "Buyer pays"),
        "seller_total" to listOf("Müüja saab", "Продавец получает", "Seller receives"),
        "buyer_fee" to listOf("Ostja osa teenustasust", "Доля комиссии покупателя", "Buyer's share of fee"),
        "seller_fee" to listOf("Müüja osa teenustasust", "Доля комиссии продавца", "Seller's share of fee"),
        "buyer" to listOf("Ostja", "Покупатель", "Buyer"),
        "seller" to listOf("Müüja", "Продавец", "Seller"),
        "delivery_payer" to listOf("Tarne eest maksab", "Кто оплачивает доставку", "Who pays delivery"),
        "buyer_delivery" to listOf("Ostja tarnekulu", "Доставка за счёт покупателя", "Buyer's delivery cost"),
        "seller_delivery" to listOf("Müüja tarnekulu", "Доставка за счёт продавца", "Seller's delivery cost"),
        "offer" to listOf("Nõustun müüma", "Согласен продать", "Agree to sell"),
        "accept" to listOf("Nõustun tingimustega", "Согласен с условиями", "Accept terms"),
        "revise" to listOf("Küsi muudatust", "Запросить изменение", "Request a change"),
        "decline" to listOf("Keeldu", "Отклонить", "Decline"),
        "cancel" to listOf("Tühista päring", "Отменить запрос", "Cancel request"),
        "confirm" to listOf("Kinnita", "Подтвердить", "Confirm"),
        "dismiss" to listOf("Tagasi", "Назад", "Back"),
        "no_charge" to listOf("Kinnitamine ei võta raha. Makse on eraldi samm.", "Подтверждение не списывает деньги. Оплата — отдельный шаг.", "Confirmation does not charge you. Payment is a separate step."),
        "native_payment_pending" to listOf("Rakenduses maksmine on veel arendamisel. Raha ei ole võetud.", "Оплата в приложении ещё в разработке. Деньги не списаны.", "In-app payment is still in development. No money has been charged."),
        "test" to listOf("TEST · pärisraha ei kasutata", "ТЕСТ · без реальных денег", "TEST · no real money"),
        "external_link" to listOf("Lubatud on ainult shop.example ja selle alamdomeenide lingid.", "В чате разрешены ссылки только на shop.example и его поддомены.", "Only shop.example and its subdomains are allowed in chat."),
        "delivery_uncertain" to listOf("Kontrollime saatmist. Värskenda vestlust; ära saada sama sõnumit uuesti uue tekstina.", "Результат отправки уточняется. Обновите переписку; не создавайте копию сообщения.", "Delivery is uncertain. Refresh the conversation; do not create a duplicate message."),
        "stale" to listOf("Tingimused on muutunud. Vaata värskendatud pakkumist.", "Условия изменились. Проверьте обновлённое предложение.", "Terms changed. Review the updated offer."),
        "message_rejected" to listOf("Sõnumit ei saadetud. Kontrolli sisu või proovi hiljem.", "Сообщение не отправлено. Проверьте содержание или попробуйте позже.", "Message was not sent. Check its contents or try later."),
        "error" to listOf("Toiming ebaõnnestus. Proovi uuesti.", "Не удалось выполнить действие. Попробуйте ещё раз.", "Could not complete the action. Please try again."),
        "attachment" to listOf("Manus", "Вложение", "Attachment"),
        "receipt" to listOf("Loetud", "Прочитано", "Read"),
    )
    // Columns: Finnish, Latvian, Lithuanian
    private val more = mapOf(
        "cart" to listOf("Ostoskori", "Grozs", "Krepšelis"),
        "cart_empty" to listOf("Ostoskori on tyhjä", "Grozs ir tukšs", "Krepšelis tuščias"),
        "cart_limit" to listOf("Näytetään ensimmäiset 100 tuotetta. Poista tarpeettomat.", "Parādītas pirmās 100 preces. Noņemiet nevajadzīgās.", "Rodomos pirmosios 100 prekių. Pašalinkite nereikalingas."),
        "add_cart" to listOf("Lisää koriin", "Pievienot grozam", "Į krepšelį"),
        "unavailable" to listOf("Ei saatavilla", "Pašlaik nav pieejams", "Šiuo metu nepasiekiama"),
        "request_title" to listOf("Pyydä myyjän suostumus", "Lūgt pārdevēja piekrišanu", "Prašyti pardavėjo sutikimo"),
        "handover" to listOf("Ei maksullista toimitusta. Sovi luovutuksesta myyjän kanssa chatissa.", "Bez apmaksātas piegādes. Vienojieties par nodošanu ar pārdevēju sarakstē.", "Be mokamo pristatymo. Dėl perdavimo susitarkite su pardavėju pokalbyje."),
        "request_notice" to listOf("Myyjä ehdottaa palvelumaksun jakoa. Sen jälkeen voit hyväksyä ehdot. Pyyntö on voimassa 72 tuntia.", "Pārdevējs piedāvās komisijas sadalījumu. Pēc tam varēsiet apstiprināt noteikumus. Pieprasījums ir spēkā 72 stundas.", "Pardavėjas pasiūlys komisinių paskirstymą. Tada galėsite patvirtinti sąlygas. Prašymas galioja 72 valandas."),
        "messages" to listOf("Viestit", "Ziņojumi", "Žinutės"),
        "empty" to listOf("Keskustelut näkyvät tässä. Avaa ilmoitus ja kirjoita myyjälle.", "Sarakstes parādīsies šeit. Atveriet sludinājumu un rakstiet pārdevējam.", "Čia bus rodomi pokalbiai. Atidarykite skelbimą ir parašykite pardavėjui."),
        "write" to listOf("Kirjoita", "Rakstīt", "Rašyti"),
        "placeholder" to listOf("Kirjoita viesti…", "Rakstiet ziņojumu…", "Rašykite žinutę…"),
        "send" to listOf("Lähetä", "Sūtīt", "Siųsti"),
        "photo" to listOf("Lisää kuva", "Pievienot foto", "Pridėti nuotrauką"),
        "remove" to listOf("Poista", "Noņemt", "Pašalinti"),
        "back" to listOf("Takaisin", "Atpakaļ", "Atgal"),
        "refresh" to listOf("Päivitä", "Atjaunināt", "Atnaujinti"),
        "more" to listOf("Aiemmat viestit", "Iepriekšējie ziņojumi", "Ankstesnės žinutės"),
        "more_chats" to listOf("Lisää keskusteluja", "Vairāk sarakstu", "Daugiau pokalbių"),
        "closed" to listOf("Tässä keskustelussa ei voi nyt lähettää viestejä.", "Šajā sarakstē pašlaik nevar sūtīt ziņojumus.", "Šiame pokalbyje šiuo metu negalima siųsti žinučių."),
        "agreement" to listOf("Turvallinen ostos", "Drošs pirkums", "Saugus pirkimas"),
        "requested" to listOf("Odotetaan myyjän suostumusta", "Gaidām pārdevēja piekrišanu", "Laukiama pardavėjo sutikimo"),
        "offered" to listOf("Ehdot odottavat hyväksyntää", "Noteikumi gaida apstiprinājumu", "Sąlygos laukia patvirtinimo"),
        "accepted" to listOf("Ehdot on hyväksytty", "Noteikumi apstiprināti", "Sąlygos patvirtintos"),
        "expired" to listOf("Tarjous on vanhentunut", "Piedāvājuma termiņš beidzies", "Pasiūlymas nebegalioja"),
        "cancelled" to listOf("Pyyntö peruttu", "Pieprasījums atcelts", "Prašymas atšauktas"),
        "declined" to listOf("Tarjous hylätty", "Piedāvājums noraidīts", "Pasiūlymas atmestas"),
        "paid" to listOf("Maksettu", "Apmaksāts", "Apmokėta"),
        "ready" to listOf("Odottaa maksua", "Gaida apmaksu", "Laukiama mokėjimo"),
        "creating" to listOf("Maksua valmistellaan", "Sagatavo maksājumu", "Mokėjimas ruošiamas"),
        "uncertain" to listOf("Maksun tilaa tarkistetaan", "Pārbaudām maksājuma statusu", "Tikrinama mokėjimo būsena"),
        "until" to listOf("Voimassa asti", "Spēkā līdz", "Galioja iki"),
        "terms" to listOf("Laskelma ja ehdot", "Aprēķins un noteikumi", "Skaičiavimas ir sąlygos"),
        "goods" to listOf("Tuotteen hinta", "Preces cena", "Prekės kaina"),
        "delivery" to listOf("Toimitus", "Piegāde", "Pristatymas"),
        "fee" to listOf("Palvelumaksu yhteensä", "Kopējā komisija", "Bendri komisiniai"),
        "buyer_total" to listOf("Ostaja maksaa", "Pircējs maksā", "Pirkėjas moka"),
        "seller_total" to listOf("Myyjä saa", "Pārdevējs saņem", "Pardavėjas gauna"),
        "buyer_fee" to listOf("Ostajan osuus palvelumaksusta", "Pircēja komisijas daļa", "Pirkėjo komisinių dalis"),
        "seller_fee" to listOf("Myyjän osuus palvelumaksusta", "Pārdevēja komisijas daļa", "Pardavėjo komisinių dalis"),
        "buyer" to listOf("Ostaja", "Pircējs", "Pirkėjas"),
        "seller" to listOf("Myyjä", "Pārdevējs", "Pardavėjas"),
        "delivery_payer" to listOf("Toimituksen maksaja", "Kas maksā par piegādi", "Kas moka už pristatymą"),
        "buyer_delivery" to listOf("Ostajan toimituskulu", "Pircēja piegādes maksa", "Pirkėjo pristatymo mokestis"),
        "seller_delivery" to listOf("Myyjän toimituskulu", "Pārdevēja piegādes maksa", "Pardavėjo pristatymo mokestis"),
        "offer" to listOf("Suostun myymään", "Piekrītu pārdot", "Sutinku parduoti"),
        "accept" to listOf("Hyväksyn ehdot", "Piekrītu noteikumiem", "Sutinku su sąlygomis"),
        "revise" to listOf("Pyydä muutosta", "Lūgt izmaiņas", "Prašyti pakeitimo"),
        "decline" to listOf("Hylkää", "Noraidīt", "Atmesti"),
        "cancel" to listOf("Peru pyyntö", "Atcelt pieprasījumu", "Atšaukti prašymą"),
        "confirm" to listOf("Vahvista", "Apstiprināt", "Patvirtinti"),
        "dismiss" to listOf("Takaisin", "Atpakaļ", "Atgal"),
        "no_charge" to listOf("Vahvistaminen ei veloita rahaa. Maksaminen on erillinen vaihe.", "Apstiprinājums neietur naudu. Apmaksa ir atsevišķs solis.", "Patvirtinimas pinigų nenuskaito. Mokėjimas yra atskiras žingsnis."),
        "native_payment_pending" to listOf("Maksaminen sovelluksessa on vielä kehitteillä. Rahaa ei ole veloitettu.", "Apmaksa lietotnē vēl tiek izstrādāta. Nauda nav ieturēta.", "Mokėjimas programėlėje dar kuriamas. Pinigai nenuskaityti."),
        "test" to listOf("TESTI · ei oikeaa rahaa", "TESTS · bez īstas naudas", "TESTAS · be tikrų pinigų"),
        "external_link" to listOf("Vain shop.example-sivuston ja sen aliverkkotunnusten linkit ovat sallittuja.", "Atļautas tikai saites uz shop.example un tā apakšdomēniem.", "Leidžiamos tik nuorodos į shop.example ir jo subdomenus."),
        "delivery_uncertain" to listOf("Lähetyksen tulos on epäselvä. Päivitä keskustelu äläkä luo viestistä kopiota.", "Nosūtīšanas rezultāts tiek precizēts. Atjauniniet saraksti; neveidojiet ziņojuma kopiju.", "Siuntimo rezultatas tikslinamas. Atnaujinkite pokalbį; nekurkite žinutės kopijos."),
        "stale" to listOf("Ehdot ovat muuttuneet. Tarkista päivitetty tarjous.", "Noteikumi ir mainījušies. Pārbaudiet atjaunināto piedāvājumu.", "Sąlygos pasikeitė. Peržiūrėkite atnaujintą pasiūlymą."),
        "message_rejected" to listOf("Viestiä ei lähetetty. Tarkista sisältö tai yritä myöhemmin.", "Ziņojums nav nosūtīts. Pārbaudiet saturu vai mēģiniet vēlāk.", "Žinutė neišsiųsta. Patikrinkite turinį arba bandykite vėliau."),
        "error" to listOf("Toiminto epäonnistui. Yritä uudelleen.", "Darbība neizdevās. Mēģiniet vēlreiz.", "Veiksmas nepavyko. Bandykite dar kartą."),
        "attachment" to listOf("Liite", "Pielikums", "Priedas"),
        "receipt" to listOf("Luettu", "Izlasīts", "Perskaityta"),
    )

    /**
     * Checks only the Estonian/Russian/English map and ignores the alias handling in text(). For
     * example, contains("conflict") returns false, even though text("en", "conflict") returns the
     * "Terms changed" string through the "stale" entry. A key present in only one map would also
     * give a contains() answer that disagrees with what text() returns for the other map's
     * languages. A false result does not mean text() fails; text() still returns the generic error
     * string for that key.
     */
    fun contains(key: String): Boolean = rows.containsKey(key)

    /**
     * Resolves a string in three steps: alias the key, pick the table from the language, then pick
     * the column. Language matching is exact and case-sensitive, so "FI" or "fi-FI" is not treated
     * as Finnish and goes down the English path. For example, text("lv", "cart") finds "lv" at
     * position 1 of the Nordic-Baltic list and returns "Grozs". text("de", "cart") finds no
     * position there and takes the else branch, which is column 2, returning "Cart". text("fi",
     * "no_such_key") misses the map and returns the Finnish error text "Toiminto epäonnistui.
     * Yritä uudelleen." The function never returns null. An unknown key silently yields the
     * generic failure message rather than the key itself, so a misspelled key is easy to miss in
     * the UI.
     */
    fun text(language: String, key: String): String {
        // Both conflict keys share the "terms changed" text
        val canonical = if (key == "conflict" || key == "request_conflict") "stale" else key
        // indexOf returns -1 for any code not in this list, including an empty string. That -1 is
        // the signal to fall through to the other map. The order "fi", "lv", "lt" must match the
        // column order of the more map, because the found position is used directly as the list
        // index on the next line. Reordering one without the other would show the wrong language
        // without any error.
        val index = listOf("fi", "lv", "lt").indexOf(language)
        // Returns early, so a Finnish, Latvian or Lithuanian request never reaches the other map.
        // An unknown key falls back to the "error" entry in this same map, so the fallback stays
        // in the requested language; for example, an unknown key with "lt" yields the Lithuanian
        // error sentence. The canonical key is used here, so "request_conflict" with "fi" returns
        // "Ehdot ovat muuttuneet. Tarkista päivitetty tarjous."
        if (index >= 0) return (more[canonical] ?: more.getValue("error"))[index]
        // Only "et" and "ru" get their own columns, 0 and 1. Every other code that reached this
        // line, including "en", an empty string and any unsupported or differently cased code,
        // maps to column 2, English. English is therefore the default language, and the lookup
        // cannot produce a negative index here. As on the previous line, a missing key falls back
        // to this map's "error" list before indexing. For example, text("ru", "unknown") returns
        // "Не удалось выполнить действие. Попробуйте ещё раз."
        return (rows[canonical] ?: rows.getValue("error"))[when (language) { "et" -> 0; "ru" -> 1; else -> 2 }]
    }
}

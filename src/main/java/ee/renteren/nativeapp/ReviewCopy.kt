/*
 * Resolves user-facing review screen strings by a key and a language code. Each key in the private
 * table maps to six translations stored by position, and text picks one by finding the code's
 * index in the list et, ru, en, fi, lv, lt. For example, text("lv", "send") finds "lv" at index 4
 * and returns "Sūtīt", while text("de", "send") finds no match (index -1), falls back to index 2
 * and returns "Send". Codes are matched exactly, so "EN" or "en-US" also resolve to English. A key
 * absent from the table is handed to AccountCopy, UiCopy or ChatCopy, or is redirected back into
 * this table.
 */
package ee.renteren.nativeapp

/**
 * Holds no mutable state, so text can be called from any screen in any order. A lookup either
 * resolves inside this object or makes one further call: "conflict" and "request_conflict"
 * re-enter text with "stale", which is in the table, so that call stops after one step. "cancel"
 * and "close" both go to AccountCopy under the single key "cancel". "rate_limited", "back", "more"
 * and "retry" keep their own key. Every other unknown key goes to ChatCopy, so what comes back for
 * a misspelled key depends on ChatCopy and not on this object.
 */
object ReviewCopy {
    /**
     * Read-only table that is built once when the object is first used. The position of an entry
     * within each list is the language, so every list must keep the order et, ru, en, fi, lv, lt
     * and hold exactly six strings. A shorter list would make get throw IndexOutOfBoundsException
     * for the later languages, and swapping two entries would show the wrong language without any
     * error. When a key is added here, its fallback in text stops being reached for that key. For
     * example, a "retry" entry here would take precedence over the UiCopy text.
     */
    private val copy = mapOf(
        "title" to listOf("Arvustused", "Отзывы", "Reviews", "Arvostelut", "Atsauksmes", "Atsiliepimai"),
        "received" to listOf("Saadud", "Полученные", "Received", "Saadut", "Saņemtās", "Gauti"),
        "sent" to listOf("Kirjutatud", "Отправленные", "Written", "Kirjoitetut", "Rakstītās", "Parašyti"),
        "eligible" to listOf("Anna hinnang", "Можно оценить", "Ready to review", "Arvioi", "Novērtēt", "Įvertinti"),
        "create" to listOf("Kirjuta arvustus", "Оставить отзыв", "Write a review", "Kirjoita arvostelu", "Rakstīt atsauksmi", "Rašyti atsiliepimą"),
        "reply" to listOf("Vasta", "Ответить", "Reply", "Vastaa", "Atbildēt", "Atsakyti"),
        "delete" to listOf("Kustuta", "Удалить", "Delete", "Poista", "Dzēst", "Ištrinti"),
        "report" to listOf("Teata rikkumisest", "Пожаловаться", "Report", "Ilmoita", "Ziņot", "Pranešti"),
        "published" to listOf("Avaldatud", "Опубликован", "Published", "Julkaistu", "Publicēts", "Paskelbtas"),
        "pending" to listOf("Kontrollimisel", "На проверке", "Under review", "Tarkistuksessa", "Pārbaudē", "Tikrinamas"),
        "unpublished" to listOf("Avaldamata", "Не опубликован", "Unpublished", "Julkaisematon", "Nav publicēts", "Nepaskelbtas"),
        "rating_summary" to listOf("Avaldatud hinnangud", "По опубликованным оценкам", "Published ratings", "Julkaistut arviot", "Publicētie vērtējumi", "Paskelbti įvertinimai"),
        "all_ratings" to listOf("Kõik hinnangud", "Все оценки", "All ratings", "Kaikki arviot", "Visi vērtējumi", "Visi įvertinimai"),
        "empty" to listOf("Arvustusi pole veel", "Отзывов пока нет", "No reviews yet", "Ei vielä arvosteluja", "Atsauksmju vēl nav", "Atsiliepimų dar nėra"),
        "eligible_empty" to listOf("Praegu pole midagi hinnata", "Пока нет доступных оценок", "Nothing to review yet", "Ei vielä arvioitavaa", "Vēl nav ko novērtēt", "Dar nėra ką įvertinti"),
        "eligible_hint" to listOf(
            "Siin kuvatakse kuulutused ja tellimused, mille puhul on kontakt, arvustuse kutse või osalemine tellimuses.",
            "Здесь появятся объявления и заказы, по которым были просмотрены контакты, получен запрос отзыва или подтверждено участие в заказе.",
            "Listings and orders appear here after a contact view, a review request or order participation.",
            "Ilmoitukset ja tilaukset näkyvät yhteystietojen katselun, arvostelupyynnön tai tilaukseen osallistumisen jälkeen.",
            "Šeit redzami sludinājumi un pasūtījumi pēc kontaktu apskates, atsauksmes pieprasījuma vai dalības pasūtījumā.",
            "Čia rodomi skelbimai ir užsakymai po kontaktų peržiūros, atsiliepimo prašymo ar dalyvavimo užsakyme."
        ),
        "text" to listOf("Kirjelda oma kogemust", "Расскажите о своём опыте", "Describe your experience", "Kerro kokemuksestasi", "Aprakstiet savu pieredzi", "Aprašykite savo patirtį"),
        "reply_text" to listOf("Sinu vastus", "Ваш ответ", "Your reply", "Vastauksesi", "Jūsu atbilde", "Jūsų atsakymas"),
        "moderation_hint" to listOf("Arvustus avaldatakse pärast kontrollimist.", "Отзыв появится после проверки модератором.", "Your review will appear after moderation.", "Arvostelu julkaistaan tarkistuksen jälkeen.", "Atsauksme tiks publicēta pēc pārbaudes.", "Atsiliepimas bus paskelbtas po patikros."),
        "delete_hint" to listOf("Sinu arvustus ja selle vastused kustutatakse. Seda ei saa tagasi võtta.", "Ваш отзыв и ответы на него будут удалены. Отменить удаление нельзя.", "Your review and its replies will be deleted. This cannot be undone.", "Arvostelusi ja sen vastaukset poistetaan. Tätä ei voi perua.", "Jūsu atsauksme un atbildes tiks dzēstas. To nevar atsaukt.", "Jūsų atsiliepimas ir atsakymai bus ištrinti. To atšaukti negalima."),
        "delete_reply_hint" to listOf("Kas kustutada sinu vastus?", "Удалить ваш ответ?", "Delete your reply?", "Poistetaanko vastauksesi?", "Dzēst jūsu atbildi?", "Ištrinti jūsų atsakymą?"),
        "report_hint" to listOf("Moderaator kontrollib teadet. Arvustust ei peideta automaatselt.", "Администратор рассмотрит жалобу на автора и указанный отзыв. Автоматически отзыв не скрывается.", "A moderator will review the author and this review. It will not be hidden automatically.", "Ylläpito tarkistaa kirjoittajan ja arvostelun. Arvostelua ei piiloteta automaattisesti.", "Administrators pārbaudīs autoru un šo atsauksmi. Tā netiks paslēpta automātiski.", "Administratorius patikrins autorių ir šį atsiliepimą. Jis nebus paslėptas automatiškai."),
        "reason" to listOf("Põhjus", "Причина", "Reason", "Syy", "Iemesls", "Priežastis"),
        "spam" to listOf("Rämpspost", "Спам", "Spam", "Roskaposti", "Surogātpasts", "Šlamštas"),
        "abuse" to listOf("Solvangud", "Оскорбления", "Abuse", "Loukkaukset", "Aizvainojumi", "Įžeidimai"),
        "false_information" to listOf("Valeandmed", "Недостоверная информация", "False information", "Väärät tiedot", "Nepatiesa informācija", "Klaidinga informacija"),
        "personal_data" to listOf("Isikuandmed", "Личные данные", "Personal data", "Henkilötiedot", "Personas dati", "Asmens duomenys"),
        "other" to listOf("Muu", "Другое", "Other", "Muu", "Cits", "Kita"),
        "note" to listOf("Selgita olukorda", "Опишите ситуацию", "Explain the situation", "Kuvaile tilanne", "Aprakstiet situāciju", "Aprašykite situaciją"),
        "send" to listOf("Saada", "Отправить", "Send", "Lähetä", "Sūtīt", "Siųsti"),
        "moderation" to listOf("Arvustus saadeti kontrollimiseks", "Отзыв отправлен на проверку", "Review sent for moderation", "Arvostelu lähetettiin tarkistettavaksi", "Atsauksme nosūtīta pārbaudei", "Atsiliepimas išsiųstas patikrai"),
        "replied" to listOf("Vastus avaldati", "Ответ опубликован", "Reply published", "Vastaus julkaistu", "Atbilde publicēta", "Atsakymas paskelbtas"),
        "deleted" to listOf("Kustutatud", "Удалено", "Deleted", "Poistettu", "Dzēsts", "Ištrinta"),
        "reported" to listOf("Teade saadeti moderaatorile", "Жалоба отправлена администратору", "Report sent to moderation", "Ilmoitus lähetettiin ylläpidolle", "Ziņojums nosūtīts administratoram", "Pranešimas nusiųstas administratoriui"),
        "report_exists" to listOf("Selle autori kohta on sul juba menetluses teade", "Ваша жалоба на этого автора уже ожидает рассмотрения", "You already have an open report about this author", "Ilmoituksesi tästä kirjoittajasta on jo käsittelyssä", "Jūsu ziņojums par šo autoru jau gaida izskatīšanu", "Jūsų pranešimas apie šį autorių jau laukia peržiūros"),
        "text_required" to listOf("Sisesta tekst", "Введите текст", "Enter text", "Kirjoita teksti", "Ievadiet tekstu", "Įveskite tekstą"),
        "rating_required" to listOf("Vali 1–5 tärni", "Выберите оценку от 1 до 5", "Choose 1–5 stars", "Valitse 1–5 tähteä", "Izvēlieties 1–5 zvaigznes", "Pasirinkite 1–5 žvaigždutes"),
        "reason_required" to listOf("Vali põhjus", "Выберите причину", "Choose a reason", "Valitse syy", "Izvēlieties iemeslu", "Pasirinkite priežastį"),
        "verification_required" to listOf("Arvustamiseks tuleb profiil kinnitada", "Для отзыва требуется подтверждение профиля", "Profile verification is required to review", "Arvostelu edellyttää profiilin vahvistamista", "Atsauksmei nepieciešama profila pārbaude", "Atsiliepimui reikia patvirtinti profilį"),
        "not_eligible" to listOf("Seda tehingut ei saa praegu hinnata", "Сейчас нельзя оценить это взаимодействие", "This interaction cannot be reviewed now", "Tätä tapahtumaa ei voi nyt arvioida", "Šo darījumu pašlaik nevar novērtēt", "Šios sąveikos dabar negalima įvertinti"),
        "already_reviewed" to listOf("Oled juba arvustuse jätnud", "Вы уже оставили отзыв", "You have already reviewed this", "Olet jo jättänyt arvostelun", "Jūs jau atstājāt atsauksmi", "Jau palikote atsiliepimą"),
        "review_unavailable" to listOf("Arvustus pole enam saadaval", "Отзыв больше недоступен", "Review is no longer available", "Arvostelu ei ole enää saatavilla", "Atsauksme vairs nav pieejama", "Atsiliepimas nebepasiekiamas"),
        "stale" to listOf("Arvustus muutus. Ava see uuesti.", "Отзыв изменился. Откройте его заново.", "The review changed. Open it again.", "Arvostelu muuttui. Avaa se uudelleen.", "Atsauksme mainījās. Atveriet to vēlreiz.", "Atsiliepimas pasikeitė. Atidarykite iš naujo."),
        "uncertain" to listOf("Vastus jäi saamata. Kontrolli sama päringuga tulemust.", "Ответ не получен. Повторите тот же запрос, чтобы проверить результат.", "No response received. Retry the same request to check its result.", "Vastausta ei saatu. Tarkista tulos toistamalla sama pyyntö.", "Atbilde nav saņemta. Atkārtojiet to pašu pieprasījumu, lai pārbaudītu rezultātu.", "Atsakymo negauta. Pakartokite tą pačią užklausą rezultatui patikrinti."),
        "retry_request" to listOf("Kontrolli tulemust", "Проверить результат", "Check result", "Tarkista tulos", "Pārbaudīt rezultātu", "Patikrinti rezultatą"),
        "discard" to listOf("Kas loobuda tekstist?", "Закрыть без сохранения текста?", "Discard this text?", "Hylätäänkö teksti?", "Atmest tekstu?", "Atmesti tekstą?"),
        "order" to listOf("Tellimus", "Заказ", "Order", "Tilaus", "Pasūtījums", "Užsakymas"),
        "answers" to listOf("Vastused", "Ответы", "Replies", "Vastaukset", "Atbildes", "Atsakymai")
    )

    // Unknown languages fall back to English (index 2); unknown keys fall through to the shared copy tables.
    fun text(language: String, key: String): String = copy[key]?.get(listOf("et", "ru", "en", "fi", "lv", "lt").indexOf(language).takeIf { it >= 0 } ?: 2) ?: when (key) {
        "rate_limited" -> AccountCopy.text(language, key)
        "cancel", "close" -> AccountCopy.text(language, "cancel")
        "conflict", "request_conflict" -> text(language, "stale")
        "back", "more", "retry" -> UiCopy.text(language, key)
        else -> ChatCopy.text(language, key)
    }
}

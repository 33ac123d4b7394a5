/*
 * Looks up chat workspace labels (filters, chat actions, archive and block confirmations, report
 * reasons) by a string key and a language code. Each key maps to a list whose positions line up
 * with the language code list, so the code's position picks the entry. An unrecognised code reads
 * the second entry. A missing key or a missing entry is handed to ChatCopy.text.
 */
package ee.renteren.nativeapp

object ChatWorkspaceCopy {
    /**
     * Position in this list is the index that text reads from every row. Adding a language means
     * appending its code here and adding an entry at the same position in each row. Otherwise
     * lookups for that code find no entry and fall through to ChatCopy.text.
     */
    private val languages = listOf("ru", "et", "en", "fi", "lv", "lt")
    /**
     * Keys are the ids passed to text. Every row shown has exactly six entries, one for each code
     * in languages, in the same order.
     */
    private val rows = mapOf(
        "all" to listOf("Все", "Kõik", "All", "Kaikki", "Visi", "Visi"),
        "unread" to listOf("Непрочитанные", "Lugemata", "Unread", "Lukemattomat", "Nelasītās", "Neskaityti"),
        "archive" to listOf("Архив", "Arhiiv", "Archive", "Arkisto", "Arhīvs", "Archyvas"),
        "search_chats" to listOf("Имя или объявление", "Nimi või kuulutus", "Name or listing", "Nimi tai ilmoitus", "Vārds vai sludinājums", "Vardas arba skelbimas"),
        "blacklist" to listOf("Чёрный список", "Blokeeritud kasutajad", "Blocked users", "Estetyt käyttäjät", "Bloķētie lietotāji", "Užblokuoti naudotojai"),
        "menu" to listOf("Действия", "Tegevused", "Actions", "Toiminnot", "Darbības", "Veiksmai"),
        "profile" to listOf("Профиль собеседника", "Kasutaja profiil", "View profile", "Näytä profiili", "Skatīt profilu", "Peržiūrėti profilį"),
        "listing" to listOf("Открыть объявление", "Ava kuulutus", "View listing", "Näytä ilmoitus", "Atvērt sludinājumu", "Atverti skelbimą"),
        "pin" to listOf("Закрепить", "Kinnita", "Pin chat", "Kiinnitä", "Piespraust", "Prisegti"),
        "unpin" to listOf("Открепить", "Eemalda kinnitus", "Unpin chat", "Irrota", "Atspraust", "Atsegti"),
        "mark_unread" to listOf("Отметить непрочитанным", "Märgi lugemata", "Mark unread", "Merkitse lukemattomaksi", "Atzīmēt kā nelasītu", "Žymėti neskaitytu"),
        "archive_chat" to listOf("Убрать в архив", "Arhiveeri vestlus", "Archive chat", "Arkistoi keskustelu", "Arhivēt saraksti", "Archyvuoti pokalbį"),
        "restore_chat" to listOf("Вернуть из архива", "Taasta vestlus", "Restore chat", "Palauta keskustelu", "Atjaunot saraksti", "Atkurti pokalbį"),
        "archive_hint" to listOf("Переписка сохранится. Новое сообщение вернёт чат в общий список.", "Vestlus säilib. Uus sõnum toob selle üldnimekirja tagasi.", "Messages are kept. A new message returns this chat to your inbox.", "Viestit säilyvät. Uusi viesti palauttaa keskustelun listaan.", "Ziņas tiks saglabātas. Jauna ziņa atgriezīs saraksti kopējā sarakstā.", "Žinutės išliks. Nauja žinutė grąžins pokalbį į sąrašą."),
        "block" to listOf("Заблокировать", "Blokeeri", "Block user", "Estä käyttäjä", "Bloķēt", "Blokuoti"),
        "unblock" to listOf("Разблокировать", "Tühista blokeering", "Unblock user", "Poista esto", "Atbloķēt", "Atblokuoti"),
        "block_hint" to listOf("Вы не сможете отправлять сообщения друг другу. Отменить блокировку можно в чёрном списке.", "Te ei saa teineteisele sõnumeid saata. Blokeeringu saab kasutajate loendis tühistada.", "You will not be able to message each other. You can undo this in Blocked users.", "Ette voi lähettää viestejä toisillenne. Voit perua eston estettyjen listalla.", "Jūs nevarēsiet viens otram sūtīt ziņas. Bloķēšanu var atcelt bloķēto sarakstā.", "Negalėsite siųsti žinučių vienas kitam. Blokavimą galima atšaukti sąraše."),
        "all_read" to listOf("Всё прочитано", "Kõik on loetud", "All caught up", "Kaikki luettu", "Viss izlasīts", "Viskas perskaityta"),
        "no_results" to listOf("Чаты не найдены", "Vestlusi ei leitud", "No chats found", "Keskusteluja ei löytynyt", "Sarakstes nav atrastas", "Pokalbių nerasta"),
        "archive_empty" to listOf("В архиве пока пусто", "Arhiiv on tühi", "Your archive is empty", "Arkisto on tyhjä", "Arhīvs ir tukšs", "Archyvas tuščias"),
        "back_chats" to listOf("Ко всем чатам", "Kõik vestlused", "All conversations", "Kaikki keskustelut", "Visas sarakstes", "Visi pokalbiai"),
        "report" to listOf("Пожаловаться на сообщение", "Teata sõnumist", "Report message", "Ilmoita viestistä", "Ziņot par ziņu", "Pranešti apie žinutę"),
        "reported" to listOf("Жалоба отправлена модератору", "Teade saadetud moderaatorile", "Report sent to moderation", "Ilmoitus lähetetty ylläpidolle", "Ziņojums nosūtīts moderatoram", "Pranešimas išsiųstas moderatoriui"),
        "reason" to listOf("Причина", "Põhjus", "Reason", "Syy", "Iemesls", "Priežastis"),
        "note" to listOf("Комментарий, необязательно", "Kommentaar (valikuline)", "Comment (optional)", "Kommentti (valinnainen)", "Komentārs (neobligāts)", "Komentaras (nebūtinas)"),
        "spam" to listOf("Спам", "Rämpspost", "Spam", "Roskaposti", "Surogātpasts", "Šlamštas"),
        "fraud" to listOf("Подозрение на мошенничество", "Pettuse kahtlus", "Suspected fraud", "Petosepäily", "Aizdomas par krāpšanu", "Įtariamas sukčiavimas"),
        "abuse" to listOf("Оскорбления", "Solvangud", "Abuse", "Loukkaava sisältö", "Apvainojumi", "Įžeidimai"),
        "other" to listOf("Другое", "Muu", "Other", "Muu", "Cits", "Kita")
    )
    /**
     * The language code's index picks the entry, and -1 (an unknown code) is replaced by 1. For
     * example, text("en", "pin") uses index 2 and gives "Pin chat", while text("de", "pin") uses
     * index 1 and gives "Kinnita". A key absent from rows, or an index past the end of a row,
     * makes the lookup null, so the same language and key are passed to ChatCopy.text instead.
     */
    fun text(language: String, key: String): String = rows[key]?.getOrNull(languages.indexOf(language).takeIf { it >= 0 } ?: 1) ?: ChatCopy.text(language, key)
}

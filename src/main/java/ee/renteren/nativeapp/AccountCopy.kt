/*
 * Supplies the localized user-facing strings for sign-in, Google sign-in, favorites, profile and
 * device-session screens, each keyed by a short identifier. Callers pass a language code and a key
 * to text. The key picks a row, and the language's position in UiCopy.languages picks the entry
 * within that row. Keys not held here are passed on to UiCopy, so callers can ask this object for
 * any key and still get a String back. contains tells a caller beforehand whether a key is
 * answered from this table or from that fallback.
 */
package ee.renteren.nativeapp

/**
 * Declared as an object, so there is a single instance with no constructor and no mutable state.
 * The table is built once, on first access, and every call reads the same read-only map.
 */
object AccountCopy {
    /**
     * Each row holds one string per language, placed to match the order of the keys of
     * UiCopy.languages. A new language must therefore be added to every row at the same index, and
     * a new key needs a full set of entries in that order. The first entry of each row is the
     * Estonian text, which is also what an unrecognised language receives. With mapOf, a repeated
     * key would keep only its last list and silently drop the earlier one. The strings carry no
     * placeholders or plural forms. Labels such as "reviews" or "active_ads" are plain words, and
     * no number formatting happens in this table.
     */
    private val rows = mapOf(
        "native_onboarding_pending" to listOf(
            "Registreerimine ja parooli taastamine pole selles testversioonis veel saadaval.",
            "Регистрация и восстановление пароля пока недоступны в этой тестовой версии.",
            "Registration and password recovery are not available in this test version yet.",
            "Rekisteröinti ja salasanan palautus eivät ole vielä käytettävissä tässä testiversiossa.",
            "Reģistrācija un paroles atjaunošana šajā testa versijā vēl nav pieejama.",
            "Registracija ir slaptažodžio atkūrimas šioje bandomojoje versijoje dar nepasiekiami.",
        ),
        "google_account_required" to listOf(
            "Selle Google’i kontoga pole veel Zeppiku kontot. Rakenduses registreerimine lisandub hiljem.",
            "С этим Google-аккаунтом ещё нет аккаунта Renteren. Регистрацию в приложении добавим на следующем этапе.",
            "No Renteren account exists for this Google account yet. In-app registration will be added in a later update.",
            "Tällä Google-tilillä ei vielä ole Renteren-tiliä. Sovelluksessa rekisteröinti lisätään myöhemmin.",
            "Šim Google kontam vēl nav Renteren konta. Reģistrācija lietotnē tiks pievienota vēlāk.",
            "Šiai Google paskyrai dar nėra Renteren paskyros. Registracija programėlėje bus pridėta vėliau.",
        ),
        "google_email_confirmation" to listOf(
            "Logi selle kontoga sisse parooli abil.",
            "Войдите в этот аккаунт с помощью пароля.",
            "Sign into this account with your password.",
            "Kirjaudu tälle tilille salasanalla.",
            "Pieraksties šajā kontā ar paroli.",
            "Prisijunkite prie šios paskyros slaptažodžiu.",
        ),
        "login_hint" to listOf(
            "Üks Zeppiku konto kõigis sinu seadmetes.",
            "Один аккаунт Renteren на всех ваших устройствах.",
            "One Renteren account across all your devices.",
            "Yksi Renteren-tili kaikilla laitteillasi.",
            "Viens Renteren konts visās tavās ierīcēs.",
            "Viena Renteren paskyra visuose jūsų įrenginiuose.",
        ),
        "google_signin" to listOf(
            "Logi sisse Google’iga",
            "Войти через Google",
            "Sign in with Google",
            "Kirjaudu Googlella",
            "Pierakstīties ar Google",
            "Prisijungti su Google",
        ),
        "or" to listOf("või", "или", "or", "tai", "vai", "arba"),
        "google_waiting" to listOf(
            "Lõpeta Google’iga sisselogimine brauseris ja vajuta „Tagasi rakendusse”.",
            "Завершите вход через Google в браузере и нажмите «Вернуться в приложение».",
            "Finish Google sign-in in your browser, then tap “Return to the app”.",
            "Viimeistele Google-kirjautuminen selaimessa ja valitse ”Palaa sovellukseen”.",
            "Pabeidz Google pierakstīšanos pārlūkā un nospied “Atgriezties lietotnē”.",
            "Užbaikite Google prisijungimą naršyklėje ir paspauskite „Grįžti į programėlę“.",
        ),
        "google_expired" to listOf(
            "Sisselogimise link aegus või ei vasta sellele katsele. Alusta uuesti.",
            "Ссылка входа истекла или не соответствует этому запросу. Начните вход заново.",
            "The sign-in link expired or does not match this attempt. Start again.",
            "Kirjautumislinkki vanheni tai ei vastaa tätä yritystä. Aloita uudelleen.",
            "Pierakstīšanās saite beigusies vai neatbilst šim mēģinājumam. Sāc vēlreiz.",
            "Prisijungimo nuoroda nebegalioja arba neatitinka bandymo. Pradėkite iš naujo.",
        ),
        "google_failed" to listOf(
            "Google’iga sisselogimine ebaõnnestus. Proovi uuesti.",
            "Не удалось завершить вход через Google. Попробуйте снова.",
            "Google sign-in could not be completed. Try again.",
            "Google-kirjautuminen epäonnistui. Yritä uudelleen.",
            "Google pierakstīšanās neizdevās. Mēģini vēlreiz.",
            "Nepavyko prisijungti su Google. Bandykite dar kartą.",
        ),
        "google_cancelled" to listOf(
            "Google’iga sisselogimine tühistati.",
            "Вход через Google отменён.",
            "Google sign-in was cancelled.",
            "Google-kirjautuminen peruttiin.",
            "Google pierakstīšanās atcelta.",
            "Prisijungimas su Google atšauktas.",
        ),
        "google_unavailable" to listOf(
            "Google’iga sisselogimine pole praegu saadaval.",
            "Вход через Google сейчас недоступен.",
            "Google sign-in is currently unavailable.",
            "Google-kirjautuminen ei ole nyt käytettävissä.",
            "Google pierakstīšanās pašlaik nav pieejama.",
            "Prisijungimas su Google dabar nepasiekiamas.",
        ),
        "google_browser_unavailable" to listOf(
            "Brauserit ei saanud avada. Kontrolli, kas brauser on paigaldatud.",
            "Не удалось открыть браузер. Проверьте, установлен ли он на устройстве.",
            "Could not open a browser. Check that one is installed.",
            "Selainta ei voitu avata. Tarkista, että selain on asennettu.",
            "Neizdevās atvērt pārlūku. Pārbaudi, vai tas ir instalēts.",
            "Nepavyko atidaryti naršyklės. Patikrinkite, ar ji įdiegta.",
        ),
        "google_account_unavailable" to listOf(
            "See konto pole rakenduses sisselogimiseks saadaval.",
            "Вход в приложение для этого аккаунта недоступен.",
            "This account is unavailable for app sign-in.",
            "Tällä tilillä ei voi kirjautua sovellukseen.",
            "Šis konts nav pieejams lietotnes pierakstīšanai.",
            "Su šia paskyra negalima prisijungti prie programėlės.",
        ),
        "catalog" to listOf("Otsing", "Поиск", "Search", "Haku", "Meklēt", "Paieška"),
        "favorites" to listOf("Lemmikud", "Избранное", "Favorites", "Suosikit", "Izlase", "Mėgstami"),
        "profile" to listOf("Profiil", "Профиль", "Profile", "Profiili", "Profils", "Profilis"),
        "signin" to listOf("Logi sisse", "Войти", "Sign in", "Kirjaudu", "Ienākt", "Prisijungti"),
        "welcome" to listOf("Sinu Renteren", "Ваш Renteren", "Your Renteren", "Sinun Renteren", "Tavs Renteren", "Tavo Renteren"),
        "login" to listOf("E-post või telefon", "Email или телефон", "Email or phone", "Sähköposti tai puhelin", "E-pasts vai tālrunis", "El. paštas arba telefonas"),
        "password" to listOf("Parool", "Пароль", "Password", "Salasana", "Parole", "Slaptažodis"),
        "show_password" to listOf("Näita parooli", "Показать пароль", "Show password", "Näytä salasana", "Rādīt paroli", "Rodyti slaptažodį"),
        "hide_password" to listOf("Peida parool", "Скрыть пароль", "Hide password", "Piilota salasana", "Slēpt paroli", "Slėpti slaptažodį"),
        "favorite_hint" to listOf(
            "Salvesta huvitavad leiud südamega. Siin näed ka veebilehel salvestatut.",
            "Нажимайте сердечко у понравившихся товаров. Здесь появятся и сохранённые на сайте объявления.",
            "Tap the heart on listings you like. Items saved on the website also appear here.",
            "Tallenna kiinnostavat ilmoitukset sydämellä. Myös sivustolla tallennetut näkyvät täällä.",
            "Atzīmē sludinājumus ar sirsniņu. Šeit redzēsi arī vietnē saglabāto.",
            "Patikusius skelbimus pažymėkite širdele. Čia matysite ir svetainėje išsaugotus.",
        ),
        "favorite_empty" to listOf(
            "Sinu leiud ootavad sind",
            "Сохраните то, что нравится",
            "Save what you love",
            "Tallenna suosikkisi",
            "Saglabā to, kas patīk",
            "Išsaugokite tai, kas patinka",
        ),
        "saved" to listOf("Salvestatud", "Сохранено", "Saved", "Tallennettu", "Saglabāts", "Išsaugota"),
        "save" to listOf("Lisa lemmikutesse", "В избранное", "Save listing", "Lisää suosikkeihin", "Pievienot izlasei", "Pridėti prie mėgstamų"),
        "remove" to listOf("Eemalda lemmikutest", "Убрать из избранного", "Remove from favorites", "Poista suosikeista", "Noņemt no izlases", "Pašalinti iš mėgstamų"),
        "active_ads" to listOf("Aktiivsed kuulutused", "Активных объявлений", "Active listings", "Aktiiviset ilmoitukset", "Aktīvi sludinājumi", "Aktyvūs skelbimai"),
        "reviews" to listOf("arvustust", "отзывов", "reviews", "arviota", "atsauksmes", "atsiliepimai"),
        "verified" to listOf("Kinnitatud profiil", "Профиль подтверждён", "Verified profile", "Vahvistettu profiili", "Apstiprināts profils", "Patvirtintas profilis"),
        "devices" to listOf("Android-seadmed", "Устройства Android", "Android devices", "Android-laitteet", "Android ierīces", "Android įrenginiai"),
        "device_hint" to listOf(
            "Siin on selle rakenduse aktiivsed sisselogimised.",
            "Активные входы в это приложение. Ненужное устройство можно отключить.",
            "Active sign-ins to this app. You can sign out a device you no longer use.",
            "Tämän sovelluksen aktiiviset kirjautumiset. Voit kirjata tarpeettoman laitteen ulos.",
            "Aktīvās pieteikšanās šajā lietotnē. Nevajadzīgu ierīci vari atvienot.",
            "Aktyvūs prisijungimai prie šios programėlės. Nenaudojamą įrenginį galite atjungti.",
        ),
        "this_device" to listOf("See seade", "Это устройство", "This device", "Tämä laite", "Šī ierīce", "Šis įrenginys"),
        "last_seen" to listOf("Viimati aktiivne", "Последняя активность", "Last active", "Viimeksi aktiivinen", "Pēdējā aktivitāte", "Paskutinė veikla"),
        "signout" to listOf("Logi välja", "Выйти", "Sign out", "Kirjaudu ulos", "Iziet", "Atsijungti"),
        "disconnect" to listOf("Katkesta juurdepääs", "Отключить устройство", "Sign out device", "Kirjaa laite ulos", "Atvienot ierīci", "Atjungti įrenginį"),
        "confirm_logout" to listOf("Kas lõpetada selle seadme seanss?", "Завершить сеанс на этом устройстве?", "End the session on this device?", "Lopetetaanko istunto tällä laitteella?", "Beigt sesiju šajā ierīcē?", "Užbaigti sesiją šiame įrenginyje?"),
        "cancel" to listOf("Tühista", "Отмена", "Cancel", "Peruuta", "Atcelt", "Atšaukti"),
        "refresh" to listOf("Värskenda", "Обновить", "Refresh", "Päivitä", "Atjaunot", "Atnaujinti"),
        "invalid_credentials" to listOf(
            "Kontrolli sisselogimisandmeid või konto olekut.",
            "Проверьте email, пароль и доступность аккаунта.",
            "Check your sign-in details and account status.",
            "Tarkista kirjautumistiedot ja tilin tila.",
            "Pārbaudi pieteikšanās datus un konta statusu.",
            "Patikrinkite prisijungimo duomenis ir paskyros būseną.",
        ),
        "invalid_login" to listOf(
            "Sisesta e-post või telefon ja parool.",
            "Введите email или телефон и пароль.",
            "Enter your email or phone and password.",
            "Anna sähköposti tai puhelin ja salasana.",
            "Ievadi e-pastu vai tālruni un paroli.",
            "Įveskite el. paštą ar telefoną ir slaptažodį.",
        ),
        "rate_limited" to listOf("Liiga palju katseid. Proovi hiljem uuesti.", "Слишком много попыток. Попробуйте позже.", "Too many attempts. Please try again later.", "Liian monta yritystä. Yritä myöhemmin.", "Pārāk daudz mēģinājumu. Mēģini vēlāk.", "Per daug bandymų. Bandykite vėliau."),
        "session_expired" to listOf("Seanss lõppes. Logi uuesti sisse.", "Сеанс завершён. Войдите заново.", "Your session ended. Please sign in again.", "Istunto päättyi. Kirjaudu uudelleen.", "Sesija beigusies. Ienāc vēlreiz.", "Sesija baigėsi. Prisijunkite iš naujo."),
        "logout_failed" to listOf(
            "Väljalogimine ebaõnnestus. Kontrolli ühendust ja proovi uuesti.",
            "Не удалось завершить сеанс. Проверьте соединение и повторите выход.",
            "Could not end your session. Check your connection and retry sign out.",
            "Uloskirjautuminen epäonnistui. Tarkista yhteys ja yritä uudelleen.",
            "Neizdevās beigt sesiju. Pārbaudi savienojumu un atkārto iziešanu.",
            "Nepavyko baigti sesijos. Patikrinkite ryšį ir bandykite dar kartą.",
        ),
        "favorites_limit" to listOf("Lemmikute piir on täis. Eemalda mõni kuulutus.", "Избранное заполнено. Уберите ненужные объявления.", "Favorites limit reached. Remove some saved listings.", "Suosikkien raja on täynnä. Poista muutama ilmoitus.", "Izlase ir pilna. Noņem dažus sludinājumus.", "Mėgstamų skelbimų riba pasiekta. Pašalinkite kelis skelbimus."),
    )

    /**
     * Reports whether the key has its own row in this table. This is the only way to tell a real
     * entry from the fallback, because text never signals a miss: for an unknown key it returns
     * UiCopy's generic "error" text instead. For example, contains("signout") is true.
     * contains("listing_unavailable") is false, even though text gives that key special handling.
     */
    fun contains(key: String) = rows.containsKey(key)

    /**
     * Resolves a string in two steps: the key selects a row, then the language's index among the
     * keys of UiCopy.languages selects the entry in that row. The result is never null. A language
     * code that is not a key of UiCopy.languages makes indexOf return -1, which coerceAtLeast
     * raises to 0. So text("xx", "cancel") yields "Tühista", the first entry of that row. A row
     * with fewer entries than the language's index would make the list lookup throw. That is why
     * every row must stay in step with UiCopy.languages.
     */
    fun text(language: String, key: String): String {
        // A key missing from rows is delegated to UiCopy with the same language, so the caller
        // still receives text for that language. Only "listing_unavailable" is redirected to
        // UiCopy's "unavailable" key; every other missing key, including misspelt ones, becomes
        // UiCopy's "error" text. For example, text(lang, "listing_unavailable") returns
        // UiCopy.text(lang, "unavailable"), and text(lang, "foo") returns UiCopy.text(lang,
        // "error"). The rows lookup runs before this redirect, so adding a "listing_unavailable"
        // row to the table would take precedence over it.
        val values = rows[key] ?: return UiCopy.text(
            language,
            if (key == "listing_unavailable") "unavailable" else "error",
        )
        // Entries follow the order of UiCopy.languages; an unknown language uses the first entry.
        return values[UiCopy.languages.keys.indexOf(language).coerceAtLeast(0)]
    }
}

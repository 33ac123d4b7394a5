/*
 * Supplies onboarding interface strings in six languages, keyed by a short text id. The text
 * method first reads the local table and picks the column by the language's position in the
 * language list. Any unlisted language code falls back to the first column. Keys not in the table
 * go to ProfileCopy or BrowseCopy for a few named ids, and to AccountCopy for everything else, so
 * one call point covers strings held in several places.
 */
package ee.renteren.nativeapp

object OnboardingCopy {
    /**
     * The order of these codes fixes the column index used in every row. Position 0 is also the
     * fallback for any code not listed, so the first entry acts as the default language. Adding or
     * reordering a code means updating each row to match.
     */
    private val languages = listOf("et", "ru", "en", "fi", "lv", "lt")

    /**
     * Each row holds one string per language, in the same order as languages, so each key needs
     * six entries. A shorter row would throw IndexOutOfBoundsException when a later language is
     * requested. Keys are matched exactly, so a key missing here falls through to the delegation
     * in text rather than failing.
     */
    private val rows: Map<String, List<String>> = mapOf(
        "register" to listOf("Loo konto", "Создать аккаунт", "Create account", "Luo tili", "Izveidot kontu", "Sukurti paskyrą"),
        "recover" to listOf("Taasta ligipääs", "Восстановить доступ", "Recover access", "Palauta käyttöoikeus", "Atjaunot piekļuvi", "Atkurti prieigą"),
        "email" to listOf("E-post", "Электронная почта", "Email", "Sähköposti", "E-pasts", "El. paštas"),
        "send" to listOf("Saada kood", "Получить код", "Send code", "Lähetä koodi", "Nosūtīt kodu", "Siųsti kodą"),
        "code" to listOf("6-kohaline kood", "Код из 6 цифр", "6-digit code", "6-numeroinen koodi", "6 ciparu kods", "6 skaitmenų kodas"),
        "sent" to listOf("Kontrolli oma postkasti, ka rämpsposti. Kood kehtib 10 minutit.", "Проверьте почту, включая папку «Спам». Код действует 10 минут.", "Check your inbox and spam folder. The code lasts 10 minutes.", "Tarkista sähköposti ja roskaposti. Koodi on voimassa 10 minuuttia.", "Pārbaudi pastu un mēstules. Kods ir derīgs 10 minūtes.", "Patikrinkite paštą ir šlamšto aplanką. Kodas galioja 10 minučių."),
        "resend" to listOf("Saada uus kood", "Отправить новый код", "Send a new code", "Lähetä uusi koodi", "Nosūtīt jaunu kodu", "Siųsti naują kodą"),
        "expires" to listOf("Aega jäänud", "Осталось времени", "Time remaining", "Aikaa jäljellä", "Atlikušais laiks", "Liko laiko"),
        "name" to listOf("Sinu nimi", "Ваше имя", "Your name", "Nimesi", "Tavs vārds", "Jūsų vardas"),
        "password" to listOf("Uus parool", "Новый пароль", "New password", "Uusi salasana", "Jauna parole", "Naujas slaptažodis"),
        "confirm" to listOf("Korda parooli", "Повторите пароль", "Repeat password", "Toista salasana", "Atkārto paroli", "Pakartokite slaptažodį"),
        "password_hint" to listOf("10–30 märki", "10–30 символов", "10–30 characters", "10–30 merkkiä", "10–30 rakstzīmes", "10–30 simbolių"),
        "terms" to listOf("Teenuse reeglid", "Правила сервиса", "Terms of service", "Käyttöehdot", "Lietošanas noteikumi", "Naudojimo sąlygos"),
        "privacy" to listOf("Privaatsuspoliitika", "Политика конфиденциальности", "Privacy policy", "Tietosuojakäytäntö", "Privātuma politika", "Privatumo politika"),
        "accept" to listOf("Nõustun reeglitega ja olen privaatsuspoliitikaga tutvunud", "Принимаю правила и ознакомился с политикой конфиденциальности", "I accept the terms and have read the privacy policy", "Hyväksyn ehdot ja olen lukenut tietosuojakäytännön", "Piekrītu noteikumiem un esmu izlasījis privātuma politiku", "Sutinku su sąlygomis ir susipažinau su privatumo politika"),
        "newsletter" to listOf("Soovin e-postiga uudiseid ja pakkumisi (valikuline)", "Хочу получать новости и предложения по почте (необязательно)", "Email me news and offers (optional)", "Haluan uutisia ja tarjouksia sähköpostitse (valinnainen)", "Vēlos saņemt ziņas un piedāvājumus e-pastā (neobligāti)", "Noriu gauti naujienas ir pasiūlymus el. paštu (neprivaloma)"),
        "reset" to listOf("Muuda parool ja logi sisse", "Сменить пароль и войти", "Reset password and sign in", "Vaihda salasana ja kirjaudu", "Mainīt paroli un pierakstīties", "Keisti slaptažodį ir prisijungti"),
        "recovery_hint" to listOf("Sisesta konto e-post. Pärast parooli muutmist logitakse teised seadmed välja.", "Укажите почту аккаунта. После смены пароля другие устройства выйдут из аккаунта.", "Enter your account email. Resetting your password signs out other devices.", "Anna tilin sähköposti. Salasanan vaihto kirjaa muut laitteet ulos.", "Ievadi konta e-pastu. Pēc paroles maiņas pārējās ierīces tiks izrakstītas.", "Įveskite paskyros el. paštą. Pakeitus slaptažodį kiti įrenginiai bus atjungti."),
        "signup_hint" to listOf("Üks konto kogu Zeppiku jaoks. Alusta e-posti kinnitamisest.", "Один аккаунт для всего Renteren. Начните с подтверждения почты.", "One account for all of Renteren. Start by verifying your email.", "Yksi tili koko Zeppikiin. Aloita vahvistamalla sähköpostisi.", "Viens konts visam Renteren. Sāc ar e-pasta apstiprināšanu.", "Viena paskyra visam Renteren. Pirmiausia patvirtinkite el. paštą."),
        "google_verified" to listOf("Google kinnitas sinu e-posti", "Google подтвердил вашу почту", "Google verified your email", "Google vahvisti sähköpostisi", "Google apstiprināja tavu e-pastu", "Google patvirtino jūsų el. paštą"),
        "original_terms" to listOf("Reeglite kehtiv originaal on eesti keeles.", "Действующая оригинальная версия правил — на эстонском языке.", "The current original terms are in Estonian.", "Voimassa olevat alkuperäiset ehdot ovat viroksi.", "Pašreizējie oriģinālie noteikumi ir igauņu valodā.", "Galiojančių sąlygų originalas yra estų kalba."),
        "complete_profile" to listOf("Täienda profiili", "Завершите профиль", "Complete your profile", "Täydennä profiilisi", "Pabeidz profilu", "Užbaikite profilį"),
        "profile_hint" to listOf("Lisa foto ja kontrolli andmeid. Neid saab hiljem muuta.", "Добавьте фото и проверьте данные. Их можно изменить позже.", "Add a photo and check your details. You can change them later.", "Lisää kuva ja tarkista tiedot. Voit muuttaa niitä myöhemmin.", "Pievieno foto un pārbaudi datus. Tos var mainīt vēlāk.", "Pridėkite nuotrauką ir patikrinkite duomenis. Juos galėsite pakeisti vėliau."),
        "continue" to listOf("Jätka", "Продолжить", "Continue", "Jatka", "Turpināt", "Tęsti"),
        "invalid_email" to listOf("Kontrolli e-posti aadressi", "Проверьте адрес почты", "Check your email address", "Tarkista sähköpostiosoite", "Pārbaudi e-pasta adresi", "Patikrinkite el. pašto adresą"),
        "invalid_code" to listOf("Vale kood. Kontrolli viimast kirja.", "Неверный код. Проверьте последнее письмо.", "Incorrect code. Check the latest email.", "Virheellinen koodi. Tarkista uusin viesti.", "Nepareizs kods. Pārbaudi jaunāko vēstuli.", "Neteisingas kodas. Patikrinkite naujausią laišką."),
        "code_expired" to listOf("Kood aegus või katsete limiit täitus. Küsi uus kood.", "Код истёк или исчерпаны попытки. Запросите новый код.", "Code expired or attempts exhausted. Request a new code.", "Koodi vanheni tai yritykset loppuivat. Pyydä uusi koodi.", "Kods beidzies vai mēģinājumi izsmelti. Pieprasi jaunu kodu.", "Kodas nebegalioja arba bandymai išnaudoti. Paprašykite naujo kodo."),
        "account_exists" to listOf("Konto on juba olemas. Logi sisse või taasta parool.", "Аккаунт уже существует. Войдите или восстановите пароль.", "Account already exists. Sign in or recover your password.", "Tili on jo olemassa. Kirjaudu tai palauta salasana.", "Konts jau pastāv. Pieraksties vai atjauno paroli.", "Paskyra jau yra. Prisijunkite arba atkurkite slaptažodį."),
        "recovery_unavailable" to listOf("Selle konto ligipääsu ei saa taastada. Kontrolli e-posti või alusta uuesti.", "Восстановление недоступно. Проверьте почту аккаунта или начните заново.", "Recovery unavailable. Check the account email or start again.", "Palautus ei ole käytettävissä. Tarkista tilin sähköposti tai aloita uudelleen.", "Atjaunošana nav pieejama. Pārbaudi konta e-pastu vai sāc vēlreiz.", "Atkurti nepavyko. Patikrinkite el. paštą arba pradėkite iš naujo."),
        "consent_required" to listOf("Loe kehtivaid reegleid ja kinnita nõusolek", "Прочитайте актуальные правила и подтвердите согласие", "Read the current terms and confirm acceptance", "Lue nykyiset ehdot ja hyväksy ne", "Izlasi aktuālos noteikumus un apstiprini piekrišanu", "Perskaitykite galiojančias sąlygas ir patvirtinkite sutikimą"),
        "invalid_name" to listOf("Sisesta nimi", "Укажите имя", "Enter your name", "Anna nimesi", "Ievadi vārdu", "Įveskite vardą"),
        "resend_later" to listOf("Uut koodi saab küsida minuti pärast", "Новый код можно запросить через минуту", "Request another code after one minute", "Pyydä uusi koodi minuutin kuluttua", "Jaunu kodu var pieprasīt pēc minūtes", "Naujo kodo prašykite po minutės")
    )

    /**
     * Resolves a display string in three stages: the local table, then a fixed set of redirects,
     * then AccountCopy as the catch-all. Matching on language and key is exact and case-sensitive.
     * For example, text("en", "send") finds the "send" row, indexOf("en") is 2, and the third
     * entry, "Send code", is returned.
     */
    fun text(language: String, key: String): String {
        // Because let is inline, the return here exits text itself; when the key is absent the
        // expression is null and execution continues below. An unknown language such as "de" gives
        // indexOf -1, which coerceAtLeast(0) turns into 0, so the first column is returned; an
        // uppercase "EN" takes the same path.
        rows[key]?.let { values -> return values[languages.indexOf(language).coerceAtLeast(0)] }
        // These three ids are not in rows, so ProfileCopy serves them with the same language code.
        // Because the local table is checked first, adding one of these ids to rows would override
        // this redirect. The list is rebuilt on each call that reaches this line.
        if (key in listOf("weak_password", "password_mismatch", "refresh")) return ProfileCopy.text(language, key)
        // Only the exact key close is served from BrowseCopy; any other key not in the table keeps
        // falling through.
        if (key == "close") return BrowseCopy.text(language, key)
        // Every key not matched above, including misspelled or unknown ones, is handed to
        // AccountCopy. What happens for a key that AccountCopy also lacks depends on that object,
        // not on this method.
        return AccountCopy.text(language, key)
    }
}
